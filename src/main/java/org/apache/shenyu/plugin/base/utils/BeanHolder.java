/*
 * Supplies one lazily built object: the first get() runs the supplier under a lock, and later
 * calls return the stored object.
 */
package org.apache.shenyu.plugin.base.utils;

import java.util.function.Supplier;

/**
 * Creates its object on first use.
 *
 * @param <T> the object's type
 */
public class BeanHolder<T> implements Supplier<T> {

    private final Supplier<T> supplier;

    private volatile T bean;

    public BeanHolder(final Supplier<T> supplier) {
        this.supplier = supplier;
    }

    @Override
    public T get() {
        if (bean == null) {
            synchronized (this) {
                // Checked again inside the lock so that two threads racing past the first check
                // still call the supplier once.
                if (bean == null) {
                    bean = supplier.get();
                }
            }
        }
        return bean;
    }
}
