package org.apache.shenyu.springboot.starter.plugin.request.intercept;

import org.apache.shenyu.plugin.api.ShenyuPlugin;
import org.apache.shenyu.plugin.base.handler.PluginDataHandler;
import org.apache.shenyu.plugin.request.intercept.RequestInterceptPlugin;
import org.apache.shenyu.plugin.request.intercept.handler.RequestInterceptPluginDataHandle;
import org.apache.shenyu.springboot.starter.redis.cache.CacheClient;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The type request intercept plugin configuration.
 */
@Configuration
@ConditionalOnProperty(value = {"shenyu.plugins.request.intercept.enabled"},  havingValue = "true", matchIfMissing = true)
public class RequestInterceptPluginConfiguration {

    /**
     * Request intercept plugin.
     *
     * @param cacheClient the cache client
     * @return the shenyu plugin
     */
    @Bean
    public ShenyuPlugin requestPlugin(final CacheClient cacheClient) {
        // Spring must supply a CacheClient bean here, or the context fails to start. These beans
        // are skipped only when shenyu.plugins.request.intercept.enabled is set to something other
        // than true.
        return new RequestInterceptPlugin(cacheClient);
    }

    /**
     * Request intercept plugin data handler.
     *
     * @return the plugin data handler
     */
    @Bean
    public PluginDataHandler requestPluginDataHandler() {
        // A separate bean from the plugin, built without the cache client.
        return new RequestInterceptPluginDataHandle();
    }

}
