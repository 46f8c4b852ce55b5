package org.apache.shenyu.springboot.starter.plugin.ossproxy;

import org.apache.shenyu.plugin.api.ShenyuPlugin;
import org.apache.shenyu.plugin.base.handler.PluginDataHandler;
import org.apache.shenyu.plugin.ossproxy.OssProxyPlugin;
import org.apache.shenyu.plugin.ossproxy.handler.OssProxyPluginDataHandler;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * The type of oss-proxy plugin configuration.
 */
@Configuration
@ConditionalOnProperty(value = {"shenyu.plugins.oss-proxy.enabled"}, havingValue = "true", matchIfMissing = true)
public class OssProxyPluginConfiguration {

    /**
     * Oss-proxy plugin.
     *
     * @param builder the web client builder
     * @return the oss-proxy plugin
     */
    @Bean
    public ShenyuPlugin ossProxyPlugin(final WebClient.Builder builder) {
        // The WebClient is built once here, so it carries whatever settings the injected builder
        // has at this point.
        return new OssProxyPlugin(builder.build());
    }

    /**
     * Oss-proxy plugin data handler.
     *
     * @return the plugin data handler
     */
    @Bean
    public PluginDataHandler ossProxyPluginDataHandler() {
        // This handler loads only when the plugin does, under shenyu.plugins.oss-proxy.enabled,
        // and is enabled when that property is absent.
        return new OssProxyPluginDataHandler();
    }
}
