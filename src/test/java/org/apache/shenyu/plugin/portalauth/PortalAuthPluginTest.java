package org.apache.shenyu.plugin.portalauth;

import static org.apache.shenyu.AesEcb.aes;
import static org.apache.shenyu.PluginRoutes.backend;
import static org.apache.shenyu.PluginRoutes.publish;
import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.apache.shenyu.bootstrap.ShenyuBootstrapApplication;
import org.apache.shenyu.common.utils.GsonUtils;
import org.apache.shenyu.sync.data.api.PluginDataSubscriber;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * portal-auth through the running gateway, menu access from the HSF stand-in.
 */
@SpringBootTest(classes = ShenyuBootstrapApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PortalAuthPluginTest {

    /**
     * Sixteen characters, the length of an AES-128 key.
     */
    private static final String KEY = "portal-key-16byt";

    @Autowired
    private WebTestClient client;

    @Autowired
    private PluginDataSubscriber subscriber;

    @Test
    void checksTheMenuAndForwardsTheDecryptedRequest() {
        // injectUserInfoToBody maps the X-mUserId header to a userId field in the forwarded body.
        publish(subscriber, "portalAuth", "{\"aesKey\":\"" + KEY + "\",\"menuHsfServiceInterface\":\"com.quanovio.authority.menu.MenuService\"}",
                "/pa/**", null, "{\"injectUserInfoToBody\":\"{\\\"X-mUserId\\\":\\\"userId\\\"}\"}");
        publish(subscriber, "divide", null, "/pa/**", backend());
        // The echo returns the body it received: the decrypted orderId, plus applyPageCode from
        // activeName and userId from the header.
        String body = post("10001", "orderMenu").expectStatus().isOk().expectBody(Map.class).returnResult().getResponseBody().get("body").toString();
        // Gson reads JSON numbers back as Long, so orderId is expected as 7L.
        assertThat(GsonUtils.getInstance().toObjectMap(body))
                .containsEntry("orderId", 7L).containsEntry("applyPageCode", "orderMenu").containsEntry("userId", "10001");
        post("10002", "cashierMenu").expectBody().jsonPath("$.code").isEqualTo("403");
        // A missing user header, a missing menu header and an unknown menu are all refused with
        // 403.
        post(null, "orderMenu").expectBody().jsonPath("$.code").isEqualTo("403");
        post("10002", null).expectBody().jsonPath("$.code").isEqualTo("403");
        post("10002", "hhhhh").expectBody().jsonPath("$.code").isEqualTo("403");
        // A user id that is not numeric is refused as well.
        post("user-1", "orderMenu").expectBody().jsonPath("$.code").isEqualTo("403");
    }

    /**
     * Adds each header only when it is given, so null covers the missing case; the portalReq body
     * is the same in every call.
     */
    private WebTestClient.ResponseSpec post(final String userId, final String menu) {
        return client.post().uri("/pa/order").contentType(MediaType.APPLICATION_JSON).headers(h -> {
            if (menu != null) {
                h.add("activeName", menu);
            }
            if (userId != null) {
                h.add("X-mUserId", userId);
            }
        }).bodyValue("{\"portalReq\":\"" + aes("{\"orderId\":7}", KEY) + "\"}").exchange();
    }
}
