/*
 * Drives the gateway's Redis sync end to end: a RedisDataChangedListener built in the test writes
 * plugin, selector, rule and app-auth records for xSgSign into Redis in a static BeforeAll hook,
 * and the test then sees the gateway enforce them over HTTP. The listener is shared between that
 * hook and the test, so the later UPDATE and DELETE events go through the same Redis client. Each
 * state is checked through the response code of a signed request to /synced/a, polled with
 * Awaitility after each change because the change reaches the gateway asynchronously.
 */
package org.apache.shenyu.plugin.sync.data.redis;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.shenyu.admin.listener.redis.RedisDataChangedListener;
import org.apache.shenyu.bootstrap.ShenyuBootstrapApplication;
import org.apache.shenyu.common.dto.AppAuthData;
import org.apache.shenyu.common.dto.PluginData;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;
import org.apache.shenyu.common.enums.DataEventTypeEnum;
import org.apache.shenyu.common.utils.GsonUtils;
import org.apache.shenyu.springboot.starter.redis.cache.ShenyuCacheClient;
import org.awaitility.Awaitility;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * Data handed to the admin's RedisDataChangedListener reaches the gateway through Redis: loaded at start,
 * changed while it runs. Its own context (the property), so that the data is in Redis before it starts.
 */
@SpringBootTest(classes = ShenyuBootstrapApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.data.redis.database=0")
class RedisSyncDataServiceTest {

    /**
     * Static so that the static BeforeAll hook can create it and the test method can send later
     * events through the same listener.
     */
    private static RedisDataChangedListener<?> listener;

    @Autowired
    private WebTestClient client;

    @BeforeAll
    static void publishBeforeTheGatewayStarts() {
        // A LettuceConnectionFactory built without arguments connects to localhost:6379, database
        // 0, which the property in the annotation matches for the gateway. afterPropertiesSet must
        // run before the template can open any connection.
        LettuceConnectionFactory factory = new LettuceConnectionFactory();
        factory.afterPropertiesSet();
        listener = new RedisDataChangedListener<>(new ShenyuCacheClient(new StringRedisTemplate(factory)), Executors.newFixedThreadPool(2));
        listener.onPluginChanged(List.of(data("{'id':'10','name':'xSgSign','enabled':true}", PluginData.class)), DataEventTypeEnum.CREATE);
        listener.onSelectorChanged(List.of(data("{'id':'s-synced','pluginName':'xSgSign','enabled':true,"
                + "'conditionList':[{'paramType':'uri','operator':'match','paramValue':'/synced/**'}]}", SelectorData.class)), DataEventTypeEnum.CREATE);
        listener.onRuleChanged(List.of(rule()), DataEventTypeEnum.CREATE);
        // The enabled app synced1 with the secret "secret" is the one that status() signs for.
        listener.onAppAuthChanged(List.of(auth(true)), DataEventTypeEnum.CREATE);
    }

    @Test
    void loadsAtStartAndAppliesChangesWhileRunning() {
        // At start the right secret passes with 200 and a wrong one is refused with 401.
        status("secret", 200);
        status("wrong", 401);
        // Disabling the app by an UPDATE makes even the right signature fail once the change has
        // arrived.
        listener.onAppAuthChanged(List.of(auth(false)), DataEventTypeEnum.UPDATE);
        Awaitility.await().atMost(Duration.ofSeconds(5)).untilAsserted(() -> status("secret", 401));
        // Once the rule is deleted, the test expects even a wrong signature to pass with 200.
        listener.onRuleChanged(List.of(rule()), DataEventTypeEnum.DELETE);
        Awaitility.await().atMost(Duration.ofSeconds(5)).untilAsserted(() -> status("wrong", 200));
    }

    private void status(final String secret, final int status) {
        // The signature is the Base64 of the raw MD5 of message id, secret and timestamp
        // concatenated, for example the MD5 of "synced1secret1700". The message id header carries
        // the app key.
        String sign = Base64.getEncoder().encodeToString(DigestUtils.md5(("synced1" + secret + "1700").getBytes(StandardCharsets.UTF_8)));
        client.get().uri("/synced/a").headers(h -> {
            h.add("x-sg-message-id", "synced1");
            h.add("x-sg-timestamp", "1700");
            h.add("x-sg-sign", sign);
        }).exchange().expectStatus().isEqualTo(status);
    }

    /**
     * Returns the same rule for both the CREATE and the DELETE event, so both events name the id
     * r-synced.
     */
    private static RuleData rule() {
        return data("{'id':'r-synced','selectorId':'s-synced','pluginName':'xSgSign','enabled':true}", RuleData.class);
    }

    private static AppAuthData auth(final boolean enabled) {
        return data("{'appKey':'synced1','appSecret':'secret','enabled':" + enabled + "}", AppAuthData.class);
    }

    /**
     * Lets the JSON be written with single quotes by turning each one into a double quote before
     * Gson parses it. A single quote inside a value would be turned too.
     */
    private static <T> T data(final String json, final Class<T> type) {
        return GsonUtils.getInstance().fromJson(json.replace('\'', '"'), type);
    }
}
