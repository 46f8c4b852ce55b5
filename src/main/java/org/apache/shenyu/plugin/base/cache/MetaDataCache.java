package org.apache.shenyu.plugin.base.cache;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.shenyu.common.dto.MetaData;
import org.springframework.util.AntPathMatcher;

/**
 * The synced metadata, looked up by request path: exact first, then Ant-style patterns.
 */
public final class MetaDataCache {

    /**
     * One shared instance. It is the only way to reach the lookup cache, so every cache and remove
     * call also clears the lookups that obtain sees.
     */
    private static final MetaDataCache INSTANCE = new MetaDataCache();

    private static final AntPathMatcher MATCHER = new AntPathMatcher();

    /**
     * How many path look-ups are kept; reaching it forgets them all, so that distinct paths cannot fill the memory.
     */
    private static final int MAX_LOOKUPS = 10000;

    private final Map<String, MetaData> metaDataMap = new ConcurrentHashMap<>();

    /**
     * Keeps each looked-up path's result, misses included as an empty Optional, so a repeated
     * unknown path skips the pattern scan. Any change to metaDataMap must clear it, or stale hits
     * and misses would be returned.
     */
    private final Map<String, Optional<MetaData>> lookups = new ConcurrentHashMap<>();

    private MetaDataCache() {
    }

    /**
     * The instance.
     *
     * @return the instance
     */
    public static MetaDataCache getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the metadata under its path.
     *
     * @param metaData the metadata
     */
    public void cache(final MetaData metaData) {
        metaDataMap.put(metaData.getPath(), metaData);
        // Cleared after the put: cached misses or pattern hits for other paths may now resolve to
        // this entry.
        clean();
    }

    /**
     * Drops the metadata of its path.
     *
     * @param metaData the metadata
     */
    public void remove(final MetaData metaData) {
        metaDataMap.remove(metaData.getPath());
        // Cleared after the removal so no lookup keeps returning the dropped metadata.
        clean();
    }

    /**
     * The metadata of a request path.
     *
     * @param path the path
     * @return the metadata, or null
     */
    public MetaData obtain(final String path) {
        // Bounds the lookup map: on reaching MAX_LOOKUPS every entry is dropped, not only the
        // oldest.
        if (lookups.size() >= MAX_LOOKUPS) {
            clean();
        }
        // An exact path wins. Otherwise the first pattern entry that matches is used, in map
        // iteration order, so overlapping patterns have no fixed winner. Non-pattern entries are
        // skipped in the scan because the exact lookup already tried them.
        return lookups.computeIfAbsent(path, p -> Optional.ofNullable(metaDataMap.get(p))
                .or(() -> metaDataMap.values().stream()
                        .filter(m -> MATCHER.isPattern(m.getPath()) && MATCHER.match(m.getPath(), p)).findFirst()))
                .orElse(null);
    }

    /**
     * Forgets the path look-ups made so far.
     */
    public void clean() {
        lookups.clear();
    }
}
