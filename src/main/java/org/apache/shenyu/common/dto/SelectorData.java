package org.apache.shenyu.common.dto;

import java.util.List;

import lombok.Data;

/**
 * Selector data of a plugin.
 */
@Data
public class SelectorData {

    private String id;

    private String pluginId;

    private String pluginName;

    private String name;

    /**
     * 0: all conditions (and), 1: any condition (or).
     */
    private Integer matchMode;

    private Integer sort;

    private Boolean enabled;

    private String handle;

    /**
     * Named conditionList here but conditionDataList in RuleData.
     */
    private List<ConditionData> conditionList;
}
