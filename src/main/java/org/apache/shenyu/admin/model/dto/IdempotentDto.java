/*
 * Carries idempotency settings; only the enabled flag is a nullable Boolean without a default.
 */
package org.apache.shenyu.admin.model.dto;

import lombok.Data;

@Data
public class IdempotentDto {

    private Boolean idempotentEnabled;

    private long timeout = 20000L;

    private boolean clearRecords = false;
}
