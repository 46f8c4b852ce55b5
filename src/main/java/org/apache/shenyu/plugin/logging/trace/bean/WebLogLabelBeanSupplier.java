/*
 * Builds a TLogLabelBean from one incoming exchange, taking each label from its request header and
 * falling back when that header is blank, meaning null, empty or only whitespace. The caller app
 * falls back to the User-Agent header, host and IP to values derived from the exchange, the trace
 * id to a freshly generated id, and the span id to "0".
 */
package org.apache.shenyu.plugin.logging.trace.bean;

import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.shenyu.plugin.base.utils.HostAddressUtils;
import org.apache.shenyu.plugin.logging.trace.enums.TLogConstants;
import org.apache.shenyu.plugin.logging.trace.util.UniqueIdGenerator;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

@Component
public class WebLogLabelBeanSupplier implements Function<ServerWebExchange, TLogLabelBean> {

    @Override
    public TLogLabelBean apply(final ServerWebExchange exchange) {
        TLogLabelBean labelBean = new TLogLabelBean();
        ServerHttpRequest request = exchange.getRequest();
        // initialize preIvkApp from request header
        HttpHeaders headers = request.getHeaders();
        String preIvkApp = headers.getFirst(TLogConstants.PRE_IVK_APP_KEY);
        if (StringUtils.isBlank(preIvkApp)) {
            // Can still be null when the User-Agent header is absent as well.
            preIvkApp = request.getHeaders().getFirst(HttpHeaders.USER_AGENT);
        }
        labelBean.setPreIvkApp(preIvkApp);
        // initialize preIvkHost
        String preIvkHost = headers.getFirst(TLogConstants.PRE_IVK_APP_HOST);
        if (StringUtils.isBlank(preIvkHost)) {
            preIvkHost = HostAddressUtils.acquireHost(exchange);
        }
        labelBean.setPreIvkHost(preIvkHost);
        // initialize preIp
        String preIp = headers.getFirst(TLogConstants.PRE_IP_KEY);
        if (StringUtils.isBlank(preIp)) {
            preIp = HostAddressUtils.acquireIp(exchange);
        }
        labelBean.setPreIp(preIp);
        // initialize traceId if it has not be passed from, then we make a new one.
        String traceId = headers.getFirst(TLogConstants.TLOG_TRACE_KEY);
        // A trace id passed in by an upstream caller is kept so the whole call path shares one id;
        // only a blank one is replaced.
        if (StringUtils.isBlank(traceId)) {
            traceId = UniqueIdGenerator.generateStringId();
        }
        labelBean.setTraceId(traceId);
        // initialize spanId
        String spanId = headers.getFirst(TLogConstants.TLOG_SPANID_KEY);
        // For example, a request with no tlogSpanId header, or with "  " in it, gets span id "0".
        labelBean.setSpanId(StringUtils.defaultIfBlank(spanId, "0"));

        labelBean.setPreIvkHost(HostAddressUtils.acquireHost(exchange));
        
        return labelBean;
    }
}
