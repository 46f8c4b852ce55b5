package org.apache.shenyu.plugin.base.utils;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpHeaders;
import org.springframework.http.codec.HttpMessageReader;
import org.springframework.http.server.reactive.ServerHttpRequestDecorator;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.server.ServerWebExchange;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Helpers on the exchange.
 */
public final class ServerWebExchangeUtils {

    private ServerWebExchangeUtils() {
    }

    /**
     * Reads the request body as text, converts it, and gives an exchange whose request carries the new body.
     *
     * @param exchange       the exchange
     * @param messageReaders the readers of the body
     * @param convert        the conversion of the body ("" for none)
     * @return the exchange with the new body
     */
    public static Mono<ServerWebExchange> rewriteRequestBody(final ServerWebExchange exchange,
                                                             final List<HttpMessageReader<?>> messageReaders,
                                                             final Function<String, Mono<String>> convert) {
        // An absent body becomes "" so the conversion still runs. If convert completes empty, the
        // result is empty and no exchange is emitted.
        return ServerRequest.create(exchange, messageReaders).bodyToMono(String.class).defaultIfEmpty("")
                .flatMap(convert)
                .map(body -> withBody(exchange, body));
    }

    /**
     * Gives an exchange whose request carries the body, e.g. one that a plugin has already read.
     *
     * @param exchange the exchange
     * @param body     the body
     * @return the exchange with the body
     */
    public static ServerWebExchange withBody(final ServerWebExchange exchange, final String body) {
        // The same UTF-8 bytes give both the length and the body, so Content-Length matches what
        // is sent; "é" counts as 2 bytes.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        HttpHeaders headers = new HttpHeaders();
        // The headers are copied so the original request's headers stay as they were.
        headers.putAll(exchange.getRequest().getHeaders());
        // Dropped because the body now has a fixed Content-Length; keeping a chunked
        // Transfer-Encoding alongside it would contradict it.
        headers.remove(HttpHeaders.TRANSFER_ENCODING);
        headers.setContentLength(bytes.length);
        return exchange.mutate().request(new ServerHttpRequestDecorator(exchange.getRequest()) {
            @Override
            public HttpHeaders getHeaders() {
                return headers;
            }

            @Override
            public Flux<DataBuffer> getBody() {
                // Deferred so every subscription wraps a fresh buffer over the same bytes, letting
                // later readers read the body again.
                return Flux.defer(() -> Flux.just(exchange.getResponse().bufferFactory().wrap(bytes)));
            }
        }).build();
    }
}
