/*
 * Builds error answers as a CustomizeShenyuEntity; format and result pass answers through
 * unchanged.
 */
package org.apache.shenyu.plugin.api.result;

/**
 * The default answers: a {@link CustomizeShenyuEntity}.
 */
public class DefaultShenyuResult implements ShenyuResult<CustomizeShenyuEntity> {

    @Override
    public CustomizeShenyuEntity error(final int code, final String message, final Object object) {
        // Code 500 is stored as "500".
        return new CustomizeShenyuEntity(String.valueOf(code), message, object);
    }
}
