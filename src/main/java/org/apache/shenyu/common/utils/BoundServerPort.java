/*
 * Yields the port only when it is positive and the namespace is not "management"; otherwise the
 * result is empty.
 */
package org.apache.shenyu.common.utils;

import java.util.OptionalInt;

public final class BoundServerPort {

    public static final String MANAGEMENT_NAMESPACE = "management";

    private BoundServerPort() {
    }

    public static OptionalInt resolve(final String serverNamespace, final int port) {
        return !MANAGEMENT_NAMESPACE.equals(serverNamespace) && port > 0 ? OptionalInt.of(port) : OptionalInt.empty();
    }
}
