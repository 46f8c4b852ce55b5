/*
 * Registers the intercept plugin and its plugin data handler as Spring beans, so both are created
 * together or not at all depending on one configuration property.
 */
package org.apache.shenyu.springboot.starter.plugin.intercept;

import org.apache.shenyu.plugin.api.ShenyuPlugin;
import org.apache.shenyu.plugin.base.handler.PluginDataHandler;
import org.apache.shenyu.plugin.intercept.InterceptPlugin;
import org.apache.shenyu.plugin.intercept.handler.InterceptPluginDataHandle;
import org.apache.shenyu.springboot.starter.redis.cache.ShenyuCacheClient;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The beans load when shenyu.plugins.intercept.enabled is missing or equals "true"; any other
 * value, such as "false", skips both.
 */
@Configuration
@ConditionalOnProperty(value = {"shenyu.plugins.intercept.enabled"}, havingValue = "true", matchIfMissing = true)
public class InterceptPluginConfiguration {

    // Spring injects the ShenyuCacheClient bean here, so the context must provide one for this
    // plugin to be built.
    @Bean
    public ShenyuPlugin interceptPlugin(final ShenyuCacheClient shenyuCacheClient) {
        return new InterceptPlugin(shenyuCacheClient);
    }

    @Bean
    public PluginDataHandler interceptPluginDataHandle() {
        return new InterceptPluginDataHandle();
    }
}
