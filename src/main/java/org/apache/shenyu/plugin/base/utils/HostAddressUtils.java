package org.apache.shenyu.plugin.base.utils;

import java.net.InetSocketAddress;

import org.springframework.web.server.ServerWebExchange;

/**
 * The address of a request's caller.
 */
public final class HostAddressUtils {

    private HostAddressUtils() {
    }

    /**
     * The caller's host, as the connection names it (no name lookup).
     *
     * @param exchange the exchange
     * @return the host, or null when the request has no remote address
     */
    public static String acquireHost(final ServerWebExchange exchange) {
        InetSocketAddress address = exchange.getRequest().getRemoteAddress();
        // getHostString gives the host name if the address was made from one, otherwise the
        // literal IP, with no reverse lookup.
        return address == null ? null : address.getHostString();
    }

    /**
     * The caller's IP address.
     *
     * @param exchange the exchange
     * @return the IP, or null when the request has no remote address
     */
    public static String acquireIp(final ServerWebExchange exchange) {
        InetSocketAddress address = exchange.getRequest().getRemoteAddress();
        // getAddress is null for an unresolved address; null is returned then instead of throwing.
        return address == null || address.getAddress() == null ? null : address.getAddress().getHostAddress();
    }
}
