/*
 * Tests PageNumFilter, which with pn.check.enable=true lets a request through only when its pn
 * header names a page in the caller's menu list. The first test goes through the running gateway,
 * whose menu query URL a dynamic property points at BackendStandIn. There a refusal comes back as
 * a 200 body with the message "pn is not pass". The second test builds the filter directly against
 * a local HTTP server that holds its reply on a latch. It shows that filter() returns before the
 * menu query completes, and that a reply without data is refused.
 */
package org.apache.shenyu.web.filter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.apache.shenyu.BackendStandIn;
import org.apache.shenyu.PluginRoutes;
import org.apache.shenyu.bootstrap.ShenyuBootstrapApplication;
import org.apache.shenyu.sync.data.api.PluginDataSubscriber;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.reactive.server.WebTestClient;
import reactor.core.publisher.Mono;
import reactor.test.StepVerifier;

/**
 * The page-number filter, turned on, in front of divide to the backend stand-in's echo; the menu list comes from the stand-in.
 */
@SpringBootTest(classes = ShenyuBootstrapApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "pn.check.enable=true")
class PageNumFilterTest {

    @Autowired
    private WebTestClient client;

    @Autowired
    private PluginDataSubscriber subscriber;

    @DynamicPropertySource
    static void pnUrl(final DynamicPropertyRegistry registry) {
        // The supplier is read when the context is built, so the URL takes BackendStandIn's
        // address at that time.
        registry.add("query.pn.url", () -> BackendStandIn.url() + "/dyc/sassnogateway/auth/getUserInfo");
    }

    @Test
    void onlyPagesInTheUsersMenuListPass() {
        PluginRoutes.publish(subscriber, "divide", null, "/pn/**", PluginRoutes.backend());
        // A known token with a page in its list reaches the backend, which echoes the path.
        call("tok-zhangsan", "P200").jsonPath("$.path").isEqualTo("/pn/page");
        // The next four calls are refused: a page outside the list, an unknown token, a missing pn
        // header and a missing token.
        call("tok-zhangsan", "P300").jsonPath("$.message").isEqualTo("pn is not pass");
        call("tok-nobody", "P200").jsonPath("$.message").isEqualTo("pn is not pass");
        call("tok-zhangsan", null).jsonPath("$.message").isEqualTo("pn is not pass");
        call(null, "P200").jsonPath("$.message").isEqualTo("pn is not pass");
    }

    @Test
    void theMenuQueryDoesNotHoldTheCallersThreadAndAnAnswerWithoutDataIsRefused() throws Exception {
        // Holds the server's reply until countDown, so the menu query is still pending while
        // filter() is called.
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer menus = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        menus.createContext("/", http -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The reply has respCode and respDesc but no data field, and the test expects the
            // filter to refuse it.
            byte[] expired = "{\"respCode\":\"1101\",\"respDesc\":\"token expired\"}".getBytes(StandardCharsets.UTF_8);
            http.sendResponseHeaders(200, expired.length);
            http.getResponseBody().write(expired);
            http.close();
        });
        menus.start();
        try {
            PageNumFilter filter = new PageNumFilter();
            // The url field is set by reflection because the filter is built with new, outside
            // Spring, so no property is injected into it.
            ReflectionTestUtils.setField(filter, "url", "http://127.0.0.1:" + menus.getAddress().getPort() + "/menus");
            MockServerWebExchange exchange = MockServerWebExchange.from(
                    MockServerHttpRequest.get("/pn/page").header("auth-token", "tok-expired").header("pn", "P200"));
            // filter() must return within 2 s while the server is still blocked, which shows the
            // menu query is not awaited on the calling thread. The rest of the chain is an empty
            // Mono.
            Mono<Void> filtered = assertTimeoutPreemptively(Duration.ofSeconds(2), () -> filter.filter(exchange, e -> Mono.empty()));
            // Only now may the server answer. The returned Mono is subscribed next and is expected
            // to complete without an error signal.
            answer.countDown();
            StepVerifier.create(filtered).verifyComplete();
            // The refusal is written to the response body rather than signalled as an error.
            assertThat(exchange.getResponse().getBodyAsString().block()).contains("pn is not pass");
        } finally {
            // Released again in finally so that, after a failed assertion, the server thread is
            // not left waiting before stop(0).
            answer.countDown();
            menus.stop(0);
        }
    }

    /**
     * A null token or pn leaves that header out. Every call expects 200, refusals included.
     */
    private WebTestClient.BodyContentSpec call(final String token, final String pn) {
        return client.get().uri("/pn/page").headers(h -> {
            if (token != null) {
                h.add("auth-token", token);
            }
            if (pn != null) {
                h.add("pn", pn);
            }
        }).exchange().expectStatus().isOk().expectBody();
    }
}
