package org.apache.shenyu.springboot.plugin.hsf;

import org.apache.shenyu.plugin.api.ShenyuPlugin;
import org.apache.shenyu.plugin.api.context.ShenyuContextDecorator;
import org.apache.shenyu.plugin.base.handler.PluginDataHandler;
import org.apache.shenyu.plugin.hsf.HsfPlugin;
import org.apache.shenyu.plugin.hsf.context.HsfShenyuContextDecorator;
import org.apache.shenyu.plugin.hsf.handler.HsfPluginDataHandler;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * HsfPluginConfiguration.
 */
@Configuration
@ConditionalOnProperty(value = {"shenyu.plugins.hsf.enabled"}, havingValue = "true", matchIfMissing = true)
public class HsfPluginConfiguration {
    
    /**
     * hsf plugin.
     *
     * @return the shenyu plugin
     */
    @Bean
    public ShenyuPlugin hsfPlugin() {
        // Created only when shenyu.plugins.hsf.enabled is "true" or unset; any other value,
        // "false" included, skips this bean and the two below together.
        return new HsfPlugin();
    }
    
    /**
     * hsf plugin data handler.
     *
     * @return the plugin data handler
     */
    @Bean
    public PluginDataHandler hsfPluginDataHandler() {
        // Shares the class-level switch with the plugin, so it is never present without the plugin
        // bean.
        return new HsfPluginDataHandler();
    }
    
    /**
     * Hsf shenyu context decorator hsf shenyu context decorator.
     *
     * @return the shenyu context decorator
     */
    @Bean
    public ShenyuContextDecorator hsfShenyuContextDecorator() {
        return new HsfShenyuContextDecorator();
    }
    
}
