package org.apache.shenyu.springboot.starter.plugin.apiswitch;

import org.apache.shenyu.plugin.api.ShenyuPlugin;
import org.apache.shenyu.plugin.apiswitch.ApiSwitchPlugin;
import org.apache.shenyu.plugin.apiswitch.handler.ApiSwitchPluginDataHandler;
import org.apache.shenyu.plugin.base.handler.PluginDataHandler;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The type of api-switch plugin configuration.
 */
@Configuration
@ConditionalOnProperty(value = {"shenyu.plugins.api-switch.enabled"}, havingValue = "true", matchIfMissing = true)
public class ApiSwitchPluginConfiguration {

    /**
     * Api-switch plugin.
     *
     * @return the api-switch plugin
     */
    @Bean
    public ShenyuPlugin apiSwitchPlugin() {
        // The whole class loads unless shenyu.plugins.api-switch.enabled is set to something other
        // than "true"; leaving the property out counts as enabled.
        return new ApiSwitchPlugin();
    }

    /**
     * Api-switch plugin data handler.
     *
     * @return the plugin data handler
     */
    @Bean
    public PluginDataHandler apiSwitchPluginDataHandler() {
        // This handler exists only together with the plugin, because both share this class's
        // condition.
        return new ApiSwitchPluginDataHandler();
    }
}
