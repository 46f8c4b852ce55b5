/*
 * Supplies a clock whose millis comes from the subclass returned by systemClock, which reads
 * System.currentTimeMillis; the base millis throws UnsupportedOperationException.
 */
package org.apache.shenyu.plugin.logging.trace.util;

/**
 * Class AbstractClock.
 */
public class AbstractClock {

    /**
     * SystemClock.
     *
     * @return the abstract clock
     */
    public static AbstractClock systemClock() {
        return new SystemClock();
    }

    /**
     * Millis.
     * @return {long}
     */
    public long millis() {
        throw new UnsupportedOperationException();
    }

    private static final class SystemClock extends AbstractClock {
        @Override
        public long millis() {
            return System.currentTimeMillis();
        }
    }
}
