package org.apache.shenyu.web.filter;

import org.apache.shenyu.BackendStandIn;
import org.apache.shenyu.PluginRoutes;
import org.apache.shenyu.bootstrap.ShenyuBootstrapApplication;
import org.apache.shenyu.sync.data.api.PluginDataSubscriber;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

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
        registry.add("query.pn.url", () -> BackendStandIn.url() + "/dyc/sassnogateway/auth/getUserInfo");
    }

    @Test
    void onlyPagesInTheUsersMenuListPass() {
        PluginRoutes.publish(subscriber, "divide", null, "/pn/**", PluginRoutes.backend());
        call("tok-zhangsan", "P200").jsonPath("$.path").isEqualTo("/pn/page");
        call("tok-zhangsan", "P300").jsonPath("$.message").isEqualTo("pn is not pass");
        call("tok-nobody", "P200").jsonPath("$.message").isEqualTo("pn is not pass");
        call("tok-zhangsan", null).jsonPath("$.message").isEqualTo("pn is not pass");
        call(null, "P200").jsonPath("$.message").isEqualTo("pn is not pass");
    }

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
