/*
 * Copies the trace labels into the headers of the request to be forwarded, returning a new
 * exchange built around the mutated request.
 */
package org.apache.shenyu.plugin.logging.trace.handler;

import java.util.Arrays;

import org.apache.shenyu.plugin.logging.trace.bean.TLogLabelBean;
import org.apache.shenyu.plugin.logging.trace.enums.TLogConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

@Component
public class DivideTraceHandler implements ProxyTraceHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DivideTraceHandler.class);


    @Override
    public ServerWebExchange deal(TLogLabelBean tLogLabelBean, ServerWebExchange exchange) {
        LOGGER.info("DivideTraceHandler deal traceId:{}", tLogLabelBean.getTraceId());
        // Each put replaces whatever the header held under that key, so an incoming tlogSpanId of
        // "3" is overwritten with the label's span id; a null label becomes a one-element list
        // holding null.
        return exchange.mutate().request(originalRequest -> originalRequest.headers(httpHeaders -> {
            httpHeaders.put(TLogConstants.TLOG_TRACE_KEY, Arrays.asList(tLogLabelBean.getTraceId()));
            httpHeaders.put(TLogConstants.PRE_IVK_APP_KEY, Arrays.asList(tLogLabelBean.getPreIvkApp()));
            httpHeaders.put(TLogConstants.PRE_IVK_APP_HOST, Arrays.asList(tLogLabelBean.getPreIvkHost()));
            httpHeaders.put(TLogConstants.PRE_IP_KEY, Arrays.asList(tLogLabelBean.getPreIp()));
            httpHeaders.put(TLogConstants.TLOG_SPANID_KEY, Arrays.asList(tLogLabelBean.getSpanId()));
        })).build();
    }
}
