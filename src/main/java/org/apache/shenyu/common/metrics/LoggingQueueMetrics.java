/*
 * Counts accepted and dropped records for one logging collector and exposes its live queue depth
 * and capacity through suppliers read on each call; register places the instance in a static
 * registry from which registered() returns a snapshot copy.
 */
package org.apache.shenyu.common.metrics;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.LongSupplier;

/**
 * Admission counters and queue state for a bounded logging collector.
 */
public final class LoggingQueueMetrics {

    /**
     * Keyed by collector class name followed directly by the mode name, so one entry per collector
     * and mode; registering again replaces the earlier instance.
     */
    private static final Map<String, LoggingQueueMetrics> REGISTERED = new ConcurrentHashMap<>();
    
    private final String collector;
    
    private final Mode mode;
    
    private final LongSupplier queuedRecords;
    
    private final LongSupplier capacity;
    
    /**
     * LongAdder keeps concurrent increments cheap; sums read while writers run are not an atomic
     * snapshot.
     */
    private final LongAdder accepted = new LongAdder();
    private final LongAdder dropped = new LongAdder();

    public LoggingQueueMetrics(final Class<?> collectorType, final Mode mode, final LongSupplier queuedRecords,
                               final LongSupplier capacity) {
        this.collector = collectorType.getName();
        this.mode = mode;
        this.queuedRecords = queuedRecords;
        this.capacity = capacity;
    }

    public void register() {
        REGISTERED.put(collector + mode.name(), this);
    }

    public void unregister() {
        // The two-argument remove deletes the entry only while it maps to this instance, so a
        // replaced instance cannot evict its successor.
        REGISTERED.remove(collector + mode.name(), this);
    }

    public static Collection<LoggingQueueMetrics> registered() {
        return List.copyOf(REGISTERED.values());
    }

    public enum Mode {
        SINGLE,
        MULTI
    }
    
    public void recordAdmission(final boolean admitted) {
        if (admitted) {
            accepted.increment();
        } else {
            dropped.increment();
        }
    }
    
    public String getCollector() {
        return collector;
    }
    
    public Mode getMode() {
        return mode;
    }
    
    public long getAccepted() {
        return accepted.sum();
    }
    
    public long getDropped() {
        return dropped.sum();
    }
    
    public long getQueuedRecords() {
        return queuedRecords.getAsLong();
    }
    
    public long getCapacity() {
        return capacity.getAsLong();
    }

}
