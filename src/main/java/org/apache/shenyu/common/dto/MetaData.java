package org.apache.shenyu.common.dto;

import lombok.Data;

/**
 * Metadata of a registered service method, looked up by path.
 */
@Data
public class MetaData {

    private String id;

    private String appName;

    private String contextPath;

    private String path;

    private String rpcType;

    private String serviceName;

    private String methodName;

    private String parameterTypes;

    private String rpcExt;

    /**
     * A Boolean that may be null, so unboxing it can throw.
     */
    private Boolean enabled;
}
