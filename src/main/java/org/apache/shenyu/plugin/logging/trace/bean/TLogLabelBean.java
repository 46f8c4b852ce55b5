package org.apache.shenyu.plugin.logging.trace.bean;

import lombok.Data;

/**
 * The trace labels a request carries to the upstream.
 */
@Data
public class TLogLabelBean {

    /**
     * Filled by WebLogLabelBeanSupplier, which falls back when a header value is blank.
     */
    private String preIvkApp;

    private String preIvkHost;

    private String preIp;

    private String traceId;

    private String spanId;
}
