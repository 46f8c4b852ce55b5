/*
 * Keeps the business-log plugin's runtime settings in step with the plugin, selector and rule data
 * handed to it. Plugin config JSON becomes a process-wide BusiLogPluginConfig singleton. Selector
 * handles are parsed into BusiLogSelectorHandle objects cached by selector id, and rule handles
 * into BusiLogRuleHandle objects cached by the CacheKeyUtils key. Add and remove calls for one
 * selector or rule derive the same key, so removal drops the entry that was cached. Parse errors
 * are logged and swallowed, leaving whatever was cached before in place.
 */
package org.apache.shenyu.plugin.busilog.handler;

import java.util.Optional;
import java.util.function.Supplier;

import org.apache.shenyu.common.dto.PluginData;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;
import org.apache.shenyu.common.enums.PluginEnum;
import org.apache.shenyu.common.utils.GsonUtils;
import org.apache.shenyu.common.utils.Singleton;
import org.apache.shenyu.plugin.base.cache.CommonHandleCache;
import org.apache.shenyu.plugin.base.handler.PluginDataHandler;
import org.apache.shenyu.plugin.base.utils.BeanHolder;
import org.apache.shenyu.plugin.base.utils.CacheKeyUtils;
import org.apache.shenyu.plugin.busilog.BusiLogPlugin;
import org.apache.shenyu.plugin.busilog.config.BusiLogPluginConfig;
import org.apache.shenyu.plugin.busilog.handle.BusiLogRuleHandle;
import org.apache.shenyu.plugin.busilog.handle.BusiLogSelectorHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BusiLogPluginDataHandler implements PluginDataHandler {

    /**
     * The field is static, so every handler instance shares this cache; entries are keyed by
     * selector id.
     */
    public static final Supplier<CommonHandleCache<String, BusiLogSelectorHandle>> CACHED_SELECTOR_HANDLE = new BeanHolder<>(CommonHandleCache::new);

    /**
     * Rule handles are keyed by CacheKeyUtils.INST.getKey(ruleData), the same key that removeRule
     * computes.
     */
    public static final Supplier<CommonHandleCache<String, BusiLogRuleHandle>> CACHED_HANDLE = new BeanHolder<>(CommonHandleCache::new);

    private static final Logger LOG = LoggerFactory.getLogger(BusiLogPluginDataHandler.class);

    @Override
    public void handlerPlugin(final PluginData pluginData) {
        if (pluginData != null && pluginData.getConfig() != null) {
            try {
                BusiLogPluginConfig config = GsonUtils.getInstance().fromJson(pluginData.getConfig(), BusiLogPluginConfig.class);
                // Returning here keeps the previously registered config instead of storing null
                // when the JSON yields no object.
                if (config == null) {
                    LOG.warn("[BusiLogPluginDataHandler] Failed to parse plugin config JSON: {}", pluginData.getConfig());
                    return;
                }
                // The singleton is replaced before markConfigChanged is called, so whatever reacts
                // to the change flag reads the new config rather than the old one.
                Singleton.INST.single(BusiLogPluginConfig.class, config);
                BusiLogPlugin.markConfigChanged();
                LOG.debug("[BusiLogPluginDataHandler] Plugin config updated: logServiceType={}", config.getLogServiceType());
            } catch (Exception e) {
                LOG.error("[BusiLogPluginDataHandler] Failed to handle plugin data: {}", e.getMessage(), e);
            }
        } else {
            LOG.warn("[BusiLogPluginDataHandler] Plugin data or config is null, skip");
        }
    }

    @Override
    public void handlerSelector(final SelectorData selectorData) {
        // A null handle caches nothing and leaves any earlier entry for this selector id
        // untouched.
        Optional.ofNullable(selectorData.getHandle()).ifPresent(handle -> {
            try {
                BusiLogSelectorHandle selectorHandle = GsonUtils.getInstance()
                        .fromJson(handle, BusiLogSelectorHandle.class);
                CACHED_SELECTOR_HANDLE.get().cachedHandle(selectorData.getId(), selectorHandle);
                LOG.debug("[BusiLogPluginDataHandler] Selector handle cached: id={}, logType={}",
                        selectorData.getId(), selectorHandle.getLogType());
            } catch (Exception e) {
                LOG.error("[BusiLogPluginDataHandler] Failed to handle selector data: {}", e.getMessage(), e);
            }
        });
    }

    @Override
    public void removeSelector(final SelectorData selectorData) {
        // The entry is removed only when the selector still carries a handle; the key is the
        // selector id, as in handlerSelector.
        Optional.ofNullable(selectorData.getHandle())
                .ifPresent(handle -> CACHED_SELECTOR_HANDLE.get().removeHandle(selectorData.getId()));
    }

    @Override
    public void handlerRule(final RuleData ruleData) {
        String handle = ruleData.getHandle();
        String key = CacheKeyUtils.INST.getKey(ruleData);
        LOG.debug("[BusiLogPluginDataHandler] handlerRule: name={}, key={}, handle={}",
                ruleData.getName(), key, handle);

        // Returning early leaves any handle already cached under this key in place, so clearing a
        // rule's handle does not evict the old one.
        if (handle == null || handle.isEmpty()) {
            LOG.warn("[BusiLogPluginDataHandler] Rule handle is null/empty for rule={}, key={}",
                    ruleData.getName(), key);
            return;
        }
        try {
            BusiLogRuleHandle ruleHandle = GsonUtils.getInstance()
                    .fromJson(handle, BusiLogRuleHandle.class);
            CACHED_HANDLE.get().cachedHandle(key, ruleHandle);
            LOG.debug("[BusiLogPluginDataHandler] Rule handle cached: key={}, buttonId={}",
                    key, ruleHandle != null ? ruleHandle.getButtonId() : "null");
        } catch (Exception e) {
            LOG.error("[BusiLogPluginDataHandler] Failed to handle rule data: {}", e.getMessage(), e);
        }
    }

    @Override
    public void removeRule(final RuleData ruleData) {
        Optional.ofNullable(ruleData.getHandle())
                .ifPresent(handle -> CACHED_HANDLE.get().removeHandle(CacheKeyUtils.INST.getKey(ruleData)));
    }

    @Override
    public String pluginNamed() {
        // Returns the BUSI_LOG plugin's name, identifying which plugin's data this handler serves.
        return PluginEnum.BUSI_LOG.getName();
    }
}
