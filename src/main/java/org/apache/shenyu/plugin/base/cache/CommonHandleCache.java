package org.apache.shenyu.plugin.base.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the parsed handles of rules or selectors by key.
 *
 * @param <K> the key
 * @param <V> the handle
 */
public class CommonHandleCache<K, V> {

    private final Map<K, V> cached = new ConcurrentHashMap<>();

    /**
     * The handle of the key.
     *
     * @param key the key
     * @return the handle, or null
     */
    public V obtainHandle(final K key) {
        // A null key gives null instead of the exception ConcurrentHashMap would throw.
        return key == null ? null : cached.get(key);
    }

    /**
     * Keeps the handle.
     *
     * @param key   the key
     * @param value the handle
     */
    public void cachedHandle(final K key, final V value) {
        // A null key or value is ignored, so the earlier handle for the key stays in place.
        if (key != null && value != null) {
            cached.put(key, value);
        }
    }

    /**
     * Drops the handle.
     *
     * @param key the key
     */
    public void removeHandle(final K key) {
        if (key != null) {
            cached.remove(key);
        }
    }
}
