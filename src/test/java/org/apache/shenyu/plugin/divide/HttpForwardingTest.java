package org.apache.shenyu.plugin.divide;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.apache.shenyu.BackendStandIn;
import org.apache.shenyu.bootstrap.ShenyuBootstrapApplication;
import org.apache.shenyu.common.dto.ConditionData;
import org.apache.shenyu.common.dto.PluginData;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;
import org.apache.shenyu.sync.data.api.PluginDataSubscriber;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.test.web.reactive.server.WebTestClient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Divide forwarding to the backend stand-in's echo upstream, and the loggingTrace headers it carries.
 */
@SpringBootTest(classes = ShenyuBootstrapApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "shenyu.plugins.divide.timeout-millis=1000")
class HttpForwardingTest {

    private static final ServerSocket SILENT = silent();

    @Autowired
    private WebTestClient client;

    @Autowired
    private PluginDataSubscriber subscriber;

    @BeforeEach
    void publish() throws IOException {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        plugin("divide");
        route("divide", "s200", "/echo/**", BackendStandIn.url().substring("http://".length()));
        route("divide", "s201", "/dead/**", "127.0.0.1:" + closedPort);
        route("divide", "s202", "/silent/**", "127.0.0.1:" + SILENT.getLocalPort());
        plugin("loggingTrace");
        route("loggingTrace", "s0", "/echo/traced/**", null);
    }

    @Test
    void forwardsToTheUpstreamAndAnswersErrorsWhenItFails() {
        Map<String, Object> get = echo(client.get().uri("/echo/a?x=1"));
        assertEquals("GET", get.get("method"));
        assertEquals("/echo/a", get.get("path"));
        assertEquals("x=1", get.get("query"));
        assertNull(headers(get).get("tlogTraceId"));
        Map<String, Object> post = echo(client.post().uri("/echo/b").header("Content-Type", "application/json").bodyValue("{\"k\":\"v\"}"));
        assertEquals("POST", post.get("method"));
        assertEquals("{\"k\":\"v\"}", post.get("body"));
        client.get().uri("/dead/a").exchange().expectStatus().isEqualTo(502);
        client.get().uri("/silent/a").exchange().expectStatus().isEqualTo(504);
    }

    @Test
    void loggingTraceSendsTheTraceHeadersUpstream() {
        Map<String, String> made = headers(echo(client.get().uri("/echo/traced/a")));
        assertNotNull(made.get("tlogTraceId"));
        assertFalse(made.get("tlogTraceId").isBlank());
        assertEquals("0", made.get("tlogSpanId"));
        assertEquals("127.0.0.1", made.get("preIp"));
        Map<String, String> kept = headers(echo(client.get().uri("/echo/traced/a").header("tlogTraceId", "t-42")));
        assertEquals("t-42", kept.get("tlogTraceId"));
    }

    private Map<String, Object> echo(final WebTestClient.RequestHeadersSpec<?> request) {
        return request.exchange().expectStatus().isOk()
                .expectBody(new ParameterizedTypeReference<Map<String, Object>>() { }).returnResult().getResponseBody();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> headers(final Map<String, Object> echo) {
        return (Map<String, String>) echo.get("headers");
    }

    private void plugin(final String name) {
        PluginData plugin = new PluginData();
        plugin.setName(name);
        plugin.setEnabled(true);
        subscriber.onSubscribe(plugin);
    }

    private void route(final String pluginName, final String selectorId, final String path, final String upstream) {
        ConditionData uri = new ConditionData();
        uri.setParamType("uri");
        uri.setOperator("match");
        uri.setParamValue(path);
        SelectorData selector = new SelectorData();
        selector.setId(selectorId);
        selector.setPluginName(pluginName);
        selector.setEnabled(true);
        selector.setConditionList(List.of(uri));
        if (upstream != null) {
            selector.setHandle("[{\"upstreamUrl\":\"" + upstream + "\",\"protocol\":\"http://\"}]");
        }
        subscriber.onSelectorSubscribe(selector);
        RuleData rule = new RuleData();
        rule.setId("r" + selectorId);
        rule.setSelectorId(selectorId);
        rule.setPluginName(pluginName);
        rule.setEnabled(true);
        subscriber.onRuleSubscribe(rule);
    }

    private static ServerSocket silent() {
        try {
            return new ServerSocket(0, 1);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
