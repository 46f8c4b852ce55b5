package org.apache.shenyu.common.dto.convert.rule.impl;

import lombok.Data;

/**
 * The intercept plugin's rule handle.
 */
@Data
public class InterceptRuleHandle {

    /**
     * Seconds within which the same request is answered as a repeat.
     */
    private Integer intervalTime;
}
