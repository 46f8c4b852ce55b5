package org.apache.shenyu.plugin.logging.trace.util;

/**
 * Makes ids unique within this process: the clock's millis followed by a 12-bit sequence.
 */
public final class UniqueIdGenerator {

    private static final AbstractClock CLOCK = AbstractClock.systemClock();

    private static final long MAX_SEQUENCE = 4095;

    private static long lastMillis;

    private static long sequence;

    private UniqueIdGenerator() {
    }

    /**
     * A new id.
     *
     * @return the id as a decimal string
     */
    public static synchronized String generateStringId() {
        // Taking the max keeps ids rising when the clock goes backwards.
        long millis = Math.max(CLOCK.millis(), lastMillis);
        if (millis != lastMillis) {
            sequence = 0;
        } else if (++sequence > MAX_SEQUENCE) {
            millis++;
            sequence = 0;
        }
        lastMillis = millis;
        // For example, millis 1000 and sequence 5 give 1000 * 4096 + 5 = 4096005.
        return String.valueOf(millis << 12 | sequence);
    }
}
