package org.apache.shenyu.admin.service;

/**
 * Checks whether the caller is allowed to read selector or rule data.
 */
public interface DataPermissionChecker {

    /**
     * Requires access to a selector.
     *
     * @param userId callers user identifier
     * @param selectorId selector identifier
     */
    void requireSelectorReadable(String userId, String selectorId);

    /**
     * Requires access to a rule.
     *
     * @param userId callers user identifier
     * @param ruleId rule identifier
     */
    void requireRuleReadable(String userId, String ruleId);
}
