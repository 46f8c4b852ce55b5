package org.apache.shenyu.common.constant;

/**
 * Constants shared by the plugins.
 */
public final class Constants {

    /**
     * What Redis' SETNX answers when the key already existed (the lock is held).
     */
    public static final Long REDIS_LOCK_FLAG = 0L;

    /**
     * The class only holds constants, so it cannot be instantiated.
     */
    private Constants() {
    }
}
