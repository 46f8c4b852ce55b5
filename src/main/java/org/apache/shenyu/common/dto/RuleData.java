package org.apache.shenyu.common.dto;

import java.util.List;

import lombok.Data;

/**
 * Rule data of a selector.
 */
@Data
public class RuleData {

    private String id;

    private String name;

    private String pluginName;

    private String selectorId;

    /**
     * 0: all conditions (and), 1: any condition (or).
     */
    private Integer matchMode;

    private Integer sort;

    private Boolean enabled;

    private String handle;

    /**
     * Named conditionDataList here but conditionList in SelectorData; their JSON field names
     * differ too.
     */
    private List<ConditionData> conditionDataList;
}
