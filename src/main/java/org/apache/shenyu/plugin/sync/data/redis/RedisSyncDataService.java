/*
 * Syncs gateway configuration from Redis. init subscribes to the change channel, then loads every
 * stored key group by group as CREATE events. Each later change message names a group, an event
 * type and a list of JSON entries. apply parses each entry into that group's type and passes it to
 * the plugin subscriber, or to every metadata or auth subscriber, removing it on DELETE and adding
 * it otherwise. close stops the listener.
 */
package org.apache.shenyu.plugin.sync.data.redis;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.shenyu.common.dto.AppAuthData;
import org.apache.shenyu.common.dto.MetaData;
import org.apache.shenyu.common.dto.PluginData;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;
import org.apache.shenyu.common.enums.ConfigGroupEnum;
import org.apache.shenyu.common.enums.DataEventTypeEnum;
import org.apache.shenyu.common.utils.GsonUtils;
import org.apache.shenyu.springboot.starter.redis.cache.ShenyuCacheClient;
import org.apache.shenyu.sync.data.api.AuthDataSubscriber;
import org.apache.shenyu.sync.data.api.MetaDataSubscriber;
import org.apache.shenyu.sync.data.api.PluginDataSubscriber;
import org.apache.shenyu.sync.data.api.SyncDataService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;

/**
 * Reads the data the admin side wrote to Redis into the gateway's subscribers, then applies each change it announces.
 */
public class RedisSyncDataService implements SyncDataService, AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(RedisSyncDataService.class);

    private final ShenyuCacheClient shenyuCacheClient;

    private final PluginDataSubscriber pluginDataSubscriber;

    private final List<MetaDataSubscriber> metaDataSubscribers;

    private final List<AuthDataSubscriber> authDataSubscribers;

    /**
     * Null until init runs; close checks for that.
     */
    private RedisMessageListenerContainer container;

    public RedisSyncDataService(final ShenyuCacheClient shenyuCacheClient, final PluginDataSubscriber pluginDataSubscriber,
                                final List<MetaDataSubscriber> metaDataSubscribers, final List<AuthDataSubscriber> authDataSubscribers) {
        this.shenyuCacheClient = shenyuCacheClient;
        this.pluginDataSubscriber = pluginDataSubscriber;
        this.metaDataSubscribers = metaDataSubscribers;
        this.authDataSubscribers = authDataSubscribers;
    }

    /**
     * Listens for announced changes, then loads every {@code {SHENYU}:<GROUP>:*} key, plugins before selectors before rules.
     */
    public void init() {
        // Subscribing before the load means a change announced while the keys are being read is
        // still received.
        container = shenyuCacheClient.subscribe(ConfigGroupEnum.CHANGED_CHANNEL, this::onChanged);
        // Groups load in ConfigGroupEnum's declaration order, and that order decides whether
        // plugins exist before their selectors and rules arrive.
        for (ConfigGroupEnum group : ConfigGroupEnum.values()) {
            // For example, the pattern for PLUGIN is "{SHENYU}:PLUGIN:*". A key deleted between
            // keys and mget comes back as null, and apply skips it.
            List<String> data = shenyuCacheClient.mget(shenyuCacheClient.keys("{SHENYU}:" + group.name() + ":*"));
            apply(group, DataEventTypeEnum.CREATE, data);
            LOG.info("Loaded {} {} entries from Redis", data.size(), group);
        }
    }

    @SuppressWarnings("unchecked")
    private void onChanged(final String message) {
        // A message looks like {"group":"RULE","eventType":"DELETE","data":["{...}"]}. An unknown
        // name makes valueOf throw IllegalArgumentException; a missing one throws
        // NullPointerException.
        Map<String, Object> change = GsonUtils.getInstance().toObjectMap(message);
        LOG.info("Applying {} {} from Redis", change.get("eventType"), change.get("group"));
        apply(ConfigGroupEnum.valueOf((String) change.get("group")),
                DataEventTypeEnum.valueOf((String) change.get("eventType")), (List<String>) change.get("data"));
    }

    private void apply(final ConfigGroupEnum group, final DataEventTypeEnum eventType, final List<String> data) {
        // Only DELETE removes; every other event type subscribes, so a create and an update are
        // handled the same way.
        boolean delete = DataEventTypeEnum.DELETE == eventType;
        data.stream().filter(Objects::nonNull).forEach(json -> {
            switch (group) {
                case PLUGIN -> apply(json, PluginData.class, delete, pluginDataSubscriber::onSubscribe, pluginDataSubscriber::unSubscribe);
                case SELECTOR -> apply(json, SelectorData.class, delete, pluginDataSubscriber::onSelectorSubscribe,
                        pluginDataSubscriber::unSelectorSubscribe);
                case RULE -> apply(json, RuleData.class, delete, pluginDataSubscriber::onRuleSubscribe, pluginDataSubscriber::unRuleSubscribe);
                // Each metadata entry goes to every subscriber in list order; auth entries are
                // fanned out the same way.
                case META_DATA -> apply(json, MetaData.class, delete, m -> metaDataSubscribers.forEach(s -> s.onSubscribe(m)),
                        m -> metaDataSubscribers.forEach(s -> s.unSubscribe(m)));
                // Every group not listed above is parsed as AppAuthData.
                default -> apply(json, AppAuthData.class, delete, a -> authDataSubscribers.forEach(s -> s.onSubscribe(a)),
                        a -> authDataSubscribers.forEach(s -> s.unSubscribe(a)));
            }
        });
    }

    private static <T> void apply(final String json, final Class<T> type, final boolean delete,
                                  final Consumer<T> onSubscribe, final Consumer<T> unSubscribe) {
        // Each entry is parsed on its own, so a DELETE entry only needs the fields its subscribers
        // read.
        T data = GsonUtils.getInstance().fromJson(json, type);
        if (delete) {
            unSubscribe.accept(data);
        } else {
            onSubscribe.accept(data);
        }
    }

    @Override
    public void close() throws Exception {
        if (Objects.nonNull(container)) {
            container.destroy();
        }
    }
}
