package org.apache.shenyu.common.utils;

import org.apache.shenyu.common.exception.ShenyuException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.core.env.Environment;

/**
 * Port helpers.
 */
public final class PortUtils {

    private PortUtils() {
    }

    /**
     * The port the application's web server listens on.
     *
     * @param beanFactory the application's bean factory
     * @return the port
     * @throws ShenyuException if no web server port is known
     */
    public static int findPort(final BeanFactory beanFactory) {
        // Spring Boot sets local.server.port only once the embedded web server has started, so an
        // earlier call throws.
        Integer port = beanFactory.getBean(Environment.class).getProperty("local.server.port", Integer.class);
        // Also rejects 0, which requests a random port rather than naming one.
        if (port == null || port <= 0) {
            throw new ShenyuException("can not find the web server's port, ");
        }
        return port;
    }
}
