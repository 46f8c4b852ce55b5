package org.apache.shenyu.springboot.starter.plugin.xsgauth;

import org.apache.shenyu.plugin.api.ShenyuPlugin;
import org.apache.shenyu.plugin.base.handler.PluginDataHandler;
import org.apache.shenyu.plugin.xsgauth.XsgAuthPlugin;
import org.apache.shenyu.plugin.xsgauth.handle.XsgAuthPluginDataHandler;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The type of x-sg-auth plugin configuration.
 */
@Configuration
@ConditionalOnProperty(value = {"shenyu.plugins.x-sg-auth.enabled"}, havingValue = "true", matchIfMissing = true)
public class XsgAuthPluginConfiguration {

    /**
     * X-sg-auth plugin.
     *
     * @return the x-sg-auth plugin
     */
    @Bean
    public ShenyuPlugin xsgAuthPlugin() {
        // The whole class loads unless shenyu.plugins.x-sg-auth.enabled is set to something other
        // than "true"; an absent property counts as enabled.
        return new XsgAuthPlugin();
    }

    /**
     * X-sg-auth plugin data handler.
     *
     * @return the plugin data handler
     */
    @Bean
    public PluginDataHandler xsgAuthPluginDataHandler() {
        // This handler is registered only together with the plugin.
        return new XsgAuthPluginDataHandler();
    }
}
