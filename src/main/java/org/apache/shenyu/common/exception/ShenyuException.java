/*
 * Unchecked gateway exception built from a message, a cause or both, so callers need not declare
 * it.
 */
package org.apache.shenyu.common.exception;

/**
 * The gateway's runtime exception.
 */
public class ShenyuException extends RuntimeException {

    private static final long serialVersionUID = 8068509879445395353L;

    public ShenyuException(final String message) {
        super(message);
    }

    /**
     * IpUtils.getHost wraps its IOException through this.
     */
    public ShenyuException(final Throwable cause) {
        super(cause);
    }

    public ShenyuException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
