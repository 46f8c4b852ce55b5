package org.apache.shenyu.springboot.starter.plugin.headerdecryptauth;

import org.apache.shenyu.plugin.api.ShenyuPlugin;
import org.apache.shenyu.plugin.base.handler.PluginDataHandler;
import org.apache.shenyu.plugin.headerdecryptauth.HeaderDecryptAuthPlugin;
import org.apache.shenyu.plugin.headerdecryptauth.handler.HeaderDecryptAuthPluginDataHandler;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The Header Decrypt Auth Plugin Configuration.
 */
@Configuration
@ConditionalOnProperty(name = "shenyu.plugins.header-decrypt-auth.enabled", havingValue = "true", matchIfMissing = true)
public class HeaderDecryptAuthPluginConfiguration {

    /**
     * Header Decrypt Auth Plugin.
     *
     * @return ShenyuPlugin header decrypt auth plugin
     */
    @Bean
    public ShenyuPlugin headerDecryptAuthPlugin() {
        // Created when shenyu.plugins.header-decrypt-auth.enabled is absent or "true"; any other
        // value drops this plugin and its data handler together.
        return new HeaderDecryptAuthPlugin();
    }

    /**
     * Header Decrypt Auth Plugin Data Handler.
     *
     * @return PluginDataHandler header decrypt auth plugin data handler
     */
    @Bean
    public PluginDataHandler headerDecryptAuthPluginDataHandler() {
        // Registered under the same class-level property condition as the plugin, so this
        // configuration adds both beans or neither.
        return new HeaderDecryptAuthPluginDataHandler();
    }

}
