package org.apache.shenyu.plugin.ossproxy.handler;

import org.apache.shenyu.common.dto.PluginData;
import org.apache.shenyu.common.enums.PluginEnum;
import org.apache.shenyu.common.utils.GsonUtils;
import org.apache.shenyu.common.utils.Singleton;
import org.apache.shenyu.plugin.base.handler.PluginDataHandler;
import org.apache.shenyu.plugin.ossproxy.config.OssProxyConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OssProxy plugin data handler.
 *
 * <p>
 * This handler is called with the plugin data of the oss-proxy plugin.
 * It parses the JSON config and caches it in {@link Singleton}, so that
 * the {@link org.apache.shenyu.plugin.ossproxy.OssProxyPlugin} can read
 * the latest OSS URL at runtime without restarting the gateway.
 * </p>
 */
public class OssProxyPluginDataHandler implements PluginDataHandler {

    private static final Logger LOG = LoggerFactory.getLogger(OssProxyPluginDataHandler.class);

    @Override
    public void handlerPlugin(final PluginData pluginData) {
        // When the config is missing, the previously cached config stays in use.
        if (pluginData == null || pluginData.getConfig() == null) {
            LOG.warn("[OssProxyPluginDataHandler] Plugin data or config is null, skip");
            return;
        }

        try {
            OssProxyConfig ossProxyConfig = GsonUtils.getInstance()
                    .fromJson(pluginData.getConfig(), OssProxyConfig.class);

            // Gson returns null instead of throwing for empty JSON, so this case is checked apart
            // from the catch.
            if (ossProxyConfig == null) {
                LOG.warn("[OssProxyPluginDataHandler] Failed to parse plugin config JSON: {}",
                        pluginData.getConfig());
                return;
            }

            // This swaps in the new object whole, so a reader gets either the old config or the
            // new one. Every early return and the catch skip this step and keep the last config.
            Singleton.INST.single(OssProxyConfig.class, ossProxyConfig);

            LOG.info("[OssProxyPluginDataHandler] Plugin config updated: ossAccessUrl={}, pagesBasePath={}, stripPrefix={}",
                    ossProxyConfig.getOssAccessUrl(),
                    ossProxyConfig.getPagesBasePath(),
                    ossProxyConfig.getStripPrefix());

        } catch (Exception e) {
            // Malformed JSON lands here. It is logged, not rethrown, so the last good config stays
            // in use.
            LOG.error("[OssProxyPluginDataHandler] Failed to handle plugin data: {}", e.getMessage(), e);
        }
    }

    @Override
    public String pluginNamed() {
        return PluginEnum.OSS_PROXY.getName();
    }
}
