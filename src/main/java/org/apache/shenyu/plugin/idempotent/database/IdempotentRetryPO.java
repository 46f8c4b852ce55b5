package org.apache.shenyu.plugin.idempotent.database;

import lombok.Data;

/**
 * A row of the idempotent_retry table; times are "yyyy-MM-dd HH:mm:ss" strings.
 */
@Data
public class IdempotentRetryPO {

    /**
     * The same key that IdempotentKeyUtil computes for each request.
     */
    private String idempotentKey;

    private String requestPath;

    private String requestIp;

    private String requestBody;

    private String responseBody;

    private String failReason;

    private Integer status;

    private Integer requestTimes;

    private String requestTime;

    private String updateTime;
}
