package org.apache.shenyu.plugin.api;

import org.springframework.web.server.ServerWebExchange;
import reactor.core.publisher.Mono;

/**
 * The chain of plugins a request runs through.
 */
public interface ShenyuPluginChain {

    /**
     * Runs the next plugin.
     *
     * @param exchange the exchange
     * @return the end of the handling
     */
    Mono<Void> execute(ServerWebExchange exchange);
}
