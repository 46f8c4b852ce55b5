/*
 * Holds the fields of one business log record; Lombok's @Data generates the getters, setters,
 * equals, hashCode and toString, so the class has no hand-written methods.
 */
package org.apache.shenyu.plugin.busilog.dto;

import java.util.Date;

import lombok.Data;

/**
 * A business operation log record.
 */
@Data
public class BusiLogDTO {

    private String moduleName;

    private String operat;

    private Date operatTime;

    private Long operater;

    private String loginUserName;

    private String className;

    private String ip;

    private String reqData;

    private Long tenantId;

    private String busiName;

    /**
     * A boxed Long, so null means not set rather than zero.
     */
    private Long consuming;

    private String browser;

    private String macOs;

    private String rspData;

    private String rspCode;

    private String isSensitive;

    private String message;

    private String service;

    private String operatObj;

    private Boolean isDesensitize;
}
