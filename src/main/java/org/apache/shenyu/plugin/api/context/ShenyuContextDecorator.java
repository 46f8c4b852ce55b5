package org.apache.shenyu.plugin.api.context;

import org.apache.shenyu.common.dto.MetaData;

/**
 * Fills the context of a request whose metadata is of this decorator's rpc type.
 */
public interface ShenyuContextDecorator {

    /**
     * Decorates the context.
     *
     * @param shenyuContext the context
     * @param metaData      the request's metadata
     * @return the context
     */
    ShenyuContext decorator(ShenyuContext shenyuContext, MetaData metaData);

    /**
     * The rpc type this decorator is for.
     *
     * @return the rpc type
     */
    String rpcType();
}
