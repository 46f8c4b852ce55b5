/*
 * Immutable record of one finished MCP tool call: the identity fields live in a single
 * AgentRequestContext, and the outcome, duration and optional HTTP status are held alongside it.
 * Both constructors end in the context-based one, and every identity getter reads through to the
 * context instead of keeping its own copy.
 */
package org.apache.shenyu.common.metrics;

import java.util.Objects;

import org.apache.shenyu.common.dto.AgentRequestContext;

/**
 * Metadata-only identity and outcome of one completed MCP tool call.
 */
public final class AgentMcpTerminalEvent {

    private final AgentRequestContext context;

    private final AgentMcpCallObserver.Outcome outcome;

    private final long elapsedMillis;

    private final Integer httpStatus;

    public AgentMcpTerminalEvent(final String requestId, final String selectorId, final String ruleId,
            final long configurationVersion, final String subject, final String method,
            final String requestedTool, final String protocolVersion, final AgentMcpCallObserver.Outcome outcome,
            final long elapsedMillis, final Integer httpStatus) {
        // Builds the context from the loose identity values, with the literal "mcp" and two null
        // positions, then delegates so both constructors share the same checks.
        this(new AgentRequestContext(requestId, "mcp", selectorId, ruleId, configurationVersion, null, subject,
                requestedTool, method, protocolVersion, null), outcome, elapsedMillis, httpStatus);
    }

    public AgentMcpTerminalEvent(final AgentRequestContext context, final AgentMcpCallObserver.Outcome outcome,
            final long elapsedMillis, final Integer httpStatus) {
        this.context = Objects.requireNonNull(context, "context");
        // Fails construction with a NullPointerException naming configurationVersion when the
        // context reports none; getConfigurationVersion below returns a primitive long.
        Objects.requireNonNull(context.getConfigurationVersion(), "configurationVersion");
        // Outcome and status are stored unchecked; the status is boxed and may be null.
        this.outcome = outcome;
        this.elapsedMillis = elapsedMillis;
        this.httpStatus = httpStatus;
    }

    public AgentRequestContext getContext() {
        return context;
    }

    public String getTenant() {
        return context.getTenant();
    }

    public String getSessionId() {
        return context.getSessionId();
    }

    public String getRequestId() {
        return context.getRequestId();
    }

    public String getSelectorId() {
        return context.getSelectorId();
    }

    public String getRuleId() {
        return context.getRuleId();
    }

    public long getConfigurationVersion() {
        return context.getConfigurationVersion();
    }

    public String getSubject() {
        return context.getSubject();
    }

    /**
     * The method name is read from the context's operation field, and the requested tool below
     * from its target field.
     */
    public String getMethod() {
        return context.getOperation();
    }

    public String getRequestedTool() {
        return context.getTarget();
    }

    public String getProtocolVersion() {
        return context.getProtocolVersion();
    }

    public AgentMcpCallObserver.Outcome getOutcome() {
        return outcome;
    }

    public long getElapsedMillis() {
        return elapsedMillis;
    }

    public Integer getHttpStatus() {
        return httpStatus;
    }
}
