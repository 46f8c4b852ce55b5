/*
 * Registers a Redis-backed SyncDataService bean only when RedisSyncDataService is on the classpath
 * and the property shenyu.sync.redis.enable equals "true". The bean method takes the cache client
 * as a required dependency. It resolves the subscribers lazily through ObjectProvider, so the
 * context can still start when no subscriber beans are defined.
 */
package org.apache.shenyu.springboot.starter.sync.data.redis;

import java.util.Collections;
import java.util.List;

import org.apache.shenyu.plugin.sync.data.redis.RedisSyncDataService;
import org.apache.shenyu.springboot.starter.redis.cache.ShenyuCacheClient;
import org.apache.shenyu.sync.data.api.AuthDataSubscriber;
import org.apache.shenyu.sync.data.api.MetaDataSubscriber;
import org.apache.shenyu.sync.data.api.PluginDataSubscriber;
import org.apache.shenyu.sync.data.api.SyncDataService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Redis Sync Data Configuration.
 */
@Configuration
@ConditionalOnClass(RedisSyncDataService.class)
@ConditionalOnProperty(prefix = "shenyu.sync.redis", name = "enable", havingValue = "true")
public class RedisSyncDataConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(RedisSyncDataConfiguration.class);

    /**
     * Redis sync data service.
     *
     * @param shenyuCacheClient the shenyuCacheClient
     * @param pluginSubscriber the pluginSubscriber
     * @param metaSubscribers the metaSubscribers
     * @param authSubscribers the authSubscribers
     * @return the sync data service
     */
    @Bean
    public SyncDataService redisSyncDataService(final ShenyuCacheClient shenyuCacheClient,
                                                final ObjectProvider<PluginDataSubscriber> pluginSubscriber,
                                                final ObjectProvider<List<MetaDataSubscriber>> metaSubscribers,
                                                final ObjectProvider<List<AuthDataSubscriber>> authSubscribers) {
        // Logged once, when Spring creates this bean, which shows that Redis was chosen as the
        // sync source.
        LOGGER.info("== you use redis sync shenyu data");
        // getIfAvailable() passes null for the plugin subscriber when no such bean exists. The
        // meta and auth lookups fall back to empty lists, so the service always gets non-null
        // lists even with no subscribers registered.
        return new RedisSyncDataService(shenyuCacheClient, pluginSubscriber.getIfAvailable(), metaSubscribers.getIfAvailable(Collections::emptyList), authSubscribers.getIfAvailable(Collections::emptyList));
    }

}
