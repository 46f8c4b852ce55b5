package org.apache.shenyu.plugin.tokencache;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.apache.shenyu.BackendStandIn;
import org.apache.shenyu.bootstrap.ShenyuBootstrapApplication;
import org.apache.shenyu.common.dto.ConditionData;
import org.apache.shenyu.common.dto.PluginData;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;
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

    @Autowired
    private WebTestClient client;

    @Autowired
    private PluginDataSubscriber subscriber;

    @Autowired
    private ReactiveStringRedisTemplate redis;

    @BeforeEach
    void publish() {
        config("http");
        plugin("divide", null);
        route("tokenCache", "tc-login", "/auth/login", "{\"tokenSource\":\"LOGIN\"}", null);
        route("tokenCache", "tc-header", "/tc/header/**", "{\"tokenSource\":\"HEADER\"}", "{\"injectUserInfo\":true}");
        route("tokenCache", "tc-bearer", "/tc/bearer/**", "{\"tokenSource\":\"BEARER\"}", "{\"injectUserInfo\":true}");
        String upstream = "[{\"upstreamUrl\":\"" + BackendStandIn.url().replace("http://", "") + "\",\"protocol\":\"http://\"}]";
        route("divide", "tc-dv-login", "/auth/login", upstream, null);
        route("divide", "tc-dv", "/tc/**", upstream, null);
    }

    @Test
    void aLoginTokenLetsRequestsThroughWithTheUserInjected() {
        String token = client.post().uri("/auth/login").bodyValue("{\"loginName\":\"zhangsan\",\"password\":\"zs-pass\"}")
                .exchange().expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody()
                .replaceAll(".*\"token\":\"(\\w+)\".*", "$1");
        client.get().uri("/tc/header/a").header("token", token).exchange().expectStatus().isOk().expectBody()
                .jsonPath("$.headers['X-mLoginName']").isEqualTo("zhangsan")
                .jsonPath("$.headers['X-mUserId']").isEqualTo("10001")
                .jsonPath("$.headers['X-mRole']").isEqualTo("admin,user");
        client.post().uri("/auth/login").bodyValue("{\"loginName\":\"zhangsan\",\"password\":\"wrong\"}").exchange()
                .expectBody().jsonPath("$.respCode").isEqualTo("1001").jsonPath("$.token").doesNotExist();
        client.get().uri("/tc/header/a").exchange()
                .expectStatus().isUnauthorized().expectBody().jsonPath("$.respCode").isEqualTo("1101");
        client.get().uri("/tc/header/a").header("token", "unknown").exchange()
                .expectStatus().isUnauthorized().expectBody().jsonPath("$.respCode").isEqualTo("1101");
    }

    @Test
    void bearerTokensHoldFstSerializedLoginNamesAndUsersComeByHsf() {
        config("hsf");
        String token = UUID.randomUUID().toString();
        ByteBuffer value = ByteBuffer.wrap(FSTConfiguration.createDefaultConfiguration().asByteArray("lisi"));
        redis.execute(c -> c.stringCommands().set(ByteBuffer.wrap(token.getBytes(StandardCharsets.UTF_8)), value,
                Expiration.seconds(60), RedisStringCommands.SetOption.upsert())).blockLast();
        client.get().uri("/tc/bearer/a").header("Authorization", "Bearer " + token).exchange()
                .expectStatus().isOk().expectBody()
                .jsonPath("$.headers['X-mLoginName']").isEqualTo("lisi")
                .jsonPath("$.headers['X-mName']").isEqualTo("Li Si");
        client.get().uri("/tc/bearer/a").header("Authorization", "Bearer " + token + "x").exchange()
                .expectStatus().isUnauthorized();
        client.get().uri("/tc/bearer/a").header("Authorization", token).exchange()
                .expectStatus().isUnauthorized();
    }

    private void config(final String userQueryMode) {
        plugin("tokenCache", "{\"userQueryMode\":\"" + userQueryMode + "\",\"permissionApiUrl\":\"" + BackendStandIn.url()
                + "/auth/user\",\"hsfServiceInterface\":\"com.quanovio.authority.user.service.UserService\"}");
    }

    private void plugin(final String name, final String config) {
        PluginData plugin = new PluginData();
        plugin.setId(name);
        plugin.setName(name);
        plugin.setConfig(config);
        plugin.setEnabled(true);
        subscriber.onSubscribe(plugin);
    }

    private void route(final String pluginName, final String id, final String pattern, final String handle, final String ruleHandle) {
        ConditionData uri = new ConditionData();
        uri.setParamType("uri");
        uri.setOperator("match");
        uri.setParamValue(pattern);
        SelectorData selector = new SelectorData();
        selector.setId(id);
        selector.setPluginName(pluginName);
        selector.setEnabled(true);
        selector.setHandle(handle);
        selector.setConditionList(List.of(uri));
        subscriber.onSelectorSubscribe(selector);
        RuleData rule = new RuleData();
        rule.setId(id);
        rule.setSelectorId(id);
        rule.setPluginName(pluginName);
        rule.setEnabled(true);
        rule.setHandle(ruleHandle);
        subscriber.onRuleSubscribe(rule);
    }
}
