/*
 * Runs the idempotent plugin in front of divide through the gateway. Each request's key is
 * computed from the bizType "order" and its parameters, and the result is stored in the MariaDB
 * table idempotent_retry. The first call with a key is forwarded and recorded; a repeat is
 * answered from the stored response without reaching the upstream. A call to an unreachable
 * upstream is recorded with status 0 and the error. When the upstream later comes up, the plugin's
 * retry sets status 1 and stores the response. Rows persist between runs, so keys include a random
 * RUN value.
 */
package org.apache.shenyu.plugin.idempotent;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import org.apache.shenyu.BackendStandIn;
import org.apache.shenyu.PluginRoutes;
import org.apache.shenyu.bootstrap.ShenyuBootstrapApplication;
import org.apache.shenyu.plugin.idempotent.utils.IdempotentKeyUtil;
import org.apache.shenyu.sync.data.api.PluginDataSubscriber;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * The idempotent plugin through the running gateway, in front of divide, recording in MariaDB.
 */
@SpringBootTest(classes = ShenyuBootstrapApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class IdempotentPluginTest {

    /**
     * Random per run, so keys built from it never hit rows left by an earlier run.
     */
    private static final String RUN = UUID.randomUUID().toString();

    /**
     * Chosen once and shared by both tests; the retry test later starts a backend on this port, so
     * it must be the same port that the /idem/down route points at.
     */
    private static int deadPort;

    @Autowired
    private WebTestClient client;

    @Autowired
    private PluginDataSubscriber subscriber;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeEach
    void publish() throws Exception {
        // Raised to 30 seconds because the 502 case and the replays can be slower than the default
        // client timeout.
        client = client.mutate().responseTimeout(Duration.ofSeconds(30)).build();
        // Zero means not chosen yet. Binding port 0 and closing the socket leaves a port with no
        // listener.
        if (deadPort == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                deadPort = socket.getLocalPort();
            }
        }
        // The rule handle's bizType "order" is the first input of every key the tests compute with
        // IdempotentKeyUtil.
        PluginRoutes.publish(subscriber, "idempotent", null, "/idem/**", null, "{\"bizType\":\"order\"}");
        PluginRoutes.publish(subscriber, "divide", null, "/idem/ok/**", PluginRoutes.backend());
        PluginRoutes.publish(subscriber, "divide", null, "/idem/down/**", PluginRoutes.upstream("127.0.0.1:" + deadPort));
    }

    @Test
    void repeatedCallsAreAnsweredFromTheRecord() {
        forwardedOnceThenReplayed(HttpMethod.POST, "/idem/ok/order", "{\"order\":\"" + RUN + "\"}");
        // For a GET the key comes from the query parameters as JSON, so item=RUN gives the same
        // key as {"item":RUN}.
        forwardedOnceThenReplayed(HttpMethod.GET, "/idem/ok/query?item=" + RUN, "{\"item\":\"" + RUN + "\"}");
        // The empty body's key has no RUN in it, so an earlier run's row would make the first call
        // a replay; deleting it first keeps that call forwarded.
        jdbcTemplate.update("DELETE FROM idempotent_retry WHERE idempotent_key = ?", IdempotentKeyUtil.calculateIdempotentKey("order", ""));
        forwardedOnceThenReplayed(HttpMethod.POST, "/idem/ok/empty", "");
        // PUT is not handled and is answered code "400" with "illegal request".
        client.put().uri("/idem/ok/order").bodyValue("{}").exchange()
                .expectBody().jsonPath("$.code").isEqualTo("400").jsonPath("$.message").isEqualTo("illegal request");
    }

    @Test
    void anUnreachableUpstreamIsRecordedAsFailedAndRetried() throws Exception {
        String body = "{\"pay\":\"" + RUN + "\"}";
        // Nothing listens on deadPort yet, so divide answers 502.
        client.post().uri("/idem/down/pay").bodyValue(body).header("Content-Type", "application/json").exchange()
                .expectStatus().isEqualTo(502);
        String key = IdempotentKeyUtil.calculateIdempotentKey("order", body);
        Map<String, Object> failed = record(key, 10);
        // Status 0 marks a failed record, and the reason names the unreachable address.
        assertThat(failed.get("status")).isEqualTo(0);
        assertThat((String) failed.get("fail_reason")).contains("127.0.0.1:" + deadPort);
        Process upstream = new ProcessBuilder("python3", "stubs/backend/backend.py", "--port", String.valueOf(deadPort)).start();
        try {
            // Waits for the plugin's retry to succeed, shown by status 1 and a stored body echoing
            // RUN.
            await().atMost(Duration.ofSeconds(30)).until(() -> Integer.valueOf(1).equals(record(key, 1).get("status")));
            assertThat((String) record(key, 1).get("response_body")).contains(RUN);
        } finally {
            // The process is destroyed even when the wait fails, so it does not keep the port.
            upstream.destroy();
        }
    }

    private void forwardedOnceThenReplayed(final HttpMethod method, final String uri, final String param) {
        Map<?, ?> first = call(method, uri, param);
        String key = IdempotentKeyUtil.calculateIdempotentKey("order", param);
        assertThat(record(key, 10)).containsEntry("status", 1).containsEntry("request_times", 1);
        Map<?, ?> replayed = (Map<?, ?>) call(method, uri, param).get("data");
        assertThat(replayed.get("calls")).isEqualTo(first.get("calls"));
        String path = uri.replaceAll("\\?.*", "");
        Map<?, ?> direct = WebTestClient.bindToServer().baseUrl(BackendStandIn.url()).build().get().uri(path).exchange()
                .expectBody(Map.class).returnResult().getResponseBody();
        assertThat(direct.get("calls")).isEqualTo((Integer) first.get("calls") + 1);
    }

    /**
     * Only POST sends a body; other methods carry their parameters in the URI. Every call sends a
     * JSON content type and expects a 200.
     */
    private Map<?, ?> call(final HttpMethod method, final String uri, final String param) {
        WebTestClient.RequestBodySpec spec = client.method(method).uri(uri).header("Content-Type", "application/json");
        return (method == HttpMethod.POST ? spec.bodyValue(param) : spec).exchange()
                .expectStatus().isOk().expectBody(Map.class).returnResult().getResponseBody();
    }

    /**
     * The record is written asynchronously, so this waits up to the given seconds for the row
     * before reading it. queryForMap then expects exactly one row for the key.
     */
    private Map<String, Object> record(final String key, final int seconds) {
        String sql = "SELECT * FROM idempotent_retry WHERE idempotent_key = ?";
        await().atMost(Duration.ofSeconds(seconds)).until(() -> !jdbcTemplate.queryForList(sql, key).isEmpty());
        return jdbcTemplate.queryForMap(sql, key);
    }

}
