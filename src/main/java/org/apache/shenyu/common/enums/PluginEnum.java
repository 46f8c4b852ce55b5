package org.apache.shenyu.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * The gateway's plugins: name, and code as their order.
 */
public enum PluginEnum {

    /**
     * Codes are spaced by 10 so new plugins can be slotted between; CAS uses 45 for that reason.
     */
    X_SG_SIGN(10, "xSgSign"),

    X_SG_AUTH(20, "xSgAuth"),

    TOKEN_CACHE(30, "tokenCache"),

    HEADER_DECRYPT_AUTH(40, "headerDecryptAuth"),

    CAS(45, "cas"),

    PORTAL_AUTH(50, "portalAuth"),

    API_SWITCH(60, "apiSwitch"),

    INTERCEPT(70, "intercept"),

    IDEMPOTENT(80, "idempotent"),

    BUSI_LOG(90, "busiLog"),

    OSS_PROXY(100, "ossProxy"),

    DIVIDE(200, "divide"),

    DUBBO(310, "dubbo"),

    HSF(320, "hsf");

    private final int code;

    private final String name;

    PluginEnum(final int code, final String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * The plugin's order.
     *
     * @return the code
     */
    public int getCode() {
        return code;
    }

    /**
     * The plugin's name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * The plugins whose rules may carry mock data.
     *
     * @return their names
     */
    public static List<String> getCanMockNames() {
        // Arrays.asList is fixed-size: callers cannot add or remove names.
        return Arrays.asList(DIVIDE.getName(), HSF.getName());
    }
}
