package org.apache.shenyu.common.metrics;

/**
 * Shared bounded bindings for runtime instruments.
 * Tenant, session, request, selector, rule, provider, and JSON-RPC inputs must never become label values.
 */
public interface AgentRuntimeMetrics {

    /**
     * The key is the interface's fully qualified name, so renaming or moving the interface changes
     * it.
     */
    String KEY = AgentRuntimeMetrics.class.getName();

    /**
     * Works only while every method has a default no-op body; adding an abstract method breaks
     * this anonymous class.
     */
    AgentRuntimeMetrics NOOP = new AgentRuntimeMetrics() { };

    /**
     * Bounded traffic type used by runtime instruments.
     */
    enum Traffic { MCP, LLM }

    /**
     * Bounded terminal outcome used by runtime instruments.
     * RATE_LIMITED distinguishes LLM HTTP 429 without adding status-code cardinality.
     */
    enum Outcome { SUCCESS, TOOL_ERROR, ERROR, TIMEOUT, CANCELLED, REJECTED, RATE_LIMITED }

    /**
     * Bounded terminal reason category.
     */
    enum Reason { NONE, AUTHENTICATION, AUTHORIZATION, RESOURCE_LIMIT, CATALOG_UNAVAILABLE, PROTOCOL, OTHER }

    /**
     * Bounded authentication source.
     */
    enum AuthenticationSource { KEY_AUTH }

    /**
     * Bounded authentication rejection reason.
     * {@code CREDENTIAL_REJECTED} is a client decision; {@code INVALID_CONFIGURATION} is an
     * operator fault. Free text, subjects, and HTTP statuses are never labels.
     */
    enum AuthenticationReason { CREDENTIAL_REJECTED, INVALID_CONFIGURATION }

    /**
     * Record one accepted request.
     *
     * @param traffic non-null bounded traffic kind
     */
    default void started(final Traffic traffic) { }

    /**
     * Record one terminal request outcome.
     *
     * @param traffic non-null bounded traffic kind
     * @param outcome non-null bounded terminal outcome
     * @param reason non-null bounded failure or operator category
     * @param elapsedMillis non-negative owning-request duration
     */
    default void finished(final Traffic traffic, final Outcome outcome, final Reason reason, final long elapsedMillis) { }

    /**
     * Record one upstream attempt.
     */
    default void attempt(final AiAttemptEvent.Kind kind, final Outcome outcome, final long elapsedMillis) { }

    /**
     * Record a catalog availability transition.
     */
    default void catalog(final boolean available) { }

    /**
     * Record one rejected authentication decision.
     * The subject, credential, and HTTP status must never become metric labels.
     *
     * @param source non-null bounded authentication source
     * @param reason non-null bounded rejection reason
     */
    default void authenticationRejected(final AuthenticationSource source, final AuthenticationReason reason) { }

    /**
     * Apply runtime instrumentation without making request correctness depend on metrics infrastructure.
     */
    static void safely(final Runnable callback) {
        // Only unchecked exceptions are swallowed; Errors still propagate. A null callback throws
        // NullPointerException inside the try and is swallowed too.
        try {
            callback.run();
        } catch (final RuntimeException ignored) {
            // Metrics failures must not alter the request outcome.
        }
    }
}
