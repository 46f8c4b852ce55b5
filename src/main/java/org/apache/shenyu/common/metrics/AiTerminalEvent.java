package org.apache.shenyu.common.metrics;

import org.apache.shenyu.common.dto.AgentRequestContext;

/**
 * Metadata-only final LLM request outcome. It deliberately contains no prompt, message,
 * header, response body, or credential material.
 */
public record AiTerminalEvent(
        AgentRequestContext context,
        AiCallOutcome outcome,
        Integer httpStatus,
        long elapsedMillis,
        int attemptCount,
        AiUsage usage
) {

}
