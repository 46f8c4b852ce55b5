/*
 * Turns portal-auth plugin and rule data into runtime state. handlerPlugin reads the plugin's JSON
 * config as a string map, builds a PortalAuthConfig with defaults for missing keys, and registers
 * it in the Singleton registry. handlerRule parses each rule's handle JSON into a
 * PortalAuthRuleHandle and caches it in CACHED_HANDLE under the rule's cache key. removeRule drops
 * that entry.
 */
package org.apache.shenyu.plugin.portalauth.handle;

import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.shenyu.common.dto.PluginData;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.enums.PluginEnum;
import org.apache.shenyu.common.utils.GsonUtils;
import org.apache.shenyu.common.utils.Singleton;
import org.apache.shenyu.plugin.base.cache.CommonHandleCache;
import org.apache.shenyu.plugin.base.handler.PluginDataHandler;
import org.apache.shenyu.plugin.base.utils.BeanHolder;
import org.apache.shenyu.plugin.base.utils.CacheKeyUtils;
import org.apache.shenyu.plugin.portalauth.config.PortalAuthConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PortalAuth plugin data handler.
 */
public class PortalAuthPluginDataHandler implements PluginDataHandler {

    /**
     * This is a shared cache of rule handles keyed by CacheKeyUtils' rule key. handlerRule fills
     * it and removeRule removes entries from it.
     */
    public static final Supplier<CommonHandleCache<String, PortalAuthRuleHandle>> CACHED_HANDLE = new BeanHolder<>(CommonHandleCache::new);

    private static final Logger LOG = LoggerFactory.getLogger(PortalAuthPluginDataHandler.class);

    @Override
    public void handlerPlugin(final PluginData pluginData) {
        // Every config value is read as text, so the boolean flag below is compared as a string.
        Map<String, String> configMap = GsonUtils.getInstance().toObjectMap(pluginData.getConfig(), String.class);

        PortalAuthConfig config = new PortalAuthConfig();
        // Missing keys get defaults: an empty string for the key, interface, group and skip value,
        // and the bean's own defaults for version, method name and param type.
        config.setAesKey(Optional.ofNullable(configMap.get("aesKey")).orElse(""));
        // Any value other than "false" enables the menu check, and so does a missing key. For
        // example, "FALSE" disables it, while "no" leaves it on.
        config.setMenuCheckEnabled(!"false".equalsIgnoreCase(configMap.get("menuCheckEnabled")));
        config.setMenuHsfServiceInterface(Optional.ofNullable(configMap.get("menuHsfServiceInterface")).orElse(""));
        config.setMenuHsfServiceVersion(Optional.ofNullable(configMap.get("menuHsfServiceVersion")).orElse("1.0.0"));
        config.setMenuHsfServiceGroup(Optional.ofNullable(configMap.get("menuHsfServiceGroup")).orElse(""));
        config.setMenuHsfMethodName(Optional.ofNullable(configMap.get("menuHsfMethodName")).orElse("hasAccessMenuService"));
        config.setMenuHsfParamType(Optional.ofNullable(configMap.get("menuHsfParamType"))
                .orElse("com.quanovio.authority.menu.bo.HasAccessMenuReqBO"));
        config.setSkipMenuCheckValue(Optional.ofNullable(configMap.get("skipMenuCheckValue")).orElse(""));

        // Replaces the registered PortalAuthConfig as a whole object on each plugin update.
        Singleton.INST.single(PortalAuthConfig.class, config);
        LOG.debug("[ShenYu PortalAuth Plugin] Config updated: {}", config);
    }

    @Override
    public void handlerRule(final RuleData ruleData) {
        // A rule with no handle is ignored, and any handle cached earlier for that key stays in
        // place.
        Optional.ofNullable(ruleData.getHandle()).ifPresent(s -> {
            PortalAuthRuleHandle ruleHandle = GsonUtils.getInstance().fromJson(s, PortalAuthRuleHandle.class);
            // Gson returns null for a JSON null literal, and such a handle is not cached.
            if (ruleHandle != null) {
                CACHED_HANDLE.get().cachedHandle(CacheKeyUtils.INST.getKey(ruleData), ruleHandle);
                LOG.debug("[ShenYu PortalAuth Plugin] Rule handle cached: ruleId={}, handle={}",
                        ruleData.getId(), ruleHandle);
            }
        });
    }

    @Override
    public void removeRule(final RuleData ruleData) {
        // This removes the entry only when the rule carries a handle, mirroring handlerRule. A
        // rule removed without a handle leaves its entry cached.
        Optional.ofNullable(ruleData.getHandle()).ifPresent(s ->
                CACHED_HANDLE.get().removeHandle(CacheKeyUtils.INST.getKey(ruleData)));
    }

    @Override
    public String pluginNamed() {
        return PluginEnum.PORTAL_AUTH.getName();
    }
}
