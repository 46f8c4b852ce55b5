package org.apache.shenyu.springboot.starter.redis.cache;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.springframework.data.redis.connection.StringRedisConnection;
import org.springframework.core.task.SyncTaskExecutor;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.stereotype.Component;

/**
 * The gateway's and the admin side's Redis client, on the {@code spring.data.redis.*} connection.
 */
@Component
public class ShenyuCacheClient {

    private final StringRedisTemplate redisTemplate;

    public ShenyuCacheClient(final StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    /**
     * Sets all the entries in one pipeline.
     *
     * @param entries the keys and values
     */
    public void setByPipeline(final Map<String, String> entries) {
        // All the SETs go out in one round trip. The pipelined replies are collected and dropped,
        // so the callback must return null. An empty map sends nothing, and no entry gets an
        // expiry.
        redisTemplate.executePipelined((RedisCallback<Object>) connection -> {
            // The cast holds because StringRedisTemplate hands callbacks a StringRedisConnection.
            entries.forEach(((StringRedisConnection) connection)::set);
            return null;
        });
    }

    /**
     * Gets a value.
     *
     * @param key    the key
     * @param remove whether to remove the key too
     * @return the value, or null
     */
    public String get(final String key, final boolean remove) {
        // getAndDelete reads and removes the key in one command (GETDEL), so two callers never
        // both get the value.
        return remove ? redisTemplate.opsForValue().getAndDelete(key) : redisTemplate.opsForValue().get(key);
    }

    /**
     * Sets a value that expires.
     *
     * @param key     the key
     * @param value   the value
     * @param seconds seconds until it expires
     */
    public void set(final String key, final String value, final int seconds) {
        redisTemplate.opsForValue().set(key, value, Duration.ofSeconds(seconds));
    }

    /**
     * Sets a value when the key does not exist.
     *
     * @param key   the key
     * @param value the value
     * @return 1 when set, 0 when the key existed
     */
    public Long setnx(final String key, final String value) {
        // setIfAbsent can return null, as it does inside a pipeline or transaction, and that null
        // maps to 0.
        return Boolean.TRUE.equals(redisTemplate.opsForValue().setIfAbsent(key, value)) ? 1L : 0L;
    }

    /**
     * Lets a key expire.
     *
     * @param key     the key
     * @param seconds seconds until it expires
     */
    public void expire(final String key, final int seconds) {
        // This is a separate command from setnx, so between the two calls the key has no expiry.
        // It has no effect on a missing key.
        redisTemplate.expire(key, Duration.ofSeconds(seconds));
    }

    /**
     * The keys matching a pattern.
     *
     * @param pattern the pattern
     * @return the keys
     */
    public Set<String> keys(final String pattern) {
        // KEYS walks the whole keyspace of this database in one blocking command, and the pattern
        // is a glob such as "user:*".
        return redisTemplate.keys(pattern);
    }

    /**
     * The values of keys.
     *
     * @param keys the keys
     * @return their values, null for a missing key
     */
    public List<String> mget(final Collection<String> keys) {
        // The result has one entry per key, in the same order as the keys.
        return redisTemplate.opsForValue().multiGet(keys);
    }

    /**
     * Removes keys.
     *
     * @param keys the keys
     */
    public void delete(final Collection<String> keys) {
        redisTemplate.delete(keys);
    }

    /**
     * Sends a message on a channel of this client's database.
     *
     * @param channel the channel
     * @param message the message
     */
    public void publish(final String channel, final String message) {
        // The channel is suffixed with the database number, so "orders" on database 2 becomes
        // "orders:2"; only subscribe() on the same database hears it.
        redisTemplate.convertAndSend(databaseChannel(channel), message);
    }

    /**
     * Listens on a channel of this client's database.
     *
     * @param channel  the channel
     * @param listener takes each message
     * @return the listening container, to be destroyed when done
     */
    public RedisMessageListenerContainer subscribe(final String channel, final Consumer<String> listener) {
        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        // The container shares the template's connection factory, and with it the same database.
        container.setConnectionFactory(redisTemplate.getConnectionFactory());
        // one message after the other, in the order they came
        container.setTaskExecutor(new SyncTaskExecutor());
        // The body bytes are decoded as UTF-8.
        container.addMessageListener((message, pattern) -> listener.accept(new String(message.getBody(), StandardCharsets.UTF_8)),
                new ChannelTopic(databaseChannel(channel)));
        // The container is not a Spring-managed bean, so its initialisation must be called by
        // hand, and before start().
        container.afterPropertiesSet();
        container.start();
        // The caller owns the container and must stop or destroy it, or it keeps listening.
        return container;
    }

    /**
     * The cast assumes a Lettuce connection factory; any other factory throws ClassCastException.
     */
    private String databaseChannel(final String channel) {
        // Redis pub/sub spans all databases: a channel per database keeps their data apart
        return channel + ":" + ((LettuceConnectionFactory) redisTemplate.getConnectionFactory()).getDatabase();
    }
}
