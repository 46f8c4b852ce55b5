package org.apache.shenyu.admin.service.fencing;

import java.util.Objects;

/**
 * Thread-local capability for one fenced registration session.
 */
public final class RegistrationFencingContext implements AutoCloseable {

    /**
     * Holds at most one context per thread. There is no stack of nested contexts.
     */
    private static final ThreadLocal<RegistrationFencingContext> CURRENT = new ThreadLocal<>();

    private final String targetId;

    private final String selectorId;

    private final String sessionId;

    private final long generation;

    private RegistrationFencingContext(final String targetId, final String selectorId,
                                       final String sessionId, final long generation) {
        this.targetId = targetId;
        this.selectorId = selectorId;
        this.sessionId = sessionId;
        this.generation = generation;
    }

    /**
     * Enters a capability context.
     *
     * @param targetId target identifier
     * @param selectorId selector identifier
     * @param sessionId session identifier
     * @param generation session generation
     * @return closeable context
     */
    public static RegistrationFencingContext enter(final String targetId, final String selectorId,
                                                   final String sessionId, final long generation) {
        RegistrationFencingContext context = new RegistrationFencingContext(targetId, selectorId, sessionId, generation);
        // Replaces any context already on this thread without keeping it. Closing this one will
        // not bring the earlier one back.
        CURRENT.set(context);
        return context;
    }

    /**
     * Checks whether the current context authorizes the target selector pair.
     *
     * @param targetId target identifier
     * @param selectorId selector identifier
     * @return true when authorized
     */
    public static boolean matches(final String targetId, final String selectorId) {
        RegistrationFencingContext context = CURRENT.get();
        // Generation is not compared here. Objects.equals also lets a null id match a context
        // whose id is null.
        return Objects.nonNull(context)
                && Objects.equals(context.targetId, targetId)
                && Objects.equals(context.selectorId, selectorId);
    }

    /**
     * Checks whether the current context authorizes the target selector session.
     *
     * @param targetId target identifier
     * @param selectorId selector identifier
     * @param generation session generation
     * @return true when authorized
     */
    public static boolean matches(final String targetId, final String selectorId, final long generation) {
        RegistrationFencingContext context = CURRENT.get();
        return Objects.nonNull(context) && Objects.equals(context.targetId, targetId)
                && Objects.equals(context.selectorId, selectorId) && context.generation == generation;
    }

    /**
     * Checks whether the current context authorizes direct mutation of a selector.
     *
     * @param selectorId selector identifier
     * @return true when authorized
     */
    public static boolean matchesSelector(final String selectorId) {
        RegistrationFencingContext context = CURRENT.get();
        // Passes for any context naming this selector, whatever its target or generation.
        return Objects.nonNull(context) && Objects.equals(context.selectorId, selectorId);
    }

    /**
     * Returns the current context when present.
     *
     * @return current context
     */
    public static RegistrationFencingContext current() {
        // Null when no context is active on this thread.
        return CURRENT.get();
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getGeneration() {
        return generation;
    }

    @Override
    public void close() {
        // Removes whatever context the thread holds, even one entered after this instance. Use it
        // in try-with-resources so the value does not stay on a pooled thread.
        CURRENT.remove();
    }
}
