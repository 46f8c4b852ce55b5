/*
 * Immutable per-request Agent context. It holds a required request id and traffic type, optional
 * selector and rule ids, and fields filled in later: configuration version, tenant, subject,
 * target, operation, protocol version and session id. Each with method returns a new instance that
 * copies every field and replaces only its own group, so the context can be enriched step by step
 * without mutating one already shared. sessionId is set only through the full constructor.
 */
package org.apache.shenyu.common.dto;

import java.util.Objects;

/** Secret-free request identity and exchange-scoped Agent context. */
public final class AgentRequestContext {
    /**
     * Both keys are the fully qualified class name, so the Reactor context and the exchange
     * attribute use the same string.
     */
    public static final String REACTOR_KEY = AgentRequestContext.class.getName();
    public static final String EXCHANGE_ATTRIBUTE = REACTOR_KEY;

    private final String requestId;
    private final String trafficType;
    private final String selectorId;
    private final String ruleId;
    private final Long configurationVersion;
    private final String tenant;
    private final String subject;
    private final String target;
    private final String operation;
    private final String protocolVersion;
    private final String sessionId;

    public AgentRequestContext(
            final String requestId,
            final String trafficType,
            final String selectorId,
            final String ruleId) {
        // The short form leaves every later field null until a with method fills it in.
        this(requestId, trafficType, selectorId, ruleId, null, null, null, null, null, null, null);
    }

    public AgentRequestContext(
            final String requestId,
            final String trafficType,
            final String selectorId,
            final String ruleId,
            final Long configurationVersion,
            final String tenant,
            final String subject,
            final String target,
            final String operation,
            final String protocolVersion,
            final String sessionId) {
        // Only requestId and trafficType are null-checked; every other field may be null.
        this.requestId = Objects.requireNonNull(requestId, "requestId");
        this.trafficType = Objects.requireNonNull(trafficType, "trafficType");
        this.selectorId = selectorId;
        this.ruleId = ruleId;
        this.configurationVersion = configurationVersion;
        this.tenant = tenant;
        this.subject = subject;
        this.target = target;
        this.operation = operation;
        this.protocolVersion = protocolVersion;
        this.sessionId = sessionId;
    }

    /**
     * Replaces only tenant and subject, keeping the target and version. Passing null clears them.
     */
    public AgentRequestContext withIdentity(final String trustedTenant, final String trustedSubject) {
        return new AgentRequestContext(requestId, trafficType, selectorId, ruleId, configurationVersion,
                trustedTenant, trustedSubject, target, operation, protocolVersion, sessionId);
    }

    public AgentRequestContext withTarget(
            final String resolvedTarget,
            final String resolvedOperation,
            final String resolvedProtocolVersion) {
        return new AgentRequestContext(requestId, trafficType, selectorId, ruleId, configurationVersion,
                tenant, subject, resolvedTarget, resolvedOperation, resolvedProtocolVersion, sessionId);
    }

    /**
     * The primitive parameter means a version set here is never null once it is boxed into the
     * Long field.
     */
    public AgentRequestContext withConfigurationVersion(final long version) {
        return new AgentRequestContext(requestId, trafficType, selectorId, ruleId, version,
                tenant, subject, target, operation, protocolVersion, sessionId);
    }

    public String getRequestId() {
        return requestId;
    }

    public String getTrafficType() {
        return trafficType;
    }

    public String getSelectorId() {
        return selectorId;
    }

    public String getRuleId() {
        return ruleId;
    }

    /**
     * This is null unless a version was given to the full constructor or set through
     * withConfigurationVersion.
     */
    public Long getConfigurationVersion() {
        return configurationVersion;
    }

    public String getTenant() {
        return tenant;
    }

    public String getSubject() {
        return subject;
    }

    public String getTarget() {
        return target;
    }

    public String getOperation() {
        return operation;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public String getSessionId() {
        return sessionId;
    }
}
