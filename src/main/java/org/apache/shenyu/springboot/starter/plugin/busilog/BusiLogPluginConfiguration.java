package org.apache.shenyu.springboot.starter.plugin.busilog;

import org.apache.shenyu.plugin.api.ShenyuPlugin;
import org.apache.shenyu.plugin.base.handler.PluginDataHandler;
import org.apache.shenyu.plugin.busilog.BusiLogPlugin;
import org.apache.shenyu.plugin.busilog.capture.BusiLogResponseCaptureFilter;
import org.apache.shenyu.plugin.busilog.handler.BusiLogPluginDataHandler;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The type of busi-log plugin configuration.
 */
@Configuration
@ConditionalOnProperty(value = {"shenyu.plugins.busi-log.enabled"}, havingValue = "true", matchIfMissing = true)
public class BusiLogPluginConfiguration {

    /**
     * Busi-log plugin.
     *
     * @return the busi-log plugin
     */
    @Bean
    public ShenyuPlugin busiLogPlugin() {
        // The whole class loads unless shenyu.plugins.busi-log.enabled is set to something other
        // than "true"; an absent property counts as enabled.
        return new BusiLogPlugin();
    }

    /**
     * Busi-log plugin data handler.
     *
     * @return the plugin data handler
     */
    @Bean
    public PluginDataHandler busiLogPluginDataHandler() {
        return new BusiLogPluginDataHandler();
    }

    /**
     * The filter that copies each response's body for the busi-log plugin.
     *
     * @return the filter
     */
    @Bean
    public BusiLogResponseCaptureFilter busiLogResponseCaptureFilter() {
        // The capture filter is switched on and off with the plugin by the same property, because
        // all three beans share one condition.
        return new BusiLogResponseCaptureFilter();
    }
}
