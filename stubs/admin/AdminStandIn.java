package admin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import org.apache.shenyu.admin.listener.redis.RedisDataChangedListener;
import org.apache.shenyu.common.dto.AppAuthData;
import org.apache.shenyu.common.dto.MetaData;
import org.apache.shenyu.common.dto.PluginData;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;
import org.apache.shenyu.common.enums.DataEventTypeEnum;
import org.apache.shenyu.common.utils.GsonUtils;
import org.apache.shenyu.springboot.starter.redis.cache.ShenyuCacheClient;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Stands in for the ShenYu admin application (its console and database), which is not in this tree:
 * reads a JSON file of plugin, selector, rule, metaData and appAuth lists and hands each list to the
 * real RedisDataChangedListener with the event type asked for.
 * <p>
 * Usage: {@code AdminStandIn <config.json> <CREATE|UPDATE|DELETE>}; Redis from the system properties
 * {@code spring.data.redis.host}, {@code .port}, {@code .database} (localhost, 6379, 0).
 * </p>
 */
public final class AdminStandIn {

    private AdminStandIn() {
    }

    /**
     * Publishes the file's data.
     *
     * @param args the config file and the event type
     * @throws Exception when the file cannot be read or Redis fails
     */
    public static void main(final String[] args) throws Exception {
        Config config = GsonUtils.getInstance().fromJson(Files.readString(Path.of(args[0])), Config.class);
        DataEventTypeEnum eventType = DataEventTypeEnum.valueOf(args[1]);
        LettuceConnectionFactory factory = new LettuceConnectionFactory(new RedisStandaloneConfiguration(
                System.getProperty("spring.data.redis.host", "localhost"), Integer.getInteger("spring.data.redis.port", 6379)));
        factory.setDatabase(Integer.getInteger("spring.data.redis.database", 0));
        factory.afterPropertiesSet();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            RedisDataChangedListener<?> listener = new RedisDataChangedListener<>(new ShenyuCacheClient(new StringRedisTemplate(factory)), pool);
            publish(config.plugin, eventType, listener::onPluginChanged);
            publish(config.selector, eventType, listener::onSelectorChanged);
            publish(config.rule, eventType, listener::onRuleChanged);
            publish(config.metaData, eventType, listener::onMetaDataChanged);
            publish(config.appAuth, eventType, listener::onAppAuthChanged);
        } finally {
            pool.shutdown();
            factory.destroy();
        }
    }

    private static <T> void publish(final List<T> list, final DataEventTypeEnum eventType, final BiConsumer<List<T>, DataEventTypeEnum> change) {
        if (!list.isEmpty()) {
            change.accept(list, eventType);
        }
    }

    private static final class Config {

        private List<PluginData> plugin = List.of();

        private List<SelectorData> selector = List.of();

        private List<RuleData> rule = List.of();

        private List<MetaData> metaData = List.of();

        private List<AppAuthData> appAuth = List.of();
    }
}
