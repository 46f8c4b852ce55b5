/*
 * Marks a request's context as an HSF call by copying the metadata's app name and method name and
 * setting rpc type hsf. That rpc type makes HsfPlugin run and DividePlugin pass the request on.
 */
package org.apache.shenyu.plugin.hsf.context;

import org.apache.shenyu.common.dto.MetaData;
import org.apache.shenyu.common.enums.RpcTypeEnum;
import org.apache.shenyu.plugin.api.context.ShenyuContext;
import org.apache.shenyu.plugin.api.context.ShenyuContextDecorator;

/**
 * Fills the context of a request whose metadata is an hsf service method.
 */
public class HsfShenyuContextDecorator implements ShenyuContextDecorator {

    @Override
    public ShenyuContext decorator(final ShenyuContext shenyuContext, final MetaData metaData) {
        shenyuContext.setModule(metaData.getAppName());
        shenyuContext.setMethod(metaData.getMethodName());
        shenyuContext.setRpcType(RpcTypeEnum.HSF.getName());
        return shenyuContext;
    }

    @Override
    public String rpcType() {
        return RpcTypeEnum.HSF.getName();
    }
}
