/*
 * Coalesces cache rebuild requests per key so that bursts run one rebuild after a quiet window.
 * The first request for a key stores a PendingRebuild and schedules drain after windowMillis.
 * Later requests only bump its generation. drain runs the Runnable outside the lock. It then drops
 * the entry only if the run succeeded and no request arrived meanwhile. Otherwise it reschedules,
 * after the window on success or after a growing backoff on failure. The pending map, each entry's
 * counters and the closed flag are all guarded by synchronizing on pending. close stops all
 * further work.
 */
package org.apache.shenyu.admin.listener.http;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Debounces HTTP cache rebuild requests per key.
 */
final class HttpCacheRebuildCoordinator implements AutoCloseable {

    /**
     * Delay after the first consecutive failure; each further failure doubles it.
     */
    static final long FAILURE_RETRY_MILLIS = 1_000L;

    /**
     * Ceiling on the failure backoff, before windowMillis is applied as a floor.
     */
    static final long MAX_FAILURE_RETRY_MILLIS = 30_000L;

    private static final Logger LOG = LoggerFactory.getLogger(HttpCacheRebuildCoordinator.class);

    /**
     * Holds one entry per key whose drain is queued or running; the entry stays until a drain
     * finishes with no newer request.
     */
    private final Map<String, PendingRebuild> pending = new HashMap<>();

    private final ScheduledExecutorService executor;

    private final long windowMillis;

    private final int maxPendingKeys;

    private boolean closed;

    HttpCacheRebuildCoordinator(final ScheduledExecutorService executor, final long windowMillis, final int maxPendingKeys) {
        this.executor = executor;
        this.windowMillis = windowMillis;
        this.maxPendingKeys = maxPendingKeys;
    }

    /**
     * Returns true when the rebuild is newly scheduled or merged into an existing entry. A merge
     * keeps the first Runnable and only bumps the generation. Returns false when closed, when
     * maxPendingKeys distinct keys are already pending, or when the executor rejects the task.
     */
    boolean request(final String key, final Runnable rebuild) {
        synchronized (pending) {
            if (closed) {
                return false;
            }
            PendingRebuild existing = pending.get(key);
            if (Objects.nonNull(existing)) {
                existing.generation++;
                return true;
            }
            if (pending.size() >= maxPendingKeys) {
                return false;
            }
            PendingRebuild next = new PendingRebuild(rebuild);
            pending.put(key, next);
            return schedule(key, next, windowMillis);
        }
    }

    private boolean schedule(final String key, final PendingRebuild state, final long delayMillis) {
        try {
            executor.schedule(() -> drain(key, state), delayMillis, TimeUnit.MILLISECONDS);
            return true;
        } catch (RejectedExecutionException ex) {
            // The two-argument remove drops the entry only if the key still maps to this state.
            pending.remove(key, state);
            LOG.warn("HTTP cache rebuild scheduling rejected for {}", key, ex);
            return false;
        }
    }

    private void drain(final String key, final PendingRebuild state) {
        long generation;
        synchronized (pending) {
            if (closed) {
                return;
            }
            // Snapshot taken before running: a request arriving during the run bumps the
            // generation, so the check below schedules one more run instead of losing it.
            generation = state.generation;
        }
        boolean successful = false;
        try {
            state.rebuild.run();
            successful = true;
        } catch (Exception ex) {
            synchronized (pending) {
                // Incremented under the lock because the finally block reads failures under the
                // same lock to pick the retry delay.
                state.failures++;
            }
            LOG.error("HTTP cache rebuild failed for {} (attempt {}), will retry in {}ms", key, state.failures,
                    retryDelayMillis(state.failures), ex);
        } finally {
            synchronized (pending) {
                if (!closed) {
                    if (successful) {
                        state.failures = 0;
                    }
                    if (successful && generation == state.generation) {
                        pending.remove(key, state);
                    } else {
                        // Runs while holding the lock, so a rejected reschedule removes the entry
                        // atomically and the next request starts fresh.
                        schedule(key, state, successful ? windowMillis : retryDelayMillis(state.failures));
                    }
                }
            }
        }
    }

    long retryDelayMillis(final int failures) {
        // Zero failures counts as one. Example: 1 gives 1000 ms, 3 gives 4000 ms, and 6 would give
        // 32000 but is capped at 30000. The result is never below windowMillis. Capping doublings
        // at 30 keeps the shift well inside a long.
        int doublings = Math.min(Math.max(failures, 1) - 1, 30);
        long backoff = Math.min(MAX_FAILURE_RETRY_MILLIS, FAILURE_RETRY_MILLIS << doublings);
        return Math.max(windowMillis, backoff);
    }

    @Override
    public void close() {
        synchronized (pending) {
            closed = true;
            pending.clear();
            // Done under the lock, so a drain already running sees closed and neither reschedules
            // nor touches the cleared map.
            executor.shutdownNow();
        }
    }

    private static final class PendingRebuild {
        private final Runnable rebuild;

        private long generation;

        private int failures;

        private PendingRebuild(final Runnable rebuild) {
            this.rebuild = rebuild;
        }
    }
}
