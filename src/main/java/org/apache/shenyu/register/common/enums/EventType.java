package org.apache.shenyu.register.common.enums;

/**
 * The kind of a registration event.
 */
public enum EventType {

    /**
     * This is the only constant, so every event that is set carries this kind.
     */
    REGISTER
}
