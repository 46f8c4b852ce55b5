/*
 * Adds the trace labels to the attachments kept for the Dubbo plugin inside the generalContext
 * exchange attribute, and returns the same exchange with its attributes changed, not a copy.
 */
package org.apache.shenyu.plugin.logging.trace.handler;

import java.util.HashMap;
import java.util.Map;

import org.apache.shenyu.common.enums.PluginEnum;
import org.apache.shenyu.plugin.logging.trace.bean.TLogLabelBean;
import org.apache.shenyu.plugin.logging.trace.enums.TLogConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

@Component
public class DubboTraceHandler implements ProxyTraceHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DubboTraceHandler.class);


    @SuppressWarnings("all")
    @Override
    public ServerWebExchange deal(TLogLabelBean tLogLabelBean, ServerWebExchange exchange) {
        LOGGER.info("DubboTraceHandler deal traceId:{}", tLogLabelBean.getTraceId());
        // When the attribute is absent a new empty map is used, and the put at the end stores it,
        // so the attribute exists after this call.
        Map<String, Map<String, String>> rpcContext = exchange.getAttributeOrDefault("generalContext", new HashMap<String, Map<String, String>>());
        // Attachments already present for Dubbo are kept and only these five keys are overwritten;
        // entries of other plugins in the context are left as they were.
        Map<String, String> attachments = rpcContext.getOrDefault(PluginEnum.DUBBO.getName(), new HashMap<>());
        attachments.put(TLogConstants.TLOG_TRACE_KEY, tLogLabelBean.getTraceId());
        attachments.put(TLogConstants.PRE_IVK_APP_KEY, tLogLabelBean.getPreIvkApp());
        attachments.put(TLogConstants.PRE_IVK_APP_HOST, tLogLabelBean.getPreIvkHost());
        attachments.put(TLogConstants.PRE_IP_KEY, tLogLabelBean.getPreIp());
        attachments.put(TLogConstants.TLOG_SPANID_KEY, tLogLabelBean.getSpanId());
        rpcContext.put(PluginEnum.DUBBO.getName(), attachments);
        exchange.getAttributes().put("generalContext", rpcContext);
        return exchange;
    }
}
