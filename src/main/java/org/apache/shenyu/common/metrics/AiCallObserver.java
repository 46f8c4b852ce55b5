package org.apache.shenyu.common.metrics;

/**
 * Receives one immutable record for each terminal LLM call outcome, across SUCCESS, every agent-defined
 * failure, and cancellation. Implementations must not retain mutable references to inputs and must keep
 * failures isolated from the caller's response path.
 */
@FunctionalInterface
public interface AiCallObserver {

    /**
     * Record an already scoped LLM outcome exactly once.
     *
     * @param event immutable non-null metadata; never prompts, headers, bodies, or credentials
     */
    void record(AiTerminalEvent event);

    /**
     * The per-attempt hook is optional and ignored by default, so an implementation interested
     * only in final outcomes provides record alone.
     */
    default void recordAttempt(final AiAttemptEvent event) {
    }
}
