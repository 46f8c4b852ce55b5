package org.apache.shenyu.bootstrap;

import java.util.List;
import java.util.Map;

import org.apache.shenyu.plugin.api.ShenyuPlugin;
import org.apache.shenyu.plugin.api.context.ShenyuContextDecorator;
import org.apache.shenyu.plugin.api.utils.SpringBeanUtils;
import org.apache.shenyu.plugin.base.cache.CommonMetaDataSubscriber;
import org.apache.shenyu.plugin.base.cache.CommonPluginDataSubscriber;
import org.apache.shenyu.plugin.base.handler.PluginDataHandler;
import org.apache.shenyu.sync.data.api.MetaDataSubscriber;
import org.apache.shenyu.sync.data.api.PluginDataSubscriber;
import org.apache.shenyu.web.handler.ShenyuWebHandler;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.web.reactive.handler.SimpleUrlHandlerMapping;

/**
 * Wires the gateway: the web handler that runs the plugins on every path, and the subscribers.
 */
@Configuration
public class ShenyuConfiguration {

    /**
     * The gateway's web handler.
     *
     * @param plugins    the plugins
     * @param decorators the context decorators
     * @return the web handler
     */
    @Bean
    public ShenyuWebHandler shenyuWebHandler(final List<ShenyuPlugin> plugins, final List<ShenyuContextDecorator> decorators) {
        return new ShenyuWebHandler(plugins, decorators);
    }

    /**
     * Maps every path to the gateway's web handler.
     *
     * @param shenyuWebHandler the web handler
     * @return the handler mapping
     */
    @Bean
    public SimpleUrlHandlerMapping shenyuHandlerMapping(final ShenyuWebHandler shenyuWebHandler) {
        return new SimpleUrlHandlerMapping(Map.of("/**", shenyuWebHandler), Ordered.HIGHEST_PRECEDENCE);
    }

    /**
     * The plugin data subscriber, handing changes to the plugins' data handlers.
     *
     * @param handlers the data handlers
     * @return the subscriber
     */
    @Bean
    public PluginDataSubscriber pluginDataSubscriber(final List<PluginDataHandler> handlers) {
        // Plugin data changes arriving through sync are handed on to these handlers.
        return new CommonPluginDataSubscriber(handlers);
    }

    /**
     * The metadata subscriber.
     *
     * @return the subscriber
     */
    @Bean
    public MetaDataSubscriber metaDataSubscriber() {
        return new CommonMetaDataSubscriber();
    }

    /**
     * Gives SpringBeanUtils the application context.
     *
     * @param applicationContext the application context
     * @return the SpringBeanUtils
     */
    @Bean
    public SpringBeanUtils springBeanUtils(final ApplicationContext applicationContext) {
        // The context is set before the instance is returned, so any bean that depends on
        // SpringBeanUtils finds it already populated.
        SpringBeanUtils.getInstance().setApplicationContext(applicationContext);
        return SpringBeanUtils.getInstance();
    }
}
