/*
 * Stand-in for Alibaba HSF's address-not-found exception: thrown by the HSF stand-in when the
 * backend stand-in cannot be reached.
 */
package com.taobao.hsf.exception;

/**
 * No address of the service could be found.
 */
public class HSFServiceAddressNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public HSFServiceAddressNotFoundException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
