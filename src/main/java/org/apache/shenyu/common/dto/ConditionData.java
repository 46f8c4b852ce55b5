package org.apache.shenyu.common.dto;

import lombok.Data;

/**
 * One condition of a selector or a rule.
 */
@Data
public class ConditionData {

    /**
     * Where the value comes from: uri or header.
     */
    private String paramType;

    /**
     * The operator: = or match.
     */
    private String operator;

    /**
     * The header's name (header conditions only).
     */
    private String paramName;

    /**
     * Compared, under the operator, with the uri or the named header's value.
     */
    private String paramValue;
}
