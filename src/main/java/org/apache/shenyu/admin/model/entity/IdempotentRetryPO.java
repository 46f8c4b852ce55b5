/*
 * Lombok data holder for an idempotent request and its retry state; the retry mapper takes it both
 * as a row to write and as query conditions.
 */
package org.apache.shenyu.admin.model.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class IdempotentRetryPO implements Serializable {

    /**
     * A fixed version id keeps serialized instances compatible when fields change.
     */
    private static final long serialVersionUID = 1249232721790667416L;

    private Long id;

    private String idempotentKey;

    private String requestPath;

    private String requestIp;

    private String requestBody;

    private String responseBody;

    private String failReason;

    private Integer status;

    private Integer requestTimes;

    private Date requestTime;

    private Date requestTimeStart;

    private Date requestTimeEnd;

    private Date updateTime;

    private Date updateTimeStart;

    private Date updateTimeEnd;

    private String orderBy;

}
