package org.apache.shenyu.plugin.base.utils;

import org.apache.shenyu.common.dto.RuleData;

/**
 * The key a rule's handle is cached under.
 */
public enum CacheKeyUtils {

    INST;

    /**
     * The rule's key.
     *
     * @param ruleData the rule
     * @return its key: selector id and rule id
     */
    public String getKey(final RuleData ruleData) {
        // Selector id, then rule id; selector "1" and rule "2" give "1_2". Handles must be stored
        // under the same format to be found.
        return ruleData.getSelectorId() + "_" + ruleData.getId();
    }
}
