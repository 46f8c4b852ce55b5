package org.apache.shenyu.common.dto.convert.rule.impl;

import lombok.Data;

/**
 * The idempotent plugin's rule handle.
 */
@Data
public class IdempotentRuleHandle {

    /**
     * The business type, part of the idempotent key.
     */
    private String bizType;
}
