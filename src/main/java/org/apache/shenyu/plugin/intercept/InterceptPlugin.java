/*
 * Rejects a repeated submission of the same request within a time window and otherwise lets it
 * continue down the plugin chain. doExecute turns a POST body or GET query string into text.
 * doIntercept then builds a key by hashing that content together with the auth-token and the URI
 * path, and claims the key through the cache client's setnx. A claimed key gets an expiry from the
 * rule handle cached by InterceptPluginDataHandle, or from interceptTime. When setnx's result
 * equals Constants.REDIS_LOCK_FLAG, the exchange ends with a REQUEST_REPEAT response.
 */
package org.apache.shenyu.plugin.intercept;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.apache.shenyu.common.constant.Constants;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;
import org.apache.shenyu.common.dto.convert.rule.impl.InterceptRuleHandle;
import org.apache.shenyu.common.enums.PluginEnum;
import org.apache.shenyu.common.utils.Md5Utils;
import org.apache.shenyu.plugin.api.ShenyuPluginChain;
import org.apache.shenyu.plugin.api.result.CustomizeShenyuEntity;
import org.apache.shenyu.plugin.api.result.ShenyuResultEnum;
import org.apache.shenyu.plugin.api.result.ShenyuResultWrap;
import org.apache.shenyu.plugin.api.utils.WebFluxResultUtils;
import org.apache.shenyu.plugin.base.AbstractShenyuPlugin;
import org.apache.shenyu.plugin.base.utils.CacheKeyUtils;
import org.apache.shenyu.plugin.base.utils.ServerWebExchangeUtils;
import org.apache.shenyu.plugin.intercept.handler.InterceptPluginDataHandle;
import org.apache.shenyu.springboot.starter.redis.cache.ShenyuCacheClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpCookie;
import org.springframework.http.HttpMethod;
import org.springframework.http.codec.HttpMessageReader;
import org.springframework.web.reactive.function.server.HandlerStrategies;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class InterceptPlugin extends AbstractShenyuPlugin {
    private static final Logger log = LoggerFactory.getLogger(InterceptPlugin.class);

    /**
     * Fallback lifetime passed to expire when the rule gives no interval; it comes from the
     * property request.intercept.time and defaults to 5.
     */
    @Value("${request.intercept.time:5}")
    private int interceptTime;

    private final ShenyuCacheClient shenyuCacheClient;

    public InterceptPlugin(final ShenyuCacheClient shenyuCacheClient) {
        this.shenyuCacheClient = shenyuCacheClient;
    }

    /**
     * Default WebFlux readers, built once and shared by every request, used to decode the body
     * into a String.
     */
    private static final List<HttpMessageReader<?>> MESSAGE_READERS = HandlerStrategies.builder().build().messageReaders();

    @Override
    protected Mono<Void> doExecute(final ServerWebExchange exchange, final ShenyuPluginChain chain, final SelectorData selector, final RuleData rule) {
        ServerRequest serverRequest = ServerRequest.create(exchange, MESSAGE_READERS);
        if (HttpMethod.POST.equals(serverRequest.method())) {
            // Reading the body consumes it, so the exchange passed on is rebuilt with the same
            // string. An empty body becomes "" so that the flatMap still runs and the check still
            // happens.
            return serverRequest.bodyToMono(String.class).defaultIfEmpty("")
                                .flatMap(reqJson -> doIntercept(reqJson, ServerWebExchangeUtils.withBody(exchange, reqJson), chain, rule));
        } else if (HttpMethod.GET.equals(serverRequest.method())) {
            // Only the first value of each query parameter is kept, so ?a=1&a=2 is checked as
            // {"a":"1"}. The original exchange is passed on because nothing was read from it.
            return Mono.just(JSON.toJSONString(serverRequest.exchange().getRequest().getQueryParams().toSingleValueMap()))
                       .flatMap(reqJson -> doIntercept(reqJson, exchange, chain, rule));
        }
        // Any method other than POST or GET ends here with an ILLEGAL_REQUEST error and never
        // reaches the rest of the chain.
        Object error = ShenyuResultWrap.error(exchange, ShenyuResultEnum.ILLEGAL_REQUEST.getCode(), ShenyuResultEnum.ILLEGAL_REQUEST.getMsg(), null);
        // 不是GET也不是POST请求，把请求直接返回
        return WebFluxResultUtils.result(exchange, error);
    }

    private Mono<? extends Void> doIntercept(String reqJson, ServerWebExchange exchange, ShenyuPluginChain chain, RuleData rule) {
        // 获取token
        String token = exchange.getRequest().getHeaders().getFirst("auth-token");
        // The header wins; the cookie is consulted only when the header is missing or empty and
        // the request carries cookies.
        if (StrUtil.isEmpty(token) && ObjectUtil.isNotEmpty(exchange.getRequest().getCookies())) {
            HttpCookie tokenCookie = exchange.getRequest().getCookies().getFirst("auth-token");
            token = tokenCookie == null ? null : tokenCookie.getValue();
        }
        // Without a token the key cannot be tied to a caller, so the request is forwarded with no
        // duplicate check.
        if (StrUtil.isEmpty(token)) {
            log.error("\u672a\u83b7\u53d6\u5230token\uff0c\u65e0\u6cd5\u5b8c\u6210\u91cd\u590d\u62a5\u6587\u62e6\u622a\u3002");
            return chain.execute(exchange);
        }

        // The key mixes content, caller and path, so the same body sent with another token, or to
        // another path, is not a repeat.
        JSONObject verifyJson = new JSONObject();
        verifyJson.put("verifyContent", getVerifyContent(reqJson));
        verifyJson.put("auth-token", token);
        verifyJson.put("uri", exchange.getRequest().getURI().getPath());

        // 判断指定请求报文没有重复调用
        // 验证加redis锁，防止重复提交
        // 做一次MD5，存到Redis里，当做key
        String md5Str = Md5Utils.md5(verifyJson.toJSONString());
        // 使用setnx方法，当key不存在时，赋值，并返回1；如果key存在了，不会赋值，返回0
        Long lockFlag = shenyuCacheClient.setnx(md5Str, "REPEAT_SUBMIT_LOCK_FLAG");
        // 如果重复提交
        if (Constants.REDIS_LOCK_FLAG.equals(lockFlag)) {
            // 转为数据格式，直接返回到前端
            log.info("=== \u64cd\u4f5c\u9891\u7e41\uff01");
            CustomizeShenyuEntity shenyuRsp = new CustomizeShenyuEntity(String.valueOf(ShenyuResultEnum.REQUEST_REPEAT.getCode()), ShenyuResultEnum.REQUEST_REPEAT.getMsg(), null);
            return WebFluxResultUtils.result(exchange, shenyuRsp);
        }

        // 设置redis锁过期时间，根据指定规则或者默认配置的时间
        try {
            // If any step here throws a NullPointerException, the catch below sets the expiry from
            // interceptTime instead.
            InterceptRuleHandle ruleHandle = InterceptPluginDataHandle.CACHED_HANDLE.get().obtainHandle(CacheKeyUtils.INST.getKey(rule));
            // For example, a handle with intervalTime 10 gives expire(md5Str, 10), while an empty
            // interval uses interceptTime, which is 5 by default.
            int jitterTime = ObjectUtil.isEmpty(ruleHandle.getIntervalTime()) ? interceptTime : ruleHandle.getIntervalTime();
            // The expiry is set only after a successful claim, because a repeat returns earlier,
            // so repeats never extend the window.
            shenyuCacheClient.expire(md5Str, jitterTime);
        } catch (NullPointerException e) {
            shenyuCacheClient.expire(md5Str, interceptTime);
        }
        return chain.execute(exchange);
    }

    private Object getVerifyContent(String data) {
        // Every character outside ASCII letters and digits is stripped before hashing, so {"a": 1}
        // and {"a":1} both reduce to "a1" and match, and non-ASCII text counts for nothing.
        return Md5Utils.md5(data.replaceAll("[^a-zA-Z0-9]", ""));
    }

    @Override
    public boolean skip(final ServerWebExchange exchange) {
        // This is a plain substring test, so both /api/noauth/login and /noauthx bypass the whole
        // check.
        if (exchange.getRequest().getURI().getPath().contains("noauth")) {
            return true;
        }
        return false;
    }

    @Override
    public int getOrder() {
        // The position in the plugin chain comes from PluginEnum.INTERCEPT.
        return PluginEnum.INTERCEPT.getCode();
    }

    @Override
    public String named() {
        return PluginEnum.INTERCEPT.getName();
    }
}
