package org.apache.shenyu.common.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Path helpers.
 */
public final class UriUtils {

    private UriUtils() {
    }

    /**
     * Gives a path its leading slash.
     *
     * @param name the path
     * @return the path, starting with "/"
     */
    public static String repairData(final String name) {
        // "a/b" becomes "/a/b"; a path already starting with "/" is returned unchanged.
        return StringUtils.startsWith(name, "/") ? name : "/" + name;
    }
}
