package org.apache.shenyu.common.metrics;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Registry for currently active MCP catalogs.
 * Snapshots are produced on demand from the registered suppliers.
 */
public final class AgentCatalogMetrics implements AutoCloseable {

    /**
     * Entries are compared by identity, so registering the same supplier twice gives two entries
     * and two snapshots, and close() removes only its own entry.
     */
    private static final Set<AgentCatalogMetrics> SOURCES = ConcurrentHashMap.newKeySet();

    private final Supplier<Snapshot> source;

    private AgentCatalogMetrics(final Supplier<Snapshot> source) {
        this.source = source;
    }

    /**
     * Register one catalog metric source.
     *
     * @param source catalog state supplier
     * @return closeable registration
     */
    public static AgentCatalogMetrics register(final Supplier<Snapshot> source) {
        AgentCatalogMetrics registration = new AgentCatalogMetrics(Objects.requireNonNull(source));
        SOURCES.add(registration);
        return registration;
    }

    /**
     * Capture all current catalog states; a failing source yields a failed snapshot.
     *
     * @return current snapshots
     */
    public static List<Snapshot> snapshots() {
        return SOURCES.stream()
                .map(registration -> {
                    try {
                        // A null result is treated like a throwing supplier: requireNonNull throws
                        // NullPointerException, which the catch below handles.
                        return Objects.requireNonNull(registration.source.get());
                    } catch (RuntimeException ignored) {
                        // Placeholder for a failed source: not available, not updating, all counts
                        // zero, failed set.
                        return new Snapshot(false, false, 0, 0, 0, 0, true);
                    }
                })
                .toList();
    }

    @Override
    public void close() {
        // Removing an absent entry does nothing, so closing twice is harmless.
        SOURCES.remove(this);
    }

    /**
     * Catalog state exported during collection.
     */
    public record Snapshot(boolean available,
                           boolean updating,
                           int generations,
                           int clients,
                           int references,
                           int pending,
                           boolean failed) {
    }
}
