package org.apache.shenyu.plugin.divide.model;

import lombok.Data;

/**
 * An upstream of a divide selector, e.g. {@code {"upstreamUrl":"127.0.0.1:8080","protocol":"http://"}}.
 */
@Data
public class DivideUpstream {

    private String upstreamUrl;

    /**
     * Includes "://", because DividePlugin joins it directly to upstreamUrl.
     */
    private String protocol;
}
