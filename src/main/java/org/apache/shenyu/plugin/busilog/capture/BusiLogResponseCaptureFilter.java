package org.apache.shenyu.plugin.busilog.capture;

import org.springframework.core.Ordered;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * WebFilter that wraps the response body to capture output data
 * for business logging (call log / busi log) storage.
 *
 * <p>Runs before other filters.
 */
public class BusiLogResponseCaptureFilter implements WebFilter, Ordered {

    @Override
    public Mono<Void> filter(final ServerWebExchange exchange, final WebFilterChain chain) {
        // The capture is kept as an exchange attribute so later plugins can read its body and
        // status; the chain itself sees it only through the mutated exchange.
        ResponseBodyCapture capture = new ResponseBodyCapture(exchange.getResponse(), exchange);
        exchange.getAttributes().put("BUSI_LOG_RESPONSE_CAPTURE", capture);
        return chain.filter(exchange.mutate().response(capture).build());
    }

    @Override
    public int getOrder() {
        // Lowest possible order, so the response is wrapped before any other filter can write to
        // it.
        return Integer.MIN_VALUE;
    }
}
