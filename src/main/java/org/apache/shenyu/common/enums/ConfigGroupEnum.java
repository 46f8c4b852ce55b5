package org.apache.shenyu.common.enums;

/**
 * The groups of synced data, in the order the gateway loads them.
 */
public enum ConfigGroupEnum {

    /**
     * Keep this order; the class comment ties the load order to it.
     */
    PLUGIN,

    SELECTOR,

    RULE,

    META_DATA,

    APP_AUTH;

    /**
     * The Redis channel on which the admin side announces each data change.
     */
    public static final String CHANGED_CHANNEL = "{SHENYU}:CHANGED";
}
