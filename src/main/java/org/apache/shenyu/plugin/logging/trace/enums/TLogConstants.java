package org.apache.shenyu.plugin.logging.trace.enums;

/**
 * Header and context key names shared by the trace handlers. Receiving services read these exact
 * strings, so renaming a value breaks trace propagation.
 */
public interface TLogConstants {

    /**
     * tlog trace key.
     */
    String TLOG_TRACE_KEY = "tlogTraceId";
    /**
     * tlog span Id Key.
     */
    String TLOG_SPANID_KEY = "tlogSpanId";
    /**
     * curr ip key.
     */
    String CURR_IP_KEY = "currIp";
    /**
     * pre invoke app key.
     */
    String PRE_IVK_APP_KEY = "preIvkApp";
    /**
     * pre invoke app's host key.
     */
    String PRE_IVK_APP_HOST = "preIvkHost";
    /**
     * pre invoke app's ip.
     */
    String PRE_IP_KEY = "preIp";
    /**
     * unknown str.
     */
    String UNKNOWN = "NONE";

    /**
     * mdc tlog key.
     */
    String MDC_KEY = "tl";

    /**
     * webflux exchange.
     */
    String WEBFLUX_EXCHANGE = "exchange";
}
