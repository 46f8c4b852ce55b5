package org.apache.shenyu.common.dto.convert.rule;

/**
 * A plugin rule's handle, parsed from the rule's handle JSON.
 */
public interface RuleHandle {
}
