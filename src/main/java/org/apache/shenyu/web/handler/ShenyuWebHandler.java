/*
 * Builds a context for each request from its raw path and runs the plugins over the exchange. The
 * constructor sorts the plugins by getOrder once and indexes the decorators by rpc type. handle
 * looks the path up in MetaDataCache and starts from an HTTP context; on a hit it stores the
 * metadata and lets the decorator for its rpc type return the context. Both attributes are put on
 * the exchange before the chain starts, so every plugin can read them. Each request gets its own
 * chain, which holds a cursor into the shared, sorted list.
 */
package org.apache.shenyu.web.handler;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.shenyu.common.dto.MetaData;
import org.apache.shenyu.common.enums.RpcTypeEnum;
import org.apache.shenyu.plugin.api.ShenyuPlugin;
import org.apache.shenyu.plugin.api.ShenyuPluginChain;
import org.apache.shenyu.plugin.api.context.ShenyuContext;
import org.apache.shenyu.plugin.api.context.ShenyuContextDecorator;
import org.apache.shenyu.plugin.base.cache.MetaDataCache;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebHandler;
import reactor.core.publisher.Mono;

/**
 * The gateway's web handler: gives each request its {@code context} and {@code metaData}
 * attributes, then runs the plugins in their order.
 */
public class ShenyuWebHandler implements WebHandler {

    private final List<ShenyuPlugin> plugins;

    private final Map<String, ShenyuContextDecorator> decorators;

    public ShenyuWebHandler(final List<ShenyuPlugin> plugins, final List<ShenyuContextDecorator> decorators) {
        // Sorted once, in ascending order, so a lower getOrder runs earlier; orders 50, 10, 30 run
        // as 10, 30, 50. Stream sorting is stable, so plugins with equal orders keep their
        // injection order.
        this.plugins = plugins.stream().sorted(Comparator.comparingInt(ShenyuPlugin::getOrder)).collect(Collectors.toList());
        // Collectors.toMap throws on a duplicate key, but this merge function keeps the first
        // decorator registered for an rpc type.
        this.decorators = decorators.stream().collect(Collectors.toMap(ShenyuContextDecorator::rpcType, Function.identity(), (a, b) -> a));
    }

    @Override
    public Mono<Void> handle(final ServerWebExchange exchange) {
        // The raw path keeps its percent-encoding, so cached metadata must be keyed by the encoded
        // form, such as "/a%20b" and not "/a b".
        String path = exchange.getRequest().getURI().getRawPath();
        MetaData metaData = MetaDataCache.getInstance().obtain(path);
        ShenyuContext context = new ShenyuContext();
        context.setPath(path);
        context.setHttpMethod(exchange.getRequest().getMethod().name());
        context.setRpcType(RpcTypeEnum.HTTP.getName());
        if (metaData != null) {
            exchange.getAttributes().put("metaData", metaData);
            // If the rpc type has no decorator, the metaData attribute is still set but the
            // context stays as built above, with rpc type HTTP.
            ShenyuContextDecorator decorator = decorators.get(metaData.getRpcType());
            if (decorator != null) {
                context = decorator.decorator(context, metaData);
            }
        }
        exchange.getAttributes().put("context", context);
        // The chain keeps a mutable cursor, so it is created per request; a shared chain would let
        // concurrent requests advance each other's position.
        return new DefaultShenyuPluginChain(plugins).execute(exchange);
    }

    private static class DefaultShenyuPluginChain implements ShenyuPluginChain {

        private final List<ShenyuPlugin> plugins;

        private int index;

        DefaultShenyuPluginChain(final List<ShenyuPlugin> plugins) {
            this.plugins = plugins;
        }

        @Override
        public Mono<Void> execute(final ServerWebExchange exchange) {
            // Deferred so that the skip checks and the plugin call run when the result is
            // subscribed, not when execute is called.
            return Mono.defer(() -> {
                // A plugin continues the chain by calling execute on this same object, and the
                // loop resumes from the cursor. Example with A, which skips, then B: the index
                // goes 0 to 1 past A, then 1 to 2 and B runs; when B calls execute, the index
                // equals the size.
                while (index < plugins.size()) {
                    ShenyuPlugin plugin = plugins.get(index++);
                    if (!plugin.skip(exchange)) {
                        return plugin.execute(exchange, this);
                    }
                }
                // Reached once no plugins are left after the cursor; this completes the Mono
                // without writing anything more.
                return Mono.empty();
            });
        }
    }
}
