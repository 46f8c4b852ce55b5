package org.apache.shenyu.common.enums;

/**
 * The HTTP method an API is called by.
 */
public enum ApiHttpMethodEnum {

    /**
     * Not called over HTTP (an RPC API).
     */
    NOT_HTTP
}
