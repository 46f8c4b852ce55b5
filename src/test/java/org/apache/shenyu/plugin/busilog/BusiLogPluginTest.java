package org.apache.shenyu.plugin.busilog;

import static org.apache.shenyu.PluginRoutes.backend;
import static org.apache.shenyu.PluginRoutes.publish;
import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.apache.shenyu.BackendStandIn;
import org.apache.shenyu.bootstrap.ShenyuBootstrapApplication;
import org.apache.shenyu.common.utils.GsonUtils;
import org.apache.shenyu.sync.data.api.PluginDataSubscriber;
import org.awaitility.Awaitility;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * busi-log through the running gateway: the logs reach the backend stand-in over HTTP and HSF.
 */
@SpringBootTest(classes = ShenyuBootstrapApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class BusiLogPluginTest {

    @Autowired
    private WebTestClient client;

    @Autowired
    private PluginDataSubscriber subscriber;

    @Test
    void postsTheLogsWithTheUpstreamsAnswer() {
        String url = BackendStandIn.url();
        // Divide has to be published as well, or busiLog would have no upstream answer to log.
        publish(subscriber, "divide", null, "/bl/**", backend());
        // With servicePrefix /bl/call/, the request /bl/call/order is expected to be logged with
        // busiCode "order".
        publish(subscriber, "busiLog", "{\"logServiceType\":\"HTTP\",\"httpCallLogUrl\":\"" + url + "/log/callLog\"}",
                "/bl/call/**", "{\"logType\":\"CALL_LOG\",\"servicePrefix\":\"/bl/call/\"}", null);
        client.post().uri("/bl/call/order").bodyValue("{\"orderId\":7}").exchange().expectStatus().isOk();
        Map<String, Object> call = received("callLog", "busiCode", "order");
        // A 200 from the upstream is logged as respStatus "0000", and the request body is kept as
        // the input params.
        assertThat(call).containsEntry("via", "http").containsEntry("inputParams", "{\"orderId\":7}").containsEntry("respStatus", "0000");
        // The output params are the echo's answer, which contains the forwarded path.
        assertThat(call.get("outputParams").toString()).contains("\"path\": \"/bl/call/order\"");
        publish(subscriber, "divide", null, "/oss/**", backend());
        publish(subscriber, "busiLog", "{\"logServiceType\":\"HTTP\",\"httpCallLogUrl\":\"" + url + "/log/callLog\"}",
                "/oss/**", "{\"logType\":\"CALL_LOG\",\"servicePrefix\":\"/oss/\"}", null);
        client.get().uri("/oss/missing.css").exchange().expectStatus().isNotFound();
        assertThat(received("callLog", "busiCode", "missing.css")).containsEntry("respStatus", "404").containsEntry("respStatusDesc", "失败");

        // The last argument's buttonId and operat reach the logs as the button log's buttonCode
        // and the busi log's operat.
        publish(subscriber, "busiLog", "{\"logServiceType\":\"HSF\",\"hsfBusiLogServiceInterface\":\"com.quanovio.log.BusiLogService\","
                        + "\"hsfButtonLogServiceInterface\":\"com.quanovio.log.ButtonLogService\"}",
                "/bl/busi/**", "{\"logType\":\"BUSI_LOG\",\"servicePrefix\":\"/bl/busi/\"}", "{\"buttonId\":\"btnSave\",\"operat\":\"add\"}");
        // X-mUserId becomes the log's operater, which the assertions expect as the Long 10001, and
        // activeName becomes moduleName.
        client.post().uri("/bl/busi/save").header("X-mUserId", "10001").header("activeName", "orderMenu")
                .bodyValue("{\"orderId\":8}").exchange().expectStatus().isOk();
        Map<String, Object> busi = received("busiLog", "service", "save");
        assertThat(busi).containsEntry("via", "hsf").containsEntry("operat", "add").containsEntry("operater", 10001L)
                .containsEntry("moduleName", "orderMenu").containsEntry("reqData", "{\"orderId\":8}");
        assertThat(busi.get("rspData").toString()).contains("\"path\": \"/bl/busi/save\"");
        assertThat(received("buttonLog", "buttonCode", "btnSave")).containsEntry("via", "hsf").containsEntry("operater", 10001L);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> received(final String kind, final String key, final String value) {
        WebTestClient backend = WebTestClient.bindToServer().baseUrl(BackendStandIn.url()).build();
        return Awaitility.await().atMost(Duration.ofSeconds(10)).until(() -> {
            String json = backend.get().uri("/log/received").exchange().expectBody(String.class).returnResult().getResponseBody();
            return ((List<Map<String, Object>>) GsonUtils.getInstance().toObjectMap(json).get(kind)).stream()
                    .filter(log -> value.equals(log.get(key))).findFirst().orElse(null);
        }, log -> log != null);
    }
}
