/*
 * Gathers the trace labels for each request and passes them on to the proxied call. The labels are
 * built once by the supplier; then every ProxyTraceHandler bean is fetched from the application
 * context and the exchange is threaded through them, each handler receiving the exchange the
 * previous one returned. The trace id is stored under two exchange attributes, and the chain
 * continues with the last exchange produced.
 */
package org.apache.shenyu.plugin.logging.trace;

import java.util.Map;

import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;
import org.apache.shenyu.plugin.api.ShenyuPluginChain;
import org.apache.shenyu.plugin.base.AbstractShenyuPlugin;
import org.apache.shenyu.plugin.logging.trace.bean.TLogLabelBean;
import org.apache.shenyu.plugin.logging.trace.bean.WebLogLabelBeanSupplier;
import org.apache.shenyu.plugin.logging.trace.handler.ProxyTraceHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * Builds the trace labels of a request and hands them to every {@link ProxyTraceHandler}.
 */
@Component
public class LoggingTracePlugin extends AbstractShenyuPlugin implements ApplicationContextAware {


    private static final Logger LOGGER = LoggerFactory.getLogger(LoggingTracePlugin.class);

    @Autowired
    private WebLogLabelBeanSupplier webLogLabelBeanSupplier;
    
    /**
     * Set by Spring through setApplicationContext and read on every request to look up the handler
     * beans.
     */
    private ApplicationContext applicationContext;

    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    protected Mono<Void> doExecute(final ServerWebExchange exchange, final ShenyuPluginChain chain,
                                   final SelectorData selector, final RuleData rule) {
        ServerWebExchange nextExchange = exchange;
        // Starts empty so the error log has a value if the failure comes before this header is
        // read; an absent header makes getFirst return null instead.
        String appKey = "";
        try {
            appKey = exchange.getRequest().getHeaders().getFirst("appKey");
            TLogLabelBean tLogLabelBean = webLogLabelBeanSupplier.apply(exchange);
            
            // proxy trace
            Map<String, ProxyTraceHandler> proxyTraceHandlerMap = applicationContext.getBeansOfType(ProxyTraceHandler.class);
            for (Map.Entry<String, ProxyTraceHandler> entry : proxyTraceHandlerMap.entrySet()) {
                nextExchange = entry.getValue().deal(tLogLabelBean, nextExchange);
            }
            nextExchange.getAttributes().put("traceId", tLogLabelBean.getTraceId());
            nextExchange.getAttributes().put("shenyu-agent-trace-id", tLogLabelBean.getTraceId());
        } catch (Exception e) {
            LOGGER.error("appKey:{} | headers:{} | url:{} | dealLoggingTraceError:{}", appKey,
                    exchange.getRequest().getHeaders(), exchange.getRequest().getURI(), e.getMessage(), e);
        }
        return chain.execute(nextExchange);
    }

    @Override
    public String named() {
        return "loggingTrace";
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
