/*
 * Forwards an HTTP request to one upstream of the matched selector and streams the upstream's
 * status, headers and body back as the gateway's own response. Upstream lists come from the cache
 * that DividePluginDataHandler fills per selector id. Non-HTTP requests pass down the chain
 * untouched. Failures of the forward become ResponseStatusExceptions: 504 on timeout, 502
 * otherwise. An empty upstream list gives 503.
 */
package org.apache.shenyu.plugin.divide;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeoutException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;
import org.apache.shenyu.common.enums.PluginEnum;
import org.apache.shenyu.common.enums.RpcTypeEnum;
import org.apache.shenyu.plugin.api.ShenyuPluginChain;
import org.apache.shenyu.plugin.api.context.ShenyuContext;
import org.apache.shenyu.plugin.base.AbstractShenyuPlugin;
import org.apache.shenyu.plugin.divide.handler.DividePluginDataHandler;
import org.apache.shenyu.plugin.divide.model.DivideUpstream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;
import reactor.core.publisher.Mono;

/**
 * Forwards http requests to an upstream of the matched selector and writes its answer back.
 * Sets the {@code httpDomain} (protocol + upstreamUrl) and {@code httpUri} attributes.
 */
public class DividePlugin extends AbstractShenyuPlugin {

    private static final Logger LOG = LoggerFactory.getLogger(DividePlugin.class);

    /**
     * One shared client sends every forwarded request; nothing per request is stored on it.
     */
    private final WebClient webClient;

    /**
     * Applied after exchangeToMono, so the limit covers both the upstream call and writing its
     * body back to the caller.
     */
    private final Duration timeout;

    public DividePlugin(final WebClient webClient, final Duration timeout) {
        this.webClient = webClient;
        this.timeout = timeout;
    }

    @Override
    protected Mono<Void> doExecute(final ServerWebExchange exchange, final ShenyuPluginChain chain,
                                   final SelectorData selector, final RuleData rule) {
        ShenyuContext context = exchange.getAttribute("context");
        // A missing context does not skip the plugin; only a context whose rpc type is something
        // other than HTTP hands the request on.
        if (context != null && !RpcTypeEnum.HTTP.getName().equals(context.getRpcType())) {
            return chain.execute(exchange);
        }
        // Keyed by selector id, the same key DividePluginDataHandler uses when a selector's handle
        // is synced.
        List<DivideUpstream> upstreams = DividePluginDataHandler.CACHED_UPSTREAMS.get().obtainHandle(selector.getId());
        if (CollectionUtils.isEmpty(upstreams)) {
            LOG.error("[Divide] no upstream for selector {}", selector.getName());
            return Mono.error(new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "no upstream for selector " + selector.getName()));
        }
        // Picks uniformly at random with no weighting; with three upstreams, nextInt(3) yields
        // index 0, 1 or 2.
        DivideUpstream upstream = upstreams.get(ThreadLocalRandom.current().nextInt(upstreams.size()));
        ServerHttpRequest request = exchange.getRequest();
        String domain = upstream.getProtocol() + upstream.getUpstreamUrl();
        String query = request.getURI().getRawQuery();
        // Raw path and raw query keep the caller's percent-encoding, so it is not decoded and then
        // encoded a second time.
        URI uri = URI.create(domain + request.getURI().getRawPath() + (query == null ? "" : "?" + query));
        // Stored before the call starts, so these attributes are present even when forwarding
        // fails.
        exchange.getAttributes().put("httpDomain", domain);
        exchange.getAttributes().put("httpUri", uri);
        ServerHttpResponse response = exchange.getResponse();
        return webClient.method(request.getMethod()).uri(uri)
                .headers(headers -> {
                    headers.addAll(request.getHeaders());
                    // The caller's Host names the gateway; dropping it lets the client set the
                    // Host of the chosen upstream instead.
                    headers.remove(HttpHeaders.HOST);
                })
                .body(BodyInserters.fromDataBuffers(request.getBody()))
                .exchangeToMono(answer -> {
                    response.setStatusCode(answer.statusCode());
                    response.getHeaders().putAll(answer.headers().asHttpHeaders());
                    // The gateway's server picks its own framing when it writes the body, so the
                    // upstream's transfer encoding is not copied.
                    response.getHeaders().remove(HttpHeaders.TRANSFER_ENCODING);
                    return response.writeWith(answer.bodyToFlux(DataBuffer.class));
                })
                .timeout(timeout)
                .onErrorMap(e -> !(e instanceof ResponseStatusException), e -> {
                    LOG.error("[Divide] forwarding to {} failed: {}", uri, e.toString());
                    HttpStatus status = e instanceof TimeoutException ? HttpStatus.GATEWAY_TIMEOUT : HttpStatus.BAD_GATEWAY;
                    return new ResponseStatusException(status, "upstream " + domain + " failed: " + e.getMessage(), e);
                });
    }

    @Override
    public int getOrder() {
        return PluginEnum.DIVIDE.getCode();
    }

    @Override
    public String named() {
        return PluginEnum.DIVIDE.getName();
    }
}
