package org.apache.shenyu.plugin.api.context;

import lombok.Data;

/**
 * The request's context, kept in the exchange attribute {@code context}.
 */
@Data
public class ShenyuContext {

    private String path;

    private String httpMethod;

    /**
     * A plain string, not an RpcTypeEnum constant.
     */
    private String rpcType;

    private String module;

    private String method;
}
