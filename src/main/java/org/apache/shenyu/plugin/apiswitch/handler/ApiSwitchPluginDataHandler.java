/*
 * Turns synced api-switch data into parsed objects: the plugin's config JSON becomes an
 * ApiSwitchConfig singleton, and each rule's handle JSON becomes an ApiSwitchRuleHandle cached
 * under its rule key. CommonPluginDataSubscriber calls these methods only for data whose plugin
 * name equals pluginNamed().
 */
package org.apache.shenyu.plugin.apiswitch.handler;

import java.util.Optional;
import java.util.function.Supplier;

import org.apache.shenyu.common.dto.PluginData;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.enums.PluginEnum;
import org.apache.shenyu.common.utils.GsonUtils;
import org.apache.shenyu.common.utils.Singleton;
import org.apache.shenyu.plugin.apiswitch.config.ApiSwitchConfig;
import org.apache.shenyu.plugin.apiswitch.handle.ApiSwitchRuleHandle;
import org.apache.shenyu.plugin.base.cache.CommonHandleCache;
import org.apache.shenyu.plugin.base.handler.PluginDataHandler;
import org.apache.shenyu.plugin.base.utils.BeanHolder;
import org.apache.shenyu.plugin.base.utils.CacheKeyUtils;

/**
 * Keeps the api-switch config (plugin data) and each rule's {@link ApiSwitchRuleHandle}.
 */
public class ApiSwitchPluginDataHandler implements PluginDataHandler {

    /**
     * Built lazily on the first get() and then shared, so the writer here and every reader use one
     * cache.
     */
    public static final Supplier<CommonHandleCache<String, ApiSwitchRuleHandle>> CACHED_HANDLE = new BeanHolder<>(CommonHandleCache::new);

    @Override
    public void handlerPlugin(final PluginData pluginData) {
        // A null config skips the parse and store steps entirely.
        Optional.ofNullable(pluginData.getConfig())
                .map(config -> GsonUtils.getInstance().fromJson(config, ApiSwitchConfig.class))
                .ifPresent(config -> Singleton.INST.single(ApiSwitchConfig.class, config));
    }

    @Override
    public void handlerRule(final RuleData ruleData) {
        // A rule without a handle caches nothing; the key joins selector id and rule id, so
        // selector s1 and rule r2 give s1_r2.
        Optional.ofNullable(ruleData.getHandle()).ifPresent(handle -> CACHED_HANDLE.get().cachedHandle(
                CacheKeyUtils.INST.getKey(ruleData), GsonUtils.getInstance().fromJson(handle, ApiSwitchRuleHandle.class)));
    }

    @Override
    public void removeRule(final RuleData ruleData) {
        // Uses the same key as handlerRule, so the handle stored for this selector and rule pair
        // is the one dropped.
        CACHED_HANDLE.get().removeHandle(CacheKeyUtils.INST.getKey(ruleData));
    }

    @Override
    public String pluginNamed() {
        return PluginEnum.API_SWITCH.getName();
    }
}
