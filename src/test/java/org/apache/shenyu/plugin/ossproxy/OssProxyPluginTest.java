package org.apache.shenyu.plugin.ossproxy;

import static org.apache.shenyu.PluginRoutes.publish;
import static org.assertj.core.api.Assertions.assertThat;

import org.apache.shenyu.BackendStandIn;
import org.apache.shenyu.bootstrap.ShenyuBootstrapApplication;
import org.apache.shenyu.sync.data.api.PluginDataSubscriber;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * oss-proxy through the running gateway, objects from the backend stand-in's object store.
 */
@SpringBootTest(classes = ShenyuBootstrapApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class OssProxyPluginTest {

    @Autowired
    private WebTestClient client;

    @Autowired
    private PluginDataSubscriber subscriber;

    @Test
    void servesFilesOfTheBasePathOnly() {
        // The route has no divide upstream; oss-proxy answers the request itself.
        publish(subscriber, "ossProxy", "{\"ossAccessUrl\":\"" + BackendStandIn.url() + "/oss\",\"pagesBasePath\":\"/pages\",\"stripPrefix\":\"/rest\"}",
                "/rest/**", null, null);
        client.get().uri("/rest/index.html").exchange().expectStatus().isOk()
                .expectHeader().contentType(MediaType.TEXT_HTML).expectBody(String.class).value(s -> assertThat(s).contains("<h1>portal</h1>"));
        client.get().uri("/rest/assets/site.css").exchange().expectStatus().isOk().expectHeader().contentType("text/css");
        // {hash} is a URI variable filled with "#", so the file name carries an encoded space,
        // plus and hash, and the proxy still finds the object.
        client.get().uri("/rest/assets/price list+tax{hash}2.css", "#").exchange().expectStatus().isOk()
                .expectBody(String.class).value(s -> assertThat(s).contains("price list"));
        client.get().uri("/rest/missing.html").exchange().expectStatus().isNotFound();
        // The ../ would climb out of the pages base path, and the proxy answers 404.
        client.get().uri("/rest/../outside.txt").exchange().expectStatus().isNotFound();
    }
}
