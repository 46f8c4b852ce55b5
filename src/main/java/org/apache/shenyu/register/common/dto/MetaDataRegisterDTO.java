/*
 * Carries one method's registration as a Lombok bean with a builder, a no-arg constructor and an
 * all-args constructor. Fields left unset in the builder are null, except the two primitive
 * booleans, enabled and registerMetaData, which default to false.
 */
package org.apache.shenyu.register.common.dto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One interface method's metadata, as a client registers it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MetaDataRegisterDTO {

    private String appName;

    private String contextPath;

    private String path;

    private String pathDesc;

    private String rpcType;

    private String serviceName;

    private String methodName;

    private String ruleName;

    private String parameterTypes;

    private String rpcExt;

    private boolean enabled;

    private String host;

    private Integer port;

    private String group;

    private String version;

    private String handler;

    private String registerIpPort;

    private boolean registerMetaData;

    private Map<String, Map<String, String>> userInfoMap;

    private String functionDesc;
}
