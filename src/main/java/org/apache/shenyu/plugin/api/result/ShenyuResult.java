package org.apache.shenyu.plugin.api.result;

import org.springframework.web.server.ServerWebExchange;

/**
 * Builds the gateway's answers.
 *
 * @param <T> the answer's type
 */
public interface ShenyuResult<T> {

    /**
     * Formats an answer before it is written.
     *
     * @param exchange the exchange
     * @param origin   the answer
     * @return the formatted answer
     */
    default Object format(ServerWebExchange exchange, Object origin) {
        // By default, answers are written exactly as built.
        return origin;
    }

    /**
     * The answer that is written.
     *
     * @param exchange  the exchange
     * @param formatted the formatted answer
     * @return the answer
     */
    default Object result(ServerWebExchange exchange, Object formatted) {
        // Receives format's output; the default passes it through unchanged.
        return formatted;
    }

    /**
     * An error answer.
     *
     * @param code    the code
     * @param message the message
     * @param object  the data
     * @return the answer
     */
    T error(int code, String message, Object object);
}
