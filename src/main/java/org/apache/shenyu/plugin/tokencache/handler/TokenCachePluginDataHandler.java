/*
 * Receives plugin, selector and rule data for the token-cache plugin and turns each JSON payload
 * into a typed object kept for later lookups. Plugin config becomes the TokenCacheConfig
 * singleton, selector handles go into CACHED_SELECTOR_HANDLE keyed by selector id, and rule
 * handles go into CACHED_HANDLE keyed by CacheKeyUtils. Parse failures are logged and swallowed,
 * so a bad payload leaves whatever was stored before in place.
 */
package org.apache.shenyu.plugin.tokencache.handler;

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
import org.apache.shenyu.plugin.tokencache.config.TokenCacheConfig;
import org.apache.shenyu.plugin.tokencache.handle.TokenCacheRuleHandle;
import org.apache.shenyu.plugin.tokencache.handle.TokenCacheSelectorHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Token cache plugin data handler.
 */
public class TokenCachePluginDataHandler implements PluginDataHandler {

    /**
     * The cached selector handles.
     */
    public static final Supplier<CommonHandleCache<String, TokenCacheSelectorHandle>> CACHED_SELECTOR_HANDLE =
            new BeanHolder<>(CommonHandleCache::new);

    /**
     * The cached rule handles.
     */
    public static final Supplier<CommonHandleCache<String, TokenCacheRuleHandle>> CACHED_HANDLE =
            new BeanHolder<>(CommonHandleCache::new);

    private static final Logger LOG = LoggerFactory.getLogger(TokenCachePluginDataHandler.class);

    @Override
    public void handlerPlugin(final PluginData pluginData) {
        // A missing config returns early and keeps the config stored earlier instead of resetting
        // it to the defaults.
        if (pluginData == null || pluginData.getConfig() == null) {
            LOG.warn("[TokenCachePluginDataHandler] Plugin data or config is null, skip");
            return;
        }
        try {
            TokenCacheConfig config = GsonUtils.getInstance().fromJson(pluginData.getConfig(), TokenCacheConfig.class);
            // A parse that yields null counts as a failure, so the singleton is never replaced by
            // null.
            if (config == null) {
                LOG.warn("[TokenCachePluginDataHandler] Failed to parse plugin config JSON: {}", pluginData.getConfig());
                return;
            }
            // A new config replaces the whole stored object, so fields absent from this JSON fall
            // back to the class defaults, not to the previous config's values.
            Singleton.INST.single(TokenCacheConfig.class, config);
            LOG.debug("[TokenCachePluginDataHandler] Plugin config updated: tokenHeaderName={}, loginInfoSuffix={}, userQueryMode={}, permissionApiUrl={}",
                    config.getTokenHeaderName(), config.getLoginInfoSuffix(), config.getUserQueryMode(), config.getPermissionApiUrl());
        } catch (Exception e) {
            // Malformed JSON and any other exception stop here and never reach the caller, and the
            // previously stored config stays active.
            LOG.error("[TokenCachePluginDataHandler] Failed to handle plugin data: {}", e.getMessage(), e);
        }
    }

    @Override
    public void handlerSelector(final SelectorData selectorData) {
        // A null handle skips the selector entirely, so any handle cached earlier for the same id
        // is left unchanged.
        Optional.ofNullable(selectorData.getHandle()).ifPresent(handle -> {
            try {
                TokenCacheSelectorHandle selectorHandle = GsonUtils.getInstance()
                        .fromJson(handle, TokenCacheSelectorHandle.class);
                CACHED_SELECTOR_HANDLE.get().cachedHandle(selectorData.getId(), selectorHandle);
                LOG.debug("[TokenCachePluginDataHandler] Selector handle cached: id={}, tokenSource={}",
                        selectorData.getId(), selectorHandle.getTokenSource());
            } catch (Exception e) {
                LOG.error("[TokenCachePluginDataHandler] Failed to handle selector data: {}", e.getMessage(), e);
            }
        });
    }

    @Override
    public void removeSelector(final SelectorData selectorData) {
        // Removal happens only when the incoming data carries a handle, and it uses the same
        // bare-id key as handlerSelector.
        Optional.ofNullable(selectorData.getHandle()).ifPresent(handle ->
                CACHED_SELECTOR_HANDLE.get().removeHandle(selectorData.getId()));
    }

    @Override
    public void handlerRule(final RuleData ruleData) {
        Optional.ofNullable(ruleData.getHandle()).ifPresent(handle -> {
            try {
                TokenCacheRuleHandle ruleHandle = GsonUtils.getInstance()
                        .fromJson(handle, TokenCacheRuleHandle.class);
                // removeRule and any lookup must derive the key the same way, through
                // CacheKeyUtils.INST.getKey(ruleData), or they will miss this entry.
                CACHED_HANDLE.get().cachedHandle(CacheKeyUtils.INST.getKey(ruleData), ruleHandle);
                LOG.debug("[TokenCachePluginDataHandler] Rule handle cached: key={}", CacheKeyUtils.INST.getKey(ruleData));
            } catch (Exception e) {
                LOG.error("[TokenCachePluginDataHandler] Failed to handle rule data: {}", e.getMessage(), e);
            }
        });
    }

    @Override
    public void removeRule(final RuleData ruleData) {
        // As with selectors, nothing is removed when the rule data has no handle.
        Optional.ofNullable(ruleData.getHandle()).ifPresent(handle ->
                CACHED_HANDLE.get().removeHandle(CacheKeyUtils.INST.getKey(ruleData)));
    }

    @Override
    public String pluginNamed() {
        return PluginEnum.TOKEN_CACHE.getName();
    }
}
