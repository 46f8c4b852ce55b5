/*
 * Wraps an exchange's response so that, once the upstream's body has streamed through, the body
 * text and request details are saved under the idempotent key by a task on a shared pool. Errors
 * take a separate path through doErrorRecord. There, a ShenyuResult error body is built and
 * recorded with a shortened failure reason, and when needRetry is set, a retry task carrying the
 * URL, headers and request body is also submitted. Both paths read the upstream host and domain
 * from exchange attributes. All recording and retrying runs on retryThreadPool, so database work
 * does not hold up the response.
 */
package org.apache.shenyu.plugin.idempotent.body;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.apache.shenyu.common.enums.RpcTypeEnum;
import org.apache.shenyu.plugin.api.context.ShenyuContext;
import org.apache.shenyu.plugin.api.result.ShenyuResult;
import org.apache.shenyu.plugin.api.result.ShenyuResultWrap;
import org.apache.shenyu.plugin.divide.util.ParamStructureConvertUtil;
import org.apache.shenyu.plugin.idempotent.database.IdempotentDbClient;
import org.apache.shenyu.plugin.idempotent.task.IdempotentRecordTask;
import org.apache.shenyu.plugin.idempotent.task.IdempotentRetryTask;
import org.apache.shenyu.plugin.idempotent.utils.IdempotentCollectUtils;
import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpResponseDecorator;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.SignalType;
import reactor.util.annotation.NonNull;

public class IdempotentHttpResponse extends ServerHttpResponseDecorator {

    private static final Logger log = LoggerFactory.getLogger(IdempotentHttpResponse.class);

    /**
     * Kept for its request and its attributes (httpDomain, context, httpUri, rewrite_uri), from
     * which the record and retry tasks are built.
     */
    private final ServerWebExchange exchange;

    private final String requestBody;

    private final String idempotentKey;

    private final ThreadPoolTaskExecutor retryThreadPool;

    private final IdempotentDbClient dbClient;

    /**
     * Read only in doErrorRecord, where it decides whether a failed call also schedules a
     * background retry task.
     */
    private final Boolean needRetry;

    /**
     * Instantiates a new Response decorator.
     *
     * @param exchange        the current server exchange
     * @param requestBody     the request parameters
     * @param idempotentKey   the idempotent key
     * @param retryThreadPool the pool running record and retry tasks
     * @param dbClient        the idempotent db client
     * @param needRetry       whether a failed call triggers a retry task
     */
    public IdempotentHttpResponse(ServerWebExchange exchange,
                                  String requestBody,
                                  String idempotentKey,
                                  ThreadPoolTaskExecutor retryThreadPool,
                                  IdempotentDbClient dbClient,
                                  Boolean needRetry) {
        super(exchange.getResponse());
        this.exchange = exchange;
        this.requestBody = requestBody;
        this.idempotentKey = idempotentKey;
        this.retryThreadPool = retryThreadPool;
        this.dbClient = dbClient;
        this.needRetry = needRetry;
    }

    @Override
    @NonNull
    public Mono<Void> writeWith(@NonNull Publisher<? extends DataBuffer> body) {
        // Every body the upstream writes passes through recordResponse first, so it is copied
        // while it streams out to the client.
        return super.writeWith(recordResponse(body));
    }

    @NonNull
    private Flux<? extends DataBuffer> recordResponse(final Publisher<? extends DataBuffer> body) {
        // One writer per response collects the body chunks; it is read only after the stream has
        // ended.
        IdempotentBodyWriter writer = new IdempotentBodyWriter();
        return Flux.from(body)
                .doOnNext(buffer -> {
                    // Buffers with a binary content type still reach the client but are not copied
                    // into the writer.
                    if (IdempotentCollectUtils.isNotBinaryType(getHeaders())) {
                        // A read-only view is handed to the writer so that collecting the bytes
                        // cannot alter the buffer that is still being sent.
                        writer.write(buffer.asByteBuffer().asReadOnlyBuffer());
                    }
                })
                .doFinally((SignalType type) -> doResponseRecord(writer));
    }

