package org.apache.shenyu.common.utils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 helpers.
 */
public final class Md5Utils {

    private Md5Utils() {
    }

    /**
     * The MD5 of a string's UTF-8 bytes.
     *
     * @param src the string
     * @return the lower-case hex MD5
     */
    public static String md5(final String src) {
        // Always 32 lower-case hex characters.
        return DigestUtils.md5Hex(src);
    }
}
