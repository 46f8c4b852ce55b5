package org.apache.shenyu.springboot.starter.plugin.divide;

import java.time.Duration;

import org.apache.shenyu.plugin.api.ShenyuPlugin;
import org.apache.shenyu.plugin.base.handler.PluginDataHandler;
import org.apache.shenyu.plugin.divide.DividePlugin;
import org.apache.shenyu.plugin.divide.handler.DividePluginDataHandler;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * The type of divide plugin configuration.
 */
@Configuration
@ConditionalOnProperty(value = {"shenyu.plugins.divide.enabled"}, havingValue = "true", matchIfMissing = true)
public class DividePluginConfiguration {

    /**
     * Divide plugin.
     *
     * @param builder       the web client builder
     * @param timeoutMillis how long an upstream may take to answer
     * @return the divide plugin
     */
    @Bean
    public ShenyuPlugin dividePlugin(final WebClient.Builder builder,
                                     @Value("${shenyu.plugins.divide.timeout-millis:30000}") final long timeoutMillis) {
        // The timeout defaults to 30000 ms, which is 30 s, when
        // shenyu.plugins.divide.timeout-millis is unset; for example, 5000 gives a 5 s Duration.
        // The plugin gets a built WebClient, not the builder.
        return new DividePlugin(builder.build(), Duration.ofMillis(timeoutMillis));
    }

    /**
     * Divide plugin data handler.
     *
     * @return the plugin data handler
     */
    @Bean
    public PluginDataHandler dividePluginDataHandler() {
        // This handler loads under the same shenyu.plugins.divide.enabled condition as the plugin.
        return new DividePluginDataHandler();
    }
}