    private void doResponseRecord(IdempotentBodyWriter writer) {
        String responseBody = writer.output();
        // The collected text is parsed as JSON and serialized again through
        // ParamStructureConvertUtil before it is stored.
        JSONObject jsonObject = JSONObject.parseObject(responseBody);
        String domain = (String) exchange.getAttributes().get("httpDomain");
        IdempotentRecordTask task = IdempotentRecordTask.builder()
                .idempotentKey(idempotentKey)
                .requestIp(this.getUpstreamIp())
                .requestPath(domain + exchange.getRequest().getPath().value())
                .requestBody(requestBody)
                .responseBody(ParamStructureConvertUtil.toJSONString(jsonObject))
                .dbClient(dbClient)
                .build();
        retryThreadPool.submit(() -> task.run());
    }

    public void doErrorRecord(Throwable throwable) {

        // A throwable that is not a ResponseStatusException is recorded as 500; otherwise its own
        // status is kept, e.g. 404 stays 404 with reason "Not Found".
        HttpStatus httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
        if (throwable instanceof ResponseStatusException) {
            httpStatus = HttpStatus.valueOf(((ResponseStatusException) throwable).getStatusCode().value());
        }
        Object result = ShenyuResultWrap.error(exchange, httpStatus.value(), httpStatus.getReasonPhrase(), throwable.getMessage());
        ShenyuResult<?> shenyuResult = ShenyuResultWrap.shenyuResult();
        // The error passes through the configured ShenyuResult format and result steps, so the
        // stored body has the same shape as the gateway's own error responses.
        Object resultData = shenyuResult.format(exchange, result);
        resultData = shenyuResult.result(exchange, resultData);

        log.error("record error response: {}", resultData);

        String domain = (String) exchange.getAttributes().get("httpDomain");
        IdempotentRecordTask task = IdempotentRecordTask.builder()
                .idempotentKey(idempotentKey)
                .requestIp(this.getUpstreamIp())
                .requestPath(domain + exchange.getRequest().getPath().value())
                .requestBody(requestBody)
                .responseBody(resultData.toString())
                .failReason(StrUtil.subWithLength(StrUtil.replace(throwable.getMessage(), "$", "|"), 0, 255))
                .dbClient(dbClient)
                .build();
        retryThreadPool.submit(() -> task.run());

        // 不可重复调用，失败后后台自动重试
        if (this.needRetry) {
            log.info("此请求路径本次调用不允许外部重复调用，触发重试任务：{}", exchange.getRequest().getPath().value());
            // The retry targets the rewritten URI when an earlier step set rewrite_uri, otherwise
            // the original request path.
            String requestUrl = exchange.getAttributes().get("rewrite_uri") == null ? exchange.getRequest().getPath().value() : exchange.getAttributes().get("rewrite_uri").toString();
            IdempotentRetryTask retryTask = IdempotentRetryTask.builder()
                    .idempotentKey(idempotentKey)
                    .requestBody(requestBody)
                    .domain(domain)
                    .requestUrl(requestUrl)
                    .requestHeaders(exchange.getRequest().getHeaders())
                    .dbClient(dbClient)
                    .build();
            retryThreadPool.submit(() -> retryTask.run());
        } else {
            log.info("此请求路径本次调用允许外部重复调用，本次调用失败不进行重试：{}", exchange.getRequest().getPath().value());
        }

    }

    /**
     * Returns the upstream host for the record: for HTTP calls it is taken from the httpUri
     * attribute, falling back to httpDomain; for other RPC types it comes only from httpDomain. An
     * empty string is returned when neither is available. The context attribute must already be
     * set on the exchange.
     */
    private String getUpstreamIp() {
        final ShenyuContext shenyuContext = exchange.getAttribute("context");
        assert shenyuContext != null;
        if (RpcTypeEnum.HTTP.getName().equals(shenyuContext.getRpcType())) {
            URI uri = exchange.getAttribute("httpUri");
            if (uri != null) {
                return uri.getHost();
            }
            return getUpstreamIpFromHttpDomain();
        } else {
            String domain = (String) exchange.getAttributes().get("httpDomain");
            if (StringUtils.isNotBlank(domain)) {
                return getUpstreamIpFromHttpDomain();
            }
        }
        return "";
    }

    private String getUpstreamIpFromHttpDomain() {
        String domain = (String) exchange.getAttributes().get("httpDomain");
        try {
            if (!StringUtils.isNotBlank(domain)) {
                return "";
            }
            URL url = new URL(domain);
            return url.getHost();
        } catch (Exception e) {
            log.error("get upstream ip error");
            return "";
        }
    }

}
