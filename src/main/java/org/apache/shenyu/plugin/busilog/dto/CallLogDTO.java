/*
 * Lombok's @Data generates the accessors, equals, hashCode and toString for one call's log fields.
 * Response time is the only numeric field; everything else, including the validity flag and the
 * parameter snapshots, is kept as plain strings.
 */
package org.apache.shenyu.plugin.busilog.dto;

import lombok.Data;

/**
 * A call log record: one call of a service through the gateway.
 */
@Data
public class CallLogDTO {

    private String systemCode;

    private String busiCode;

    private String callType;

    private String protoType;

    private String reqType;

    private String respStatus;

    private String respStatusDesc;

    private Long respTime;

    private String inputParams;

    private String beforeInputParams;

    private String outputParams;

    private String afterOutputParams;

    private String isValid;

    private String primaryField4;

    private String primaryField5;
}
