package org.apache.shenyu.plugin.logging.trace.handler;

import org.apache.shenyu.plugin.logging.trace.bean.TLogLabelBean;
import org.springframework.web.server.ServerWebExchange;

/**
 * Adds trace data to an exchange and returns the exchange that later steps should use.
 */
public interface ProxyTraceHandler {

    /**
     * deal Trace data.
     * @param tLogLabelBean tLogLabelBean
     * @param exchange ServerWebExchange
     * @return ServerWebExchange
     */
    ServerWebExchange deal(TLogLabelBean tLogLabelBean, ServerWebExchange exchange);
}
