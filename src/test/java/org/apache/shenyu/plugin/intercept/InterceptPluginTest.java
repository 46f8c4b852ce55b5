/*
 * Runs the intercept plugin in front of divide through the gateway, with locks held in Redis. A
 * POST with the same auth-token and body within intervalTime seconds is answered code "429" inside
 * a 200. Changing the token or the body makes it a new request. After the interval the same POST
 * is forwarded again. PUT is answered with "illegal request".
 */
package org.apache.shenyu.plugin.intercept;

import java.util.UUID;

import org.apache.shenyu.PluginRoutes;
import org.apache.shenyu.bootstrap.ShenyuBootstrapApplication;
import org.apache.shenyu.sync.data.api.PluginDataSubscriber;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * The intercept plugin through the running gateway, in front of divide to the backend stand-in's echo, locking in Redis.
 */
@SpringBootTest(classes = ShenyuBootstrapApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class InterceptPluginTest {

    @Autowired
    private WebTestClient client;

    @Autowired
    private PluginDataSubscriber subscriber;

    @Test
    void theSamePostWithinIntervalTimeIsARepeat() throws InterruptedException {
        // intervalTime is 1, and the 1500 ms sleep below outlasts it.
        PluginRoutes.publish(subscriber, "intercept", null, "/ic/**", null, "{\"intervalTime\":1}");
        PluginRoutes.publish(subscriber, "divide", null, "/ic/**", PluginRoutes.backend());
        // A fresh token per run keeps Redis locks from earlier runs out of the way.
        String token = UUID.randomUUID().toString();
        post(token, "{\"order\":1}").jsonPath("$.body").isEqualTo("{\"order\":1}");
        // Same token and body within the interval, so the request is not forwarded and the answer
        // carries code 429.
        post(token, "{\"order\":1}").jsonPath("$.code").isEqualTo("429");
        post(token, "{\"order\":2}").jsonPath("$.body").isEqualTo("{\"order\":2}");
        post(token + "x", "{\"order\":1}").jsonPath("$.body").isEqualTo("{\"order\":1}");
        // An empty body has not been sent with this token yet, so it is forwarded too.
        post(token, "").jsonPath("$.body").isEqualTo("");
        client.put().uri("/ic/order").header("auth-token", token).bodyValue("{}").exchange()
                .expectBody().jsonPath("$.message").isEqualTo("illegal request");
        // Waits past the one-second interval so the first token and body pair is free again.
        Thread.sleep(1500);
        post(token, "{\"order\":1}").jsonPath("$.body").isEqualTo("{\"order\":1}");
    }

    /**
     * Expects HTTP 200 even for a repeat, since the 429 is carried in the body's code field.
     */
    private WebTestClient.BodyContentSpec post(final String token, final String body) {
        return client.post().uri("/ic/order").header("auth-token", token).header("Content-Type", "application/json")
                .bodyValue(body).exchange().expectStatus().isOk().expectBody();
    }
}
