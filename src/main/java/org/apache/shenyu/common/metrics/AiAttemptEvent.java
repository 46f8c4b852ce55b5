package org.apache.shenyu.common.metrics;

import org.apache.shenyu.common.dto.AgentRequestContext;

/**
 * Metadata-only terminal outcome of one upstream LLM attempt.
 */
public record AiAttemptEvent(AgentRequestContext context, int attemptNumber, Kind kind, String provider, String protocol,
                             boolean streaming, AiCallOutcome outcome, Integer httpStatus, long elapsedMillis,
                             AiUsage usage) {

    /**
     * Attempt roles.
     */
    public enum Kind { PRIMARY, RETRY, FALLBACK }
}
