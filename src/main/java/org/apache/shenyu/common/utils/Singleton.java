package org.apache.shenyu.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one instance per class, such as a plugin's config.
 */
public enum Singleton {

    INST;

    /**
     * Keyed by class name, so same-named classes from different class loaders share one slot.
     */
    private static final Map<String, Object> SINGLES = new ConcurrentHashMap<>();

    /**
     * Keeps the instance for its class.
     *
     * @param clazz the class
     * @param instance the instance
     */
    public void single(final Class<?> clazz, final Object instance) {
        // A later call replaces the earlier instance; ConcurrentHashMap rejects a null instance.
        SINGLES.put(clazz.getName(), instance);
    }

    /**
     * The instance kept for the class.
     *
     * @param clazz the class
     * @param <T>   the type
     * @return the instance, or null
     */
    @SuppressWarnings("unchecked")
    public <T> T get(final Class<T> clazz) {
        // The cast is unchecked, so a mismatched instance fails at the caller with
        // ClassCastException.
        return (T) SINGLES.get(clazz.getName());
    }
}
