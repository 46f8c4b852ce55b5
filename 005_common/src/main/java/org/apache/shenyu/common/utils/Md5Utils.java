package org.apache.shenyu.common.utils;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 digests.
 */
public final class Md5Utils {

    private Md5Utils() {
    }

    /**
     * The MD5 of the UTF-8 bytes of the text, as lowercase hex.
     *
     * @param src the text
     * @return the hex digest
     */
    public static String md5(final String src) {
        return DigestUtils.md5Hex(src.getBytes(StandardCharsets.UTF_8));
    }
}
