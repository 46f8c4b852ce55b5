package org.apache.shenyu.plugin.idempotent.utils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Computes idempotent keys.
 */
public final class IdempotentKeyUtil {

    private IdempotentKeyUtil() {
    }

    /**
     * The key of a call: the SHA-256 hex (64 characters) of its business type and parameters.
     *
     * @param bizType the business type
     * @param param   the request parameters
     * @return the idempotent key
     */
    public static String calculateIdempotentKey(final String bizType, final String param) {
        // The newline keeps ("ab","c") and ("a","bc") from hashing alike. A null argument is
        // hashed as the text "null".
        return DigestUtils.sha256Hex(bizType + "\n" + param);
    }
}
