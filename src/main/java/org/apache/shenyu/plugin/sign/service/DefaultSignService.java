/*
 * Verifies a request signature before passing the exchange down the Shenyu plugin chain.
 * signVerify turns a POST body or GET query parameters into one string and hands it to doVerify.
 * doVerify reads the token from a header or cookie, and the sign and pn from headers. It rebuilds
 * the expected signature through buildSign and getSignature and compares the two. On a match it
 * forwards the exchange, replaying the already-read POST body. Otherwise it writes an error
 * result.
 */
package org.apache.shenyu.plugin.sign.service;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.crypto.digest.MD5;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.shenyu.plugin.api.ShenyuPluginChain;
import org.apache.shenyu.plugin.api.result.ShenyuResultEnum;
import org.apache.shenyu.plugin.api.result.ShenyuResultWrap;
import org.apache.shenyu.plugin.api.utils.WebFluxResultUtils;
import org.apache.shenyu.plugin.sign.api.SignService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.codec.HttpMessageReader;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpRequestDecorator;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.HandlerStrategies;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class DefaultSignService implements SignService {
    
    private static final Logger LOG = LoggerFactory.getLogger(DefaultSignService.class);
    
    /**
     * The token is looked up under this name first as a header, then as a cookie.
     */
    private static final String TOKEN = "auth-token";
    private static final String SIGN = "sign";
    
    private static final String PN = "pn";
    
    @Value("${shenyu.sign.delay:5}")
    private int delay;
    
    /**
     * Default reactive message readers, built once and shared by every call so each request can
     * read its body as a String.
     */
    private static final List<HttpMessageReader<?>> MESSAGE_READERS = HandlerStrategies.builder().build().messageReaders();
    
    @Override
    public Mono<Void> signVerify(final ServerWebExchange exchange, final ShenyuPluginChain chain) {
        // Only POST and GET are verified; any other method falls through to the ILLEGAL_REQUEST
        // error below.
        ServerRequest serverRequest = ServerRequest.create(exchange, MESSAGE_READERS);
        if (HttpMethod.POST.equals(serverRequest.method())) {
            // An absent body becomes "", so the signature then covers only pn and the token.
            return serverRequest.bodyToMono(String.class).defaultIfEmpty("").flatMap(reqJson ->
                    doVerify(reqJson, exchange, chain));
        } else if (HttpMethod.GET.equals(serverRequest.method())) {
            // Each query parameter keeps only its first value before being serialized to JSON. For
            // ?a=1&a=2&b=x the signed string holds a as "1" and b as "x".
            return Mono.just(JSON.toJSONString(serverRequest.exchange().getRequest().getQueryParams().toSingleValueMap())).flatMap(reqJson ->
                    doVerify(reqJson, exchange, chain));
        }
        Object error = ShenyuResultWrap.error(exchange, ShenyuResultEnum.ILLEGAL_REQUEST.getCode(), ShenyuResultEnum.ILLEGAL_REQUEST.getMsg(), null);
        return WebFluxResultUtils.result(exchange, error);
    }
    
    private Mono<Void> doVerify(final String reqJsonStr, final ServerWebExchange exchange, final ShenyuPluginChain chain) {
        HttpHeaders headers = exchange.getRequest().getHeaders();
        String token = "";
        // The header wins when non-empty; the cookie is consulted only otherwise, and the token
        // stays "" if neither is set.
        if (StringUtils.hasLength(exchange.getRequest().getHeaders().getFirst(TOKEN))) {
            token = exchange.getRequest().getHeaders().getFirst(TOKEN);
        } else if (ObjectUtil.isNotEmpty(exchange.getRequest().getCookies().getFirst(TOKEN))) {
            token = exchange.getRequest().getCookies().getFirst(TOKEN).getValue();
        }
        LOG.info("获取到的token： {}", StringUtils.hasLength(token) ? "******" : token);
        String sourceSign = headers.getFirst(SIGN);
        LOG.info("获取到的签名： {}", sourceSign);
        String pn = headers.getFirst(PN);
        LOG.info("获取到的PN： {}", pn);
        // All three of sign, token and pn must be non-empty, or the request is rejected before any
        // hashing.
        if (!StringUtils.hasLength(sourceSign) || !StringUtils.hasLength(token) || !StringUtils.hasLength(pn)) {
            Object error = ShenyuResultWrap.error(exchange, ShenyuResultEnum.SIGN_IS_NOT_PASS.getCode(), ShenyuResultEnum.SIGN_IS_NOT_PASS.getMsg(), null);
            return WebFluxResultUtils.result(exchange, error);
        }
        String expectedSign = buildSign(reqJsonStr, token, pn);
        LOG.info("加密后sign: {}", expectedSign);
        // Exact, case-sensitive comparison against the hex digest.
        if (sourceSign.equals(expectedSign)) {
            LOG.info("验签通过");
            // GET requests carry no consumed body, so the original exchange is forwarded
            // unchanged.
            if (HttpMethod.GET.equals(exchange.getRequest().getMethod())) {
                return chain.execute(exchange);
            }
            // the body has already been consumed, so replay it to downstream plugins
            Flux<DataBuffer> cachedFlux = Flux.defer(() -> {
                // Deferred so each subscription wraps a fresh buffer from the same UTF-8 bytes.
                DataBuffer buffer = exchange.getResponse().bufferFactory().wrap(reqJsonStr.getBytes(StandardCharsets.UTF_8));
                return Mono.just(buffer);
            });
            ServerHttpRequest mutatedRequest = new ServerHttpRequestDecorator(exchange.getRequest()) {
                @Override
                public HttpHeaders getHeaders() {
                    // Returns a new copy of the original headers on each call.
                    HttpHeaders httpHeaders = new HttpHeaders();
                    httpHeaders.putAll(headers);
                    return httpHeaders;
                }
                
                @Override
                public Flux<DataBuffer> getBody() {
                    return cachedFlux;
                }
            };
            return chain.execute(exchange.mutate().request(mutatedRequest).build());
        }
        Object error = ShenyuResultWrap.error(exchange, ShenyuResultEnum.SIGN_IS_NOT_PASS.getCode(), ShenyuResultEnum.SIGN_IS_NOT_PASS.getMsg(), null);
        return WebFluxResultUtils.result(exchange, error);
        
    }
    
    
    /**
     * Public entry point that delegates to getSignature, so both produce the same value for the
     * same inputs.
     */
    public String buildSign(final String bodyJson, final String authToken, final String pn) {
        return getSignature(bodyJson, authToken, pn);
    }
    
    
    // signature = md5(data + reversed data + pn + authToken)
    public static String getSignature(final String data, final String authToken, final String pn) {
        // For data "ab", pn "p1" and token "t", the string hashed is "abbap1t".
        StringBuilder sb = new StringBuilder(data).append(new StringBuilder(data).reverse()).append(pn).append(authToken);
        // The MD5 digest of the UTF-8 bytes, returned as a hexadecimal string.
        return new MD5().digestHex(sb.toString(), StandardCharsets.UTF_8);
    }
}
