/*
 * Tracks one LLM request from acceptance to a single terminal report. The constructor reports the
 * start to the runtime metrics, each upstream call is opened with startAttempt, and the returned
 * Attempt collects status and usage until it finishes on its own or is frozen by the request's
 * finish. All mutable state, Attempt fields included, is guarded by this object's monitor, while
 * metrics and observer callbacks run after the lock is released with their runtime exceptions
 * swallowed.
 */
package org.apache.shenyu.common.metrics;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.shenyu.common.dto.AgentRequestContext;

import reactor.core.publisher.SignalType;

/**
 * Tracks one LLM request and its upstream attempts, emitting a single terminal observation.
 */
public final class AiRequestObservation {
    
    public static final String REACTOR_KEY = AiRequestObservation.class.getName();
    
    /**
     * May be null; each callback site checks for it before use.
     */
    private final AiCallObserver observer;
    
    private final AgentRuntimeMetrics metrics;
    
    /**
     * Request duration is measured from construction, not from the first attempt.
     */
    private final long started = System.nanoTime();
    
    private AgentRequestContext context;
    
    /**
     * The attempt currently open, or null; an attempt clears it when it freezes, and finish
     * freezes it if still set.
     */
    private Attempt active;
    
    /**
     * Incremented per started attempt; gives each attempt its number and the terminal
     * attemptCount.
     */
    private int attempts;
    
    /**
     * Usage of the most recently frozen attempt, reset to UNKNOWN whenever a new attempt starts.
     */
    private AiUsage usage = AiUsage.UNKNOWN;
    
    /**
     * Explicit failure for the request; null means the outcome is derived from signal and HTTP
     * status.
     */
    private AiCallOutcome failure;
    
    private boolean completed;
    
    public AiRequestObservation(final AiCallObserver observer, final AgentRequestContext context) {
        this(observer, context, AgentRuntimeMetrics.NOOP);
    }
    
    public AiRequestObservation(final AiCallObserver observer, final AgentRequestContext context,
                                final AgentRuntimeMetrics metrics) {
        this.observer = observer;
        this.context = Objects.requireNonNull(context, "context");
        this.metrics = Objects.requireNonNull(metrics, "metrics");
        AgentRuntimeMetrics.safely(() -> metrics.started(AgentRuntimeMetrics.Traffic.LLM));
    }
    
    public synchronized AgentRequestContext getContext() {
        return context;
    }

    /**
     * Replace the context, but only for the same request and before completion.
     */
    public synchronized void updateContext(final AgentRequestContext value) {
        // A context for a different request id is ignored silently, as is any update after
        // completion.
        if (!completed && context.getRequestId().equals(value.getRequestId())) {
            context = value;
        }
    }
    
    /**
     * Attach a terminal failure reported for the request.
     *
     * <p>Timeout is detected only from exception types in a bounded cause chain, never from the message.
     */
    public synchronized void error(final Throwable error) {
        if (completed) {
            return;
        }
        failure = AiCallOutcome.ERROR;
        // Walks at most 16 causes, which stops on cyclic or very long chains; a RuntimeException
        // wrapping a TimeoutException becomes TIMEOUT, anything else ERROR, and a later call
        // overwrites the earlier result.
        Throwable cause = error;
        for (int depth = 0; depth < 16 && Objects.nonNull(cause); depth++, cause = cause.getCause()) {
            if (cause instanceof TimeoutException) {
                failure = AiCallOutcome.TIMEOUT;
                return;
            }
        }
    }
    
    public synchronized void failure(final AiCallOutcome outcome) {
        if (!completed) {
            failure = outcome;
        }
    }
    
    public synchronized Attempt startAttempt(final AgentRequestContext target, final AiAttemptEvent.Kind kind,
                                             final String provider, final String protocol,
                                             final boolean streaming) {
        if (completed) {
            // After completion the caller still gets an Attempt, but it is pre-completed and
            // reuses the current count, so its status, usage and finish calls record nothing.
            final Attempt ignored = new Attempt(this, context, attempts, kind, provider, protocol, streaming);
            ignored.completed = true;
            return ignored;
        }
        updateContext(target);
        // If target belongs to another request id the attempt keeps the existing context; any
        // still-open attempt is replaced as active but can still report through its own finish.
        active = new Attempt(this, context, ++attempts, kind, provider, protocol, streaming);
        usage = AiUsage.UNKNOWN;
        return active;
    }
    
    /**
     * Emit one terminal event. Observer and metrics calls run outside the lock.
     */
    public void finish(final SignalType signal, final Integer httpStatus) {
        final AiAttemptEvent attemptEvent;
        final AiTerminalEvent terminalEvent;
        synchronized (this) {
            if (completed) {
                return;
            }
            completed = true;
            // An ON_ERROR signal with no recorded failure counts as ERROR; otherwise the recorded
            // failure, possibly null, is used.
            final AiCallOutcome error = Objects.isNull(failure) && signal == SignalType.ON_ERROR
                    ? AiCallOutcome.ERROR : failure;
            // An attempt still open is closed with an outcome from its own status; for example
            // status 503 with no failure gives ERROR, and a CANCEL signal gives CANCELLED.
            attemptEvent = Objects.isNull(active) ? null
                    : active.freeze(signal, terminalOutcome(active.status, error));
            final AiCallOutcome outcome = signal == SignalType.CANCEL ? AiCallOutcome.CANCELLED
                    : terminalOutcome(httpStatus, error);
            // Freezing the attempt above copies its usage to this object first, so the terminal
            // event carries the final attempt's usage.
            terminalEvent = new AiTerminalEvent(context, outcome, httpStatus, elapsed(started), attempts, usage);
        }
        recordAttempt(attemptEvent);
        // Outcomes map by name, and each AiCallOutcome constant has a namesake in the runtime
        // Outcome enum; the reason comes from the HTTP status alone, so a TIMEOUT with a null
        // status reports NONE.
        AgentRuntimeMetrics.safely(() -> metrics.finished(AgentRuntimeMetrics.Traffic.LLM,
                AgentRuntimeMetrics.Outcome.valueOf(terminalEvent.outcome().name()),
                reason(terminalEvent.httpStatus()), terminalEvent.elapsedMillis()));
        if (Objects.nonNull(observer)) {
            try {
                observer.record(terminalEvent);
            } catch (final RuntimeException ignored) {
                // Metrics failures must not alter the user-visible HTTP response.
            }
        }
    }
    
