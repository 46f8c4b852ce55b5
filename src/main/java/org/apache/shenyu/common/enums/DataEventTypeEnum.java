package org.apache.shenyu.common.enums;

/**
 * The kinds of data change.
 */
public enum DataEventTypeEnum {

    /**
     * The change kinds that accompany synced data events.
     */
    CREATE,

    UPDATE,

    DELETE
}
