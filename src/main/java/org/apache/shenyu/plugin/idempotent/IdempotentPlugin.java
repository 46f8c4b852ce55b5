/*
 * Guards routed calls against repeated execution. Each GET or POST request is reduced to a key
 * built from the rule's business type and its parameters, and that key is looked up through the
 * idempotent database client. On a miss, the request continues down the plugin chain with its
 * response wrapped in IdempotentHttpResponse, which records the outcome and, on error, schedules a
 * background retry. On a hit, the stored response body is rebuilt into the unified format and
 * written back without calling the upstream. Any other HTTP method is answered with an
 * illegal-request result.
 */
package org.apache.shenyu.plugin.idempotent;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;
import org.apache.shenyu.common.dto.convert.rule.impl.IdempotentRuleHandle;
import org.apache.shenyu.common.enums.PluginEnum;
import org.apache.shenyu.plugin.api.ShenyuPluginChain;
import org.apache.shenyu.plugin.api.result.CustomizeShenyuEntity;
import org.apache.shenyu.plugin.api.result.ShenyuResultEnum;
import org.apache.shenyu.plugin.api.result.ShenyuResultWrap;
import org.apache.shenyu.plugin.api.utils.WebFluxResultUtils;
import org.apache.shenyu.plugin.base.AbstractShenyuPlugin;
import org.apache.shenyu.plugin.base.utils.CacheKeyUtils;
import org.apache.shenyu.plugin.base.utils.ServerWebExchangeUtils;
import org.apache.shenyu.plugin.divide.util.JsonReturnValueUtil;
import org.apache.shenyu.plugin.idempotent.body.IdempotentHttpResponse;
import org.apache.shenyu.plugin.idempotent.database.IdempotentDbClient;
import org.apache.shenyu.plugin.idempotent.handler.IdempotentPluginDataHandler;
import org.apache.shenyu.plugin.idempotent.utils.IdempotentKeyUtil;
import org.apache.shenyu.springboot.starter.redis.cache.ShenyuCacheClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.codec.HttpMessageReader;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.reactive.function.server.HandlerStrategies;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class IdempotentPlugin extends AbstractShenyuPlugin {

    private static final Logger log = LoggerFactory.getLogger(IdempotentPlugin.class);

    private final ShenyuCacheClient shenyuCacheClient;

    /**
     * Used twice per call: first to look up an earlier result for the key, then handed to the
     * response decorator, which writes new results through it.
     */
    private final IdempotentDbClient idempotentDbClient;

    /**
     * Runs the record and retry tasks that the response decorator submits, keeping database writes
     * and retries off the request's own reactive path.
     */
    private final ThreadPoolTaskExecutor retryThreadPool;

    public IdempotentPlugin(ShenyuCacheClient shenyuCacheClient,
                            IdempotentDbClient idempotentDbClient,
                            ThreadPoolTaskExecutor retryThreadPool) {
        this.shenyuCacheClient = shenyuCacheClient;
        this.idempotentDbClient = idempotentDbClient;
        this.retryThreadPool = retryThreadPool;
    }

    /**
     * Default WebFlux message readers, built once and shared by every request;
     * ServerRequest.create needs them to decode the POST body as a String.
     */
    private static final List<HttpMessageReader<?>> MESSAGE_READERS = HandlerStrategies.builder().build().messageReaders();

    /**
     * Reads the request parameters (POST body or GET query) and applies the idempotency check.
     *
     * @param exchange the exchange
     * @param chain    the chain
     * @param selector the selector
     * @param rule     the rule
     * @return the mono
     */
    @Override
    public Mono<Void> doExecute(final ServerWebExchange exchange,
                                final ShenyuPluginChain chain,
                                final SelectorData selector,
                                final RuleData rule) {

        ServerRequest serverRequest = ServerRequest.create(exchange, MESSAGE_READERS);

        if (HttpMethod.POST.equals(serverRequest.method())) {
            // defaultIfEmpty turns a missing body into "", so flatMap still runs and a bodiless
            // POST is keyed on the empty string instead of completing without a response.
            return serverRequest.bodyToMono(String.class).defaultIfEmpty("").flatMap(requestParam -> {
                // The body stream has just been consumed, so downstream plugins are given an
                // exchange rebuilt with the read body rather than the original one.
                return doIdempotent(requestParam, ServerWebExchangeUtils.withBody(exchange, requestParam), chain, rule);
            });
        } else if (HttpMethod.GET.equals(serverRequest.method())) {
            // Query parameters keep only the first value per name before being serialized to JSON,
            // e.g. ?a=1&a=2&b=3 gives an object with a="1" and b="3", so extra repeated values do
            // not change the key.
            String requestParam = JSON.toJSONString(serverRequest.exchange().getRequest().getQueryParams().toSingleValueMap());
            return Mono.just(requestParam).flatMap(param -> {
                return doIdempotent(requestParam, exchange, chain, rule);
            });
        } else {
            // Only POST and GET carry parameters this plugin can key on; any other method ends the
            // exchange here and never reaches the upstream.
            Object error = ShenyuResultWrap.error(exchange, ShenyuResultEnum.ILLEGAL_REQUEST.getCode(), ShenyuResultEnum.ILLEGAL_REQUEST.getMsg(), null);
            return WebFluxResultUtils.result(exchange, error);
        }

    }

    private Mono<? extends Void> doIdempotent(String requestParam, ServerWebExchange exchange, ShenyuPluginChain chain, RuleData rule) {
        // The handle cache must hold an IdempotentRuleHandle for this rule's key, since the result
        // is cast to that type and its business type is read at once.
        IdempotentRuleHandle ruleHandle = (IdempotentRuleHandle) IdempotentPluginDataHandler.CACHED_HANDLE.get().obtainHandle(CacheKeyUtils.INST.getKey(rule));
        // The same business type with the same parameter string yields the same key, which is what
        // makes a repeated call detectable.
        String idempotentKey = IdempotentKeyUtil.calculateIdempotentKey(ruleHandle.getBizType(), requestParam);
        String responseInfo = idempotentDbClient.executeDynamicSqlForMap(idempotentKey);
        // A blank lookup result means no earlier call with this key is stored, so the request is
        // handled as the first one.
        if (StrUtil.isBlank(responseInfo)) {
            IdempotentHttpResponse idempotentHttpResponse = new IdempotentHttpResponse(
                    exchange, requestParam,
                    idempotentKey, retryThreadPool,
                    idempotentDbClient, true
            );
            // The decorated response records whatever body the upstream writes; an error signal
            // takes the separate doErrorRecord path, which records the failure and may start a
            // retry.
            return chain.execute(exchange.mutate().response(idempotentHttpResponse).build())
                    .doOnError(idempotentHttpResponse::doErrorRecord);
        } else {
            // 命中重复调用且具有重复调用的结果转为统一响应体返回
            JSONObject responseBodyJson = JSON.parseObject(responseInfo);
            responseInfo = JsonReturnValueUtil.buildUnifiedFormat(responseBodyJson.getString("responseBody"));
            if (StrUtil.isNotBlank(responseInfo)) {
                // Content type and length are set before the bytes go out; the length is read from
                // the wrapped buffer, so it counts UTF-8 bytes rather than characters.
                exchange.getResponse().getHeaders().setContentType(MediaType.APPLICATION_JSON);
                return exchange.getResponse().writeWith(Mono
                        .just(exchange.getResponse().bufferFactory().wrap(responseInfo.getBytes(StandardCharsets.UTF_8)))
                        .doOnNext(data -> exchange.getResponse().getHeaders().setContentLength(data.readableByteCount())));
            } else {
                // A duplicate whose stored body is blank cannot be replayed, so the caller gets a
                // REQUEST_REPEAT result and the upstream is not called again.
                log.info("=== 重复调用且获取重复调用结果为空！");
                CustomizeShenyuEntity shenyuRsp = new CustomizeShenyuEntity(String.valueOf(ShenyuResultEnum.REQUEST_REPEAT.getCode()), ShenyuResultEnum.REQUEST_REPEAT.getMsg(), null);
                return WebFluxResultUtils.result(exchange, shenyuRsp);
            }
        }
    }


    /**
     * The Plugin order.
     *
     * @return the order
     */
    @Override
    public int getOrder() {
        return PluginEnum.IDEMPOTENT.getCode();
    }

    /**
     * Plugin name string.
     *
     * @return the string
     */
    @Override
    public String named() {
        return PluginEnum.IDEMPOTENT.getName();
    }

}