    private void recordAttempt(final AiAttemptEvent event) {
        // A null event comes from an attempt that had already completed and is skipped.
        if (Objects.nonNull(event)) {
            AgentRuntimeMetrics.safely(() -> metrics.attempt(event.kind(),
                    AgentRuntimeMetrics.Outcome.valueOf(event.outcome().name()), event.elapsedMillis()));
        }
        if (Objects.nonNull(observer) && Objects.nonNull(event)) {
            try {
                observer.recordAttempt(event);
            } catch (final RuntimeException ignored) {
                // Metrics failures must not alter the user-visible HTTP response.
            }
        }
    }
    
    /**
     * Maps the HTTP status to the bounded reason: 401 authentication, 403 authorization,
     * 413 and 429 resource limit.
     */
    private static AgentRuntimeMetrics.Reason reason(final Integer status) {
        if (Objects.equals(status, 401)) {
            return AgentRuntimeMetrics.Reason.AUTHENTICATION;
        }
        if (Objects.equals(status, 403)) {
            return AgentRuntimeMetrics.Reason.AUTHORIZATION;
        }
        // Any other status, including null and every 5xx, maps to NONE.
        return Objects.equals(status, 413)
                || Objects.equals(status, 429)
                ? AgentRuntimeMetrics.Reason.RESOURCE_LIMIT : AgentRuntimeMetrics.Reason.NONE;
    }
    
    /**
     * An explicit error wins; then 504 is TIMEOUT, 429 RATE_LIMITED, other 4xx REJECTED, 500 and
     * above ERROR, anything else, null included, SUCCESS. For example (404, null) gives REJECTED.
     */
    public static AiCallOutcome terminalOutcome(final Integer status, final AiCallOutcome error) {
        if (Objects.nonNull(error)) {
            return error;
        }
        if (Objects.equals(status, 504)) {
            return AiCallOutcome.TIMEOUT;
        }
        if (Objects.equals(status, 429)) {
            return AiCallOutcome.RATE_LIMITED;
        }
        if (Objects.nonNull(status) && status >= 400 && status < 500) {
            return AiCallOutcome.REJECTED;
        }
        if (Objects.nonNull(status) && status >= 500) {
            return AiCallOutcome.ERROR;
        }
        return AiCallOutcome.SUCCESS;
    }
    
    private static long elapsed(final long start) {
        return TimeUnit.NANOSECONDS.toMillis(Math.max(0L, System.nanoTime() - start));
    }
    
    /**
     * One upstream call within the request; it synchronizes on its owner, so its fields and the
     * owner's share one lock, and it completes at most once.
     */
    public static final class Attempt {
        
        private final AiRequestObservation owner;
        
        private final AgentRequestContext context;
        
        private final int number;
        
        private final AiAttemptEvent.Kind kind;
        
        private final String provider;
        
        private final String protocol;
        
        private final boolean streaming;
        
        private final long started = System.nanoTime();
        
        private Integer status;
        
        private AiUsage usage = AiUsage.UNKNOWN;
        
        private boolean completed;
        
        private Attempt(final AiRequestObservation owner, final AgentRequestContext context, final int number,
                        final AiAttemptEvent.Kind kind, final String provider, final String protocol,
                        final boolean streaming) {
            this.owner = owner;
            this.context = context;
            this.number = number;
            this.kind = kind;
            this.provider = provider;
            this.protocol = protocol;
            this.streaming = streaming;
        }
        
        public void status(final int value) {
            synchronized (owner) {
                if (!completed) {
                    status = value;
                }
            }
        }
        
        public void usage(final AiUsage value) {
            synchronized (owner) {
                if (!completed) {
                    // A null value is rejected while open, but silently ignored after completion
                    // because the check is skipped.
                    usage = Objects.requireNonNull(value);
                }
            }
        }
        
        public void finish(final SignalType signal, final AiCallOutcome error) {
            final AiAttemptEvent event;
            synchronized (owner) {
                event = freeze(signal, error);
            }
            // Recorded after the owner's lock is released; a repeated finish yields a null event
            // and records nothing.
            owner.recordAttempt(event);
        }
        
        private AiAttemptEvent freeze(final SignalType signal, final AiCallOutcome error) {
            if (completed) {
                return null;
            }
            completed = true;
            owner.usage = usage;
            // Callers must hold the owner's lock; the active slot is cleared only if no newer
            // attempt has replaced this one.
            if (owner.active == this) {
                owner.active = null;
            }
            final AiCallOutcome outcome = signal == SignalType.CANCEL ? AiCallOutcome.CANCELLED
                    : AiRequestObservation.terminalOutcome(status, error);
            return new AiAttemptEvent(context, number, kind, provider, protocol, streaming, outcome, status,
                    AiRequestObservation.elapsed(started), usage);
        }
    }
}
