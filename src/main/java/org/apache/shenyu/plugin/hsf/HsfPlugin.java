/*
 * Calls an HSF service method generically: the request's metadata supplies the service, method,
 * parameter types and version, group and timeout, and the request body supplies the arguments. The
 * body is read fully, the blocking call runs on the bounded elastic scheduler, and the result is
 * written as the response. Proxies are built once per service, version and group and then reused.
 * Any error along the way becomes a 500 failed result.
 */
package org.apache.shenyu.plugin.hsf;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.taobao.hsf.app.api.util.HSFApiConsumerBean;
import com.taobao.hsf.remoting.service.GenericService;
import org.apache.commons.lang3.StringUtils;
import org.apache.shenyu.common.dto.MetaData;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;
import org.apache.shenyu.common.enums.PluginEnum;
import org.apache.shenyu.common.enums.RpcTypeEnum;
import org.apache.shenyu.common.utils.GsonUtils;
import org.apache.shenyu.plugin.api.ShenyuPluginChain;
import org.apache.shenyu.plugin.api.context.ShenyuContext;
import org.apache.shenyu.plugin.api.utils.WebFluxResultUtils;
import org.apache.shenyu.plugin.base.AbstractShenyuPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ServerWebExchange;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Calls the hsf service method that the request's metadata names, generically, with the request body
 * as its arguments, and writes the result as JSON. Sets the {@code param_transform} (the body) and
 * {@code rpc_result} (the result) attributes.
 */
public class HsfPlugin extends AbstractShenyuPlugin {

    private static final Logger LOG = LoggerFactory.getLogger(HsfPlugin.class);

    /**
     * Maps "service:version:group" to an initialised generic proxy, so each combination is built
     * once and then reused.
     */
    private final Map<String, GenericService> services = new ConcurrentHashMap<>();

    @Override
    protected Mono<Void> doExecute(final ServerWebExchange exchange, final ShenyuPluginChain chain,
                                   final SelectorData selector, final RuleData rule) {
        MetaData metaData = exchange.getAttribute("metaData");
        // join merges the body's buffers into one; that buffer is released right after decoding so
        // its memory is returned.
        return DataBufferUtils.join(exchange.getRequest().getBody())
                .map(buffer -> {
                    String body = buffer.toString(StandardCharsets.UTF_8);
                    DataBufferUtils.release(buffer);
                    return body;
                })
                .defaultIfEmpty("")
                .flatMap(body -> {
                    exchange.getAttributes().put("param_transform", body);
                    // The remote call blocks, so it is moved off the event loop. The Optional
                    // wrapper matters because a null result from fromCallable would complete empty
                    // and skip writing any response.
                    return Mono.fromCallable(() -> Optional.ofNullable(invoke(metaData, body))).subscribeOn(Schedulers.boundedElastic());
                })
                .flatMap(result -> {
                    result.ifPresent(value -> exchange.getAttributes().put("rpc_result", value));
                    // A null result is written as-is and leaves rpc_result unset.
                    return WebFluxResultUtils.result(exchange, result.orElse(null));
                })
                .onErrorResume(e -> {
                    LOG.error("[Hsf] {}#{} failed: {}", metaData.getServiceName(), metaData.getMethodName(), e.toString());
                    return WebFluxResultUtils.failedResult(HttpStatus.INTERNAL_SERVER_ERROR.value(), e.getMessage(), exchange);
                });
    }

    @Override
    public int getOrder() {
        return PluginEnum.HSF.getCode();
    }

    @Override
    public String named() {
        return PluginEnum.HSF.getName();
    }

    @Override
    public boolean skip(final ServerWebExchange exchange) {
        ShenyuContext context = exchange.getAttribute("context");
        // Runs only when a context exists and its rpc type is hsf, as HsfShenyuContextDecorator
        // sets it.
        return context == null || !RpcTypeEnum.HSF.getName().equals(context.getRpcType());
    }

    private Object invoke(final MetaData metaData, final String body) {
        // Types are split on commas without trimming. "java.lang.String,java.lang.Integer" gives
        // two types; blank gives none.
        String[] types = StringUtils.isBlank(metaData.getParameterTypes()) ? new String[0] : metaData.getParameterTypes().split(",");
        Object parsed = StringUtils.isBlank(body) ? null : GsonUtils.getInstance().fromJson(body, Object.class);
        // No types means no arguments and the body is ignored. One type takes the whole parsed
        // body as its argument. With two or more types, the body must be a JSON array whose
        // elements are the arguments in order, e.g. ["a",1]; anything else fails the cast.
        Object[] args = types.length == 0 ? new Object[0] : types.length == 1 ? new Object[]{parsed} : ((List<?>) parsed).toArray();
        return service(metaData).$invoke(metaData.getMethodName(), types, args);
    }

    private GenericService service(final MetaData metaData) {
        Map<String, Object> ext = GsonUtils.getInstance().toObjectMap(metaData.getRpcExt());
        String version = (String) ext.get("version");
        String group = (String) ext.get("group");
        // An absent version or group appears as "null" in the key, e.g.
        // "demo.OrderService:null:g1".
        return services.computeIfAbsent(metaData.getServiceName() + ":" + version + ":" + group, key -> {
            HSFApiConsumerBean consumer = new HSFApiConsumerBean();
            consumer.setInterfaceName(metaData.getServiceName());
            consumer.setVersion(version);
            consumer.setGroup(group);
            // Generic mode lets $invoke call by method name and type names without the service
            // interface on the classpath.
            consumer.setGeneric("true");
            // The timeout is applied only when rpcExt holds it as a number.
            if (ext.get("timeout") instanceof Number) {
                consumer.setClientTimeout(((Number) ext.get("timeout")).intValue());
            }
            // Initialisation happens inside computeIfAbsent, so it runs once per key. If it
            // throws, nothing is cached and the next request tries again.
            consumer.init(true);
            return (GenericService) consumer.getObject();
        });
    }
}
