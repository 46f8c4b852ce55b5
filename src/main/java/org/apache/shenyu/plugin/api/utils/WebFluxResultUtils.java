package org.apache.shenyu.plugin.api.utils;

import java.nio.charset.StandardCharsets;

import org.apache.shenyu.common.utils.GsonUtils;
import org.apache.shenyu.plugin.api.result.ShenyuResult;
import org.apache.shenyu.plugin.api.result.ShenyuResultWrap;
import org.springframework.http.MediaType;
import org.springframework.web.server.ServerWebExchange;
import reactor.core.publisher.Mono;

/**
 * Writes the gateway's own answers.
 */
public final class WebFluxResultUtils {

    private WebFluxResultUtils() {
    }

    /**
     * Writes the answer as JSON.
     *
     * @param exchange the exchange
     * @param result   the answer
     * @return the end of the writing
     */
    public static Mono<Void> result(final ServerWebExchange exchange, final Object result) {
        ShenyuResult<?> shenyuResult = ShenyuResultWrap.shenyuResult();
        // format runs before result, so a custom ShenyuResult sees the formatted object.
        Object body = shenyuResult.result(exchange, shenyuResult.format(exchange, result));
        // A String body is written as is. Passing it through Gson again would quote it as a JSON
        // string literal.
        String json = body instanceof String ? (String) body : GsonUtils.getInstance().toJson(body);
        // Only the content type is set. The response status is left unchanged, so the code travels
        // in the body alone.
        exchange.getResponse().getHeaders().setContentType(MediaType.APPLICATION_JSON);
        return exchange.getResponse().writeWith(Mono.just(
                exchange.getResponse().bufferFactory().wrap(json.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * Writes an error answer.
     *
     * @param code     the code
     * @param message  the message
     * @param exchange the exchange
     * @return the end of the writing
     */
    public static Mono<Void> failedResult(final int code, final String message, final ServerWebExchange exchange) {
        return result(exchange, ShenyuResultWrap.error(exchange, code, message, null));
    }
}
