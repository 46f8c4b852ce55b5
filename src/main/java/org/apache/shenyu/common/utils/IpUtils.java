package org.apache.shenyu.common.utils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.apache.shenyu.common.exception.ShenyuException;

/**
 * Host address helpers.
 */
public final class IpUtils {

    private IpUtils() {
    }

    /**
     * Whether the host is a complete IPv4 address.
     *
     * @param host the host
     * @return true if it is
     */
    public static boolean isCompleteHost(final String host) {
        return host != null && host.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }

    /**
     * This machine's first non-loopback IPv4 address starting with the filter (any if blank),
     * else the local host's address.
     *
     * @param filterHost the address prefix, may be blank
     * @return the address
     */
    public static String getHost(final String filterHost) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()
                            && (StringUtils.isBlank(filterHost) || address.getHostAddress().startsWith(filterHost))) {
                        return address.getHostAddress();
                    }
                }
            }
            // Used when no interface matches; the result may be a loopback address.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (IOException e) {
            // Socket and unknown-host errors are IOExceptions, rethrown unchecked.
            throw new ShenyuException(e);
        }
    }
}
