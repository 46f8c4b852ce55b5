package org.apache.shenyu.plugin.busilog.capture;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.reactivestreams.Publisher;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.http.server.reactive.ServerHttpResponseDecorator;
import org.springframework.web.server.ServerWebExchange;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * A response that keeps a copy of the body written through it, and runs the Runnable that the
 * busi-log plugin stores under {@code BUSI_LOG_AFTER_RESPONSE_CALLBACK} once the body is written.
 */
public class ResponseBodyCapture extends ServerHttpResponseDecorator {

    private final ServerWebExchange exchange;

    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();

    public ResponseBodyCapture(final ServerHttpResponse delegate, final ServerWebExchange exchange) {
        super(delegate);
        this.exchange = exchange;
    }

    @Override
    public Mono<Void> writeWith(final Publisher<? extends DataBuffer> body) {
        // Every buffer is copied on its way through, so the captured body grows as the delegate
        // writes, not after.
        return super.writeWith(Flux.from(body).doOnNext(buffer -> {
            byte[] bytes = new byte[buffer.readableByteCount()];
            // The absolute copy leaves the read position unchanged, so the delegate still writes
            // every byte.
            buffer.toByteBuffer(buffer.readPosition(), ByteBuffer.wrap(bytes), 0, bytes.length);
            captured.writeBytes(bytes);
        })).doOnSuccess(done -> {
            // remove() makes the callback run at most once per exchange even if writeWith is
            // called again; it runs only when the write completes without error.
            Object callback = exchange.getAttributes().remove("BUSI_LOG_AFTER_RESPONSE_CALLBACK");
            if (callback instanceof Runnable) {
                ((Runnable) callback).run();
            }
        });
    }

    /**
     * The body written so far.
     *
     * @return the body as UTF-8 text
     */
    public String getCapturedBody() {
        // All bytes are decoded at once, so a multi-byte character split across two buffers still
        // decodes correctly.
        return captured.toString(StandardCharsets.UTF_8);
    }

    /**
     * The response's status.
     *
     * @return the status, or null when none is set
     */
    public HttpStatus getCapturedStatus() {
        HttpStatusCode status = getStatusCode();
        // Also null for a numeric status that HttpStatus does not define.
        return status == null ? null : HttpStatus.resolve(status.value());
    }
}
