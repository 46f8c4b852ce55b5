package org.apache.shenyu.plugin.api;

import org.springframework.web.server.ServerWebExchange;
import reactor.core.publisher.Mono;

/**
 * A gateway plugin: the web handler runs the plugins in their order.
 */
public interface ShenyuPlugin {

    /**
     * Handles the request, and passes it on through the chain or answers it.
     *
     * @param exchange the exchange
     * @param chain    the chain
     * @return the end of the handling
     */
    Mono<Void> execute(ServerWebExchange exchange, ShenyuPluginChain chain);

    /**
     * The plugin's order: lower runs first.
     *
     * @return the order
     */
    int getOrder();

    /**
     * The plugin's name.
     *
     * @return the name
     */
    default String named() {
        // Plugins that do not override this all share the empty name.
        return "";
    }

    /**
     * Whether the plugin is skipped for this request.
     *
     * @param exchange the exchange
     * @return true to skip
     */
    default boolean skip(ServerWebExchange exchange) {
        // By default a plugin runs for every request.
        return false;
    }
}
