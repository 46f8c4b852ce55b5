package org.apache.shenyu.admin.service;

/**
 * Checks whether the caller is allowed to read selector or rule data.
 */
public interface DataPermissionChecker {

    /**
     * Requires access to a selector.
     *
     * @param selectorId selector identifier
     * @param namespaceId namespace identifier of the selector
     */
    void requireSelectorReadable(String selectorId, String namespaceId);

    /**
     * Requires access to a rule.
     *
     * @param ruleId rule identifier
     * @param namespaceId namespace identifier of the rule
     */
    void requireRuleReadable(String ruleId, String namespaceId);
}
