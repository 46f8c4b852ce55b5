package org.apache.shenyu.plugin.api.utils;

import org.springframework.context.ApplicationContext;

/**
 * Gives code that is not a bean the beans of the running application.
 */
public final class SpringBeanUtils {

    /**
     * One shared instance. Its context is null until setApplicationContext runs.
     */
    private static final SpringBeanUtils INSTANCE = new SpringBeanUtils();

    private ApplicationContext applicationContext;

    private SpringBeanUtils() {
    }

    /**
     * The instance.
     *
     * @return the instance
     */
    public static SpringBeanUtils getInstance() {
        return INSTANCE;
    }

    /**
     * The bean of the type.
     *
     * @param type the type
     * @param <T>  the type
     * @return the bean, or null without one (or with several)
     */
    public <T> T getBean(final Class<T> type) {
        // Gives null before the context is set. getIfUnique also gives null, not an error, when
        // several beans of the type exist, so callers must handle null.
        return applicationContext == null ? null : applicationContext.getBeanProvider(type).getIfUnique();
    }

    /**
     * Sets the application context.
     *
     * @param applicationContext the application context
     */
    public void setApplicationContext(final ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }
}
