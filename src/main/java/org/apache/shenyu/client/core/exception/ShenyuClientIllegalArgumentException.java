package org.apache.shenyu.client.core.exception;

import org.apache.shenyu.common.exception.ShenyuException;

/**
 * A client registration setting is missing or wrong.
 */
public class ShenyuClientIllegalArgumentException extends ShenyuException {

    private static final long serialVersionUID = -4171386427151437402L;

    /**
     * Carries only a message; no cause is kept.
     */
    public ShenyuClientIllegalArgumentException(final String message) {
        super(message);
    }
}
