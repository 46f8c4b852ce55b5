package org.apache.shenyu.common.metrics;

/**
 * Outcome set for one outbound AI provider call.
 */
public enum AiCallOutcome {
    /**
     * Unlike the MCP outcome set, this has RATE_LIMITED and no TOOL_ERROR.
     */
    SUCCESS,
    REJECTED,
    RATE_LIMITED,
    TIMEOUT,
    CANCELLED,
    ERROR
}
