package org.apache.shenyu.springboot.starter.plugin.idempotent;

import org.apache.shenyu.plugin.api.ShenyuPlugin;
import org.apache.shenyu.plugin.base.handler.PluginDataHandler;
import org.apache.shenyu.plugin.idempotent.IdempotentPlugin;
import org.apache.shenyu.plugin.idempotent.database.IdempotentDbClient;
import org.apache.shenyu.plugin.idempotent.handler.IdempotentPluginDataHandler;
import org.apache.shenyu.springboot.starter.redis.cache.ShenyuCacheClient;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * idempotent plugin configuration.
 */
@Configuration
@ConditionalOnProperty(value = "shenyu.plugins.idempotentPlugin.enabled", havingValue = "true", matchIfMissing = true)
public class IdempotentPluginConfiguration {

    /**
     * create idempotent plugin for shenyu.
     *
     * @param shenyuCacheClient shenyu cache client
     * @param idempotentDbClient idempotent database client
     * @param idempotentTaskExecutor idempotent thread executor
     * @return  shenyuPlugin {@link IdempotentPlugin}
     */
    @Bean
    public ShenyuPlugin idempotentPlugin(final ShenyuCacheClient shenyuCacheClient,
                                         final IdempotentDbClient idempotentDbClient,
                                         @Qualifier("idempotentTaskExecutor") final ThreadPoolTaskExecutor idempotentTaskExecutor) {
        // Spring resolves all three arguments from the context, and the executor must be the bean
        // named "idempotentTaskExecutor". This configuration is active even when the enabled
        // property is absent, so a missing bean stops startup unless that property is set to
        // something other than "true".
        return new IdempotentPlugin(shenyuCacheClient, idempotentDbClient, idempotentTaskExecutor);
    }

    /**
     * create idempotent plugin data handler.
     *
     * @return idempotent plugin data handler.
     */
    @Bean
    public PluginDataHandler idempotentPluginDataHandler() {
        // This is declared under the same property condition as the plugin, so the handler is
        // registered exactly when the plugin is.
        return new IdempotentPluginDataHandler();
    }
}
