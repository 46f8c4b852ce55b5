package org.apache.shenyu.admin.listener.redis;

/**
 * Times a piece of work on the current thread.
 */
public final class Profiler {

    private static final ThreadLocal<Long> START = new ThreadLocal<>();

    private Profiler() {
    }

    /**
     * Starts timing.
     */
    public static void begin() {
        START.set(System.currentTimeMillis());
    }

    /**
     * Ends timing.
     *
     * @return the milliseconds since begin()
     */
    public static long end() {
        // end() needs a prior begin() on the same thread, because each thread keeps its own start
        // time.
        return System.currentTimeMillis() - START.get();
    }
}
