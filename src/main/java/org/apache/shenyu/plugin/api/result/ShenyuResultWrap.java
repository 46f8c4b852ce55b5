package org.apache.shenyu.plugin.api.result;

import org.apache.shenyu.plugin.api.utils.SpringBeanUtils;
import org.springframework.web.server.ServerWebExchange;

/**
 * Builds answers with the ShenyuResult bean, or the default one.
 */
public final class ShenyuResultWrap {

    /**
     * Used whenever the application context holds no single ShenyuResult bean.
     */
    private static final ShenyuResult<?> DEFAULT = new DefaultShenyuResult();

    private ShenyuResultWrap() {
    }

    /**
     * An error answer.
     *
     * @param exchange the exchange
     * @param code     the code
     * @param message  the message
     * @param object   the data
     * @return the answer
     */
    public static Object error(final ServerWebExchange exchange, final int code, final String message, final Object object) {
        return shenyuResult().error(code, message, object);
    }

    /**
     * The ShenyuResult in use.
     *
     * @return the ShenyuResult bean, or the default one
     */
    public static ShenyuResult<?> shenyuResult() {
        ShenyuResult<?> bean = SpringBeanUtils.getInstance().getBean(ShenyuResult.class);
        // The bean is looked up on every call. A context set late, or a bean added later, takes
        // over from DEFAULT without further setup.
        return bean == null ? DEFAULT : bean;
    }
}
