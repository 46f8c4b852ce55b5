package org.apache.shenyu.springboot.starter.plugin.cas;

import org.apache.shenyu.plugin.base.handler.PluginDataHandler;
import org.apache.shenyu.plugin.cas.handle.CasPluginDataHandler;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The type of cas plugin configuration: its data handler keeps CasConfig.
 */
@Configuration
@ConditionalOnProperty(value = {"shenyu.plugins.cas.enabled"}, havingValue = "true", matchIfMissing = true)
public class CasPluginConfiguration {

    /**
     * Cas plugin data handler.
     *
     * @return the plugin data handler
     */
    @Bean
    public PluginDataHandler casPluginDataHandler() {
        // This class declares only a data handler and no plugin bean; it loads unless
        // shenyu.plugins.cas.enabled is set to something other than "true".
        return new CasPluginDataHandler();
    }
}
