package org.apache.shenyu.springboot.starter.plugin.portalauth;

import org.apache.shenyu.plugin.api.ShenyuPlugin;
import org.apache.shenyu.plugin.base.handler.PluginDataHandler;
import org.apache.shenyu.plugin.portalauth.PortalAuthPlugin;
import org.apache.shenyu.plugin.portalauth.handle.PortalAuthPluginDataHandler;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.codec.ServerCodecConfigurer;

/**
 * The type of portal-auth plugin configuration.
 */
@Configuration
@ConditionalOnProperty(value = {"shenyu.plugins.portal-auth.enabled"}, havingValue = "true", matchIfMissing = true)
public class PortalAuthPluginConfiguration {

    /**
     * Portal-auth plugin.
     *
     * @param codecConfigurer the server codecs, whose readers read the request body
     * @return the portal-auth plugin
     */
    @Bean
    public ShenyuPlugin portalAuthPlugin(final ServerCodecConfigurer codecConfigurer) {
        // The plugin reads request bodies with the server's own configured readers, so the same
        // codecs and in-memory limits apply as elsewhere on the server.
        return new PortalAuthPlugin(codecConfigurer.getReaders());
    }

    /**
     * Portal-auth plugin data handler.
     *
     * @return the plugin data handler
     */
    @Bean
    public PluginDataHandler portalAuthPluginDataHandler() {
        // This handler shares the class's condition, shenyu.plugins.portal-auth.enabled, and is on
        // when the property is absent.
        return new PortalAuthPluginDataHandler();
    }
}
