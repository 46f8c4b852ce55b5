package org.apache.shenyu.plugin.xsgauth;

import java.net.ServerSocket;
import java.time.Duration;

import org.apache.shenyu.BackendStandIn;
import org.apache.shenyu.PluginRoutes;
import org.apache.shenyu.bootstrap.ShenyuBootstrapApplication;
import org.apache.shenyu.sync.data.api.PluginDataSubscriber;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.reactive.server.WebTestClient;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * x-sg-auth through the running gateway: users looked up over HSF at the backend stand-in,
 * requests forwarded by divide to its echo.
 */
@SpringBootTest(classes = ShenyuBootstrapApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class XsgAuthPluginTest {

    @Autowired
    private WebTestClient client;

    @Autowired
    private PluginDataSubscriber subscriber;

    @BeforeEach
    void publish() {
        PluginRoutes.publish(subscriber, "divide", null, "/xa/**", PluginRoutes.backend());
        auth(true);
    }

    @Test
    void knownUserReachesTheUpstreamWithItsHeaders() {
        // A known login name gains its user fields as X-m headers. The X-mSndBizId value that
        // call() sends from the client is expected to be gone.
        call("zhangsan").jsonPath("$.path").isEqualTo("/xa/a")
                .jsonPath("$.headers['X-mUserId']").isEqualTo("10001")
                .jsonPath("$.headers['X-mShopId']").isEqualTo("S01")
                .jsonPath("$.headers['X-mRole']").isEqualTo("admin,user")
                .jsonPath("$.headers['X-mVisiCost']").isEqualTo("1")
                .jsonPath("$.headers['X-mSndBizId']").doesNotExist();
    }

    @Test
    void unknownUserIsRefusedOnlyWithFailOnError() {
        // With failOnError on, an unknown user gets respCode 9999 and the expected respDesc in a
        // 200 body instead of being forwarded.
        call("nobody").jsonPath("$.respCode").isEqualTo("9999").jsonPath("$.respDesc").isEqualTo("用户不存在");
        // Once failOnError is off, the same request is forwarded to the backend, only without user
        // headers.
        auth(false);
        call("nobody").jsonPath("$.path").isEqualTo("/xa/a").jsonPath("$.headers['X-mUserId']").doesNotExist();
    }

    @Test
    void unreachableBackendIsRetriedThenAnswered() throws Exception {
        String url = BackendStandIn.url();
        // Binding port 0 and closing the socket at once gives a local port with nothing listening,
        // so the lookup cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("hsf.stub.url", "http://127.0.0.1:" + socket.getLocalPort());
        }
        long start = System.currentTimeMillis();
        try {
            // The response timeout is raised to 20 s because the retries keep this call open
            // longer than the client's default allows.
            client.mutate().responseTimeout(Duration.ofSeconds(20)).build().get().uri("/xa/a")
                    .header("x-sg-login-name", "zhangsan").exchange().expectBody()
                    .jsonPath("$.respCode").isEqualTo("9999")
                    .jsonPath("$.respDesc").value(desc -> assertTrue(((String) desc).startsWith("查询用户信息异常")));
        } finally {
            // Restored in finally so that a failed assertion does not leave later tests aimed at
            // the closed port.
            System.setProperty("hsf.stub.url", url);
        }
        // Two retries of 2000 ms each give the 4000 ms lower bound.
        assertTrue(System.currentTimeMillis() - start >= 4000, "two retries of 2 s each");
    }

    private void auth(final boolean failOnError) {
        PluginRoutes.publish(subscriber, "xSgAuth", "{\"hsfServiceInterface\":\"com.quanovio.authority.user.service.UserService\","
                + "\"failOnError\":" + failOnError + "}", "/xa/**", null);
    }

    /**
     * Every call sends a client-set X-mSndBizId and expects 200, so refusals and forwards alike
     * are told apart only by the body.
     */
    private WebTestClient.BodyContentSpec call(final String loginName) {
        return client.get().uri("/xa/a").header("x-sg-login-name", loginName).header("X-mSndBizId", "forged").exchange().expectStatus().isOk().expectBody();
    }
}
