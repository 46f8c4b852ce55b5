package org.apache.shenyu.plugin.hsf;

import java.util.Map;

import org.apache.shenyu.BackendStandIn;
import org.apache.shenyu.PluginRoutes;
import org.apache.shenyu.bootstrap.ShenyuBootstrapApplication;
import org.apache.shenyu.common.dto.MetaData;
import org.apache.shenyu.sync.data.api.MetaDataSubscriber;
import org.apache.shenyu.sync.data.api.PluginDataSubscriber;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * The hsf plugin through the running gateway: metadata of rpc type hsf routes a request to a
 * service of the backend stand-in.
 */
@SpringBootTest(classes = ShenyuBootstrapApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class HsfPluginTest {

    @Autowired
    private WebTestClient client;

    @Autowired
    private PluginDataSubscriber subscriber;

    @Autowired
    private MetaDataSubscriber metaDataSubscriber;

    @Test
    void routesAPostToTheHsfServiceOfItsMetadata() {
        BackendStandIn.url();
        // No upstream is given; the metadata below decides where each path goes.
        PluginRoutes.publish(subscriber, "hsf", null, "/order/**", null);
        // Metadata is keyed by path, so each path needs its own entry even though the service is
        // the same.
        metaDataSubscriber.onSubscribe(metaData("/order/queryOrders", "queryOrders"));
        metaDataSubscriber.onSubscribe(metaData("/order/missing", "missing"));
        client.post().uri("/order/queryOrders").bodyValue(Map.of("loginName", "zhangsan", "status", "paid")).exchange()
                .expectStatus().isOk().expectBody()
                .jsonPath("$.count").isEqualTo(2).jsonPath("$.total").isEqualTo(130.0)
                .jsonPath("$.orders[0].orderId").isEqualTo("O1001");
        // The metadata points at a method the service does not have, and the gateway answers code
        // "500".
        client.post().uri("/order/missing").bodyValue(Map.of("loginName", "zhangsan")).exchange()
                .expectBody().jsonPath("$.code").isEqualTo("500");
    }

    /**
     * Builds enabled hsf metadata for the order service; rpcExt carries the version, group and
     * timeout the call uses.
     */
    private static MetaData metaData(final String path, final String method) {
        MetaData metaData = new MetaData();
        metaData.setPath(path);
        metaData.setAppName("order-app");
        metaData.setRpcType("hsf");
        metaData.setServiceName("com.quanovio.demo.order.OrderService");
        metaData.setMethodName(method);
        metaData.setParameterTypes("com.quanovio.demo.order.OrderQuery");
        metaData.setRpcExt("{\"version\":\"1.0.0\",\"group\":\"HSF\",\"timeout\":3000}");
        metaData.setEnabled(true);
        return metaData;
    }
}
