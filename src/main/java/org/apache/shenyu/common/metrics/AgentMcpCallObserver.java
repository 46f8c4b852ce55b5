package org.apache.shenyu.common.metrics;

/**
 * Records terminal MCP tool-call outcomes.
 */
@FunctionalInterface
public interface AgentMcpCallObserver {

    /**
     * Terminal outcome of an MCP tool call.
     */
    enum Outcome {
        /**
         * Differs from AgentRuntimeMetrics.Outcome: this set has SERVER_ERROR instead of ERROR,
         * and no RATE_LIMITED.
         */
        SUCCESS,
        TOOL_ERROR,
        REJECTED,
        SERVER_ERROR,
        TIMEOUT,
        CANCELLED
    }

    /**
     * Record one terminal outcome.
     *
     * @param outcome terminal outcome
     * @param elapsedMillis tool-call duration
     */
    void record(Outcome outcome, long elapsedMillis);
}
