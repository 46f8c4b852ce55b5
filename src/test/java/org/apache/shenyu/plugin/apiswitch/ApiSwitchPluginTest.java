package org.apache.shenyu.plugin.apiswitch;

import static org.apache.shenyu.PluginRoutes.backend;
import static org.apache.shenyu.PluginRoutes.publish;
import static org.apache.shenyu.PluginRoutes.upstream;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.shenyu.bootstrap.ShenyuBootstrapApplication;
import org.apache.shenyu.sync.data.api.PluginDataSubscriber;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * api-switch through the running gateway, the code table from the HSF stand-in.
 */
@SpringBootTest(classes = ShenyuBootstrapApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ApiSwitchPluginTest {

    @Autowired
    private WebTestClient client;

    @Autowired
    private PluginDataSubscriber subscriber;

    @Test
    void answersClosedServicesAndPassesOpenOnes() throws IOException {
        // The plugin config names the HSF interface that supplies the code table, and the rule
        // handle gives "/api" as the service prefix.
        publish(subscriber, "apiSwitch", "{\"hsfServiceInterface\":\"com.quanovio.authority.cached.CachedService\"}",
                "/api/**", null, "{\"servicePrefix\":\"/api\"}");
        // backend() starts the backend process on first use and returns a divide handle for its
        // address.
        publish(subscriber, "divide", null, "/api/**", backend());
        client.get().uri("/api/business/cashier").exchange().expectBody()
                .jsonPath("$.code").isEqualTo("503").jsonPath("$.message").isEqualTo("the api is closed");
        client.get().uri("/api/business/order").exchange().expectBody().jsonPath("$.path").isEqualTo("/api/business/order");
        client.get().uri("/api/business/unlisted").exchange().expectBody().jsonPath("$.path").isEqualTo("/api/business/unlisted");
        // Port 0 takes a free port. Closing the socket at the end of the try makes accept throw,
        // which ends the thread.
        try (ServerSocket failing = new ServerSocket(0)) {
            AtomicInteger calls = new AtomicInteger();
            new Thread(() -> {
                while (true) {
                    try (Socket socket = failing.accept()) {
                        calls.incrementAndGet();
                        // Reads one chunk, then closes without replying, so the gateway gets no
                        // response.
                        socket.getInputStream().read(new byte[1024]);
                    } catch (IOException e) {
                        return;
                    }
                }
            }).start();
            // This reuses the selector and rule ids of the first divide publish. The 502 below
            // shows that the new upstream is now in use.
            publish(subscriber, "divide", null, "/api/**", upstream("127.0.0.1:" + failing.getLocalPort()));
            client.get().uri("/api/business/order").exchange().expectStatus().isEqualTo(502);
            // Exactly one connection was made: the failed call was not retried.
            assertEquals(1, calls.get());
        }
    }
}
