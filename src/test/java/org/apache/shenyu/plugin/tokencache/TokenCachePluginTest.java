/*
 * Exercises the tokenCache plugin end to end. Before each test, tokenCache routes for login,
 * header and bearer tokens and divide routes to BackendStandIn are published. Tokens are either
 * taken from the login response or written straight into Redis, and the assertions read the
 * backend's echoed headers to see which user fields were injected. The shared config field holds
 * the plugin configuration, including whether user details are queried by http or hsf. config()
 * rebuilds it and must run before any route that reads it is published.
 */
package org.apache.shenyu.plugin.tokencache;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import org.apache.shenyu.BackendStandIn;
import org.apache.shenyu.PluginRoutes;
import org.apache.shenyu.bootstrap.ShenyuBootstrapApplication;
import org.apache.shenyu.sync.data.api.PluginDataSubscriber;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.nustaq.serialization.FSTConfiguration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.connection.RedisStringCommands;
import org.springframework.data.redis.core.ReactiveStringRedisTemplate;
import org.springframework.data.redis.core.types.Expiration;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * The token-cache plugin through the running gateway, in front of divide to the backend stand-in, with tokens in Redis.
 */
@SpringBootTest(classes = ShenyuBootstrapApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TokenCachePluginTest {

    /**
     * This rule handle is used on the header and bearer routes but not on the login route. Those
     * routes are the ones whose echoed X-m user headers the tests check.
     */
    private static final String INJECT = "{\"injectUserInfo\":true}";

    @Autowired
    private WebTestClient client;

    @Autowired
    private PluginDataSubscriber subscriber;

    @Autowired
    private ReactiveStringRedisTemplate redis;

    /**
     * Plugin config JSON set by config(). publish() reads it only after calling config(), so the
     * order of calls there matters.
     */
    private String config;

    @BeforeEach
    void publish() {
        // This call must come first: it fills config, which the two tokenCache publications below
        // pass on, and it also publishes the bearer route.
        config("http");
        PluginRoutes.publish(subscriber, "tokenCache", config, "/auth/login", "{\"tokenSource\":\"LOGIN\"}");
        PluginRoutes.publish(subscriber, "tokenCache", config, "/tc/header/**", "{\"tokenSource\":\"HEADER\"}", INJECT);
        // The divide routes forward the login and /tc paths to the backend, whose echo of the path
        // and headers the assertions read.
        PluginRoutes.publish(subscriber, "divide", null, "/auth/login", PluginRoutes.backend());
        PluginRoutes.publish(subscriber, "divide", null, "/tc/**", PluginRoutes.backend());
    }

    @Test
    void aLoginTokenLetsRequestsThroughWithTheUserInjected() {
        // The token is cut out of the login response body with a regex on its "token" field; \w+
        // matches only letters, digits and underscores.
        String token = client.post().uri("/auth/login").bodyValue("{\"loginName\":\"zhangsan\",\"password\":\"zs-pass\"}")
                .exchange().expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody()
                .replaceAll(".*\"token\":\"(\\w+)\".*", "$1");
        client.get().uri("/tc/header/a").header("token", token).exchange().expectStatus().isOk().expectBody()
                .jsonPath("$.headers['X-mLoginName']").isEqualTo("zhangsan")
                .jsonPath("$.headers['X-mUserId']").isEqualTo("10001")
                .jsonPath("$.headers['X-mRole']").isEqualTo("admin,user");
        // A wrong password yields respCode 1001 and no token field in the body.
        client.post().uri("/auth/login").bodyValue("{\"loginName\":\"zhangsan\",\"password\":\"wrong\"}").exchange()
                .expectBody().jsonPath("$.respCode").isEqualTo("1001").jsonPath("$.token").doesNotExist();
        // A missing token and an unknown one are both refused with 401 and respCode 1101.
        client.get().uri("/tc/header/a").exchange()
                .expectStatus().isUnauthorized().expectBody().jsonPath("$.respCode").isEqualTo("1101");
        client.get().uri("/tc/header/a").header("token", "unknown").exchange()
                .expectStatus().isUnauthorized().expectBody().jsonPath("$.respCode").isEqualTo("1101");
        // A key made of the token plus _loginInfo that holds a bare login name is enough for the
        // token ghost to be accepted. The X-mUserId value sent by the client is expected not to
        // reach the backend.
        redis.opsForValue().set("ghost_loginInfo", "ghost", Duration.ofSeconds(60)).block();
        client.get().uri("/tc/header/a").header("token", "ghost").header("X-mUserId", "forged").exchange().expectBody()
                .jsonPath("$.headers['X-mLoginName']").isEqualTo("ghost").jsonPath("$.headers['X-mUserId']").doesNotExist();
    }

    @Test
    void bearerTokensHoldFstSerializedLoginNamesAndUsersComeByHsf() {
        // Switches the shared config to hsf and republishes the bearer route with it, so this
        // test's user lookup runs in hsf mode.
        config("hsf");
        String token = UUID.randomUUID().toString();
        // The value is the FST-serialized login name. It is set under the raw token bytes with a
        // 60 s expiry through the low-level string commands, so the bytes are stored unchanged
        // rather than as a UTF-8 string.
        ByteBuffer value = ByteBuffer.wrap(FSTConfiguration.createDefaultConfiguration().asByteArray("lisi"));
        redis.execute(c -> c.stringCommands().set(ByteBuffer.wrap(token.getBytes(StandardCharsets.UTF_8)), value,
                Expiration.seconds(60), RedisStringCommands.SetOption.upsert())).blockLast();
        client.get().uri("/tc/bearer/a").header("Authorization", "Bearer " + token).exchange()
                .expectStatus().isOk().expectBody()
                .jsonPath("$.headers['X-mLoginName']").isEqualTo("lisi")
                .jsonPath("$.headers['X-mName']").isEqualTo("Li Si");
        // A token with one extra character and a token without the Bearer prefix are both refused.
        client.get().uri("/tc/bearer/a").header("Authorization", "Bearer " + token + "x").exchange()
                .expectStatus().isUnauthorized();
        client.get().uri("/tc/bearer/a").header("Authorization", token).exchange()
                .expectStatus().isUnauthorized();
    }

    /**
     * Builds the plugin config for the given userQueryMode, with the permission URL on
     * BackendStandIn, and publishes the bearer route under it. It is called from publish() and
     * again by the hsf test.
     */
    private void config(final String userQueryMode) {
        config = "{\"userQueryMode\":\"" + userQueryMode + "\",\"permissionApiUrl\":\"" + BackendStandIn.url()
                + "/auth/user\",\"hsfServiceInterface\":\"com.quanovio.authority.user.service.UserService\"}";
        PluginRoutes.publish(subscriber, "tokenCache", config, "/tc/bearer/**", "{\"tokenSource\":\"BEARER\"}", INJECT);
    }
}
