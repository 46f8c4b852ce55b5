/*
 * Sends one HTTP URI registration for this application to the ShenYu register center, the first
 * time the Spring context refreshes. The constructor reads contextPath, port, appName, protocol
 * and host from the client properties. Spring then injects the bean factory, which is used to look
 * up the server port when none is configured. On the first ContextRefreshedEvent, the listener
 * builds a URIRegisterDTO with the resolved port and host and hands it to the shared register
 * event publisher. Any later refresh events are ignored.
 */
package org.apache.shenyu.client.matedata.init;

import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.shenyu.client.core.disruptor.ShenyuClientRegisterEventPublisher;
import org.apache.shenyu.common.enums.RpcTypeEnum;
import org.apache.shenyu.common.exception.ShenyuException;
import org.apache.shenyu.common.utils.IpUtils;
import org.apache.shenyu.common.utils.PortUtils;
import org.apache.shenyu.common.utils.UriUtils;
import org.apache.shenyu.register.common.config.PropertiesConfig;
import org.apache.shenyu.register.common.dto.URIRegisterDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.lang.NonNull;

/**
 * Client regist context path to shenyu.
 */
public class ContextRegisterListener implements ApplicationListener<ContextRefreshedEvent>, BeanFactoryAware {

    private static final Logger LOG = LoggerFactory.getLogger(ContextRegisterListener.class);

    private final ShenyuClientRegisterEventPublisher publisher = ShenyuClientRegisterEventPublisher.getInstance();

    /**
     * Starts false and flips to true on the first event, so that only one registration is
     * published however many refresh events arrive.
     */
    private final AtomicBoolean registered = new AtomicBoolean(false);

    private final String contextPath;

    private final String appName;

    private final String protocol;

    private final String host;

    private final Integer port;

    // spring bean factory
    private BeanFactory beanFactory;

    public ContextRegisterListener(final PropertiesConfig clientConfig) {
        Properties props = clientConfig.getProps();
        // Stays null when the property is absent; otherwise it is normalised by
        // UriUtils.repairData.
        this.contextPath = Optional.ofNullable(props.getProperty("contextPath")).map(UriUtils::repairData).orElse(null);
        // A missing port becomes -1, which makes the event handler look the port up. A non-numeric
        // value makes parseInt throw from the constructor.
        this.port = Integer.parseInt(Optional.ofNullable(props.getProperty("port")).orElseGet(() -> "-1"));
        this.appName = props.getProperty("appName");
        this.protocol = props.getProperty("protocol", "http://");
        this.host = props.getProperty("host");
    }

    @Override
    public void setBeanFactory(final BeanFactory beanFactory) throws BeansException {
        // Only used when the configured port is not positive; it is passed to PortUtils.findPort.
        this.beanFactory = beanFactory;
    }

    @Override
    public void onApplicationEvent(@NonNull final ContextRefreshedEvent contextRefreshedEvent) {
        // compareAndSet lets exactly one caller past, even when events arrive concurrently.
        if (!registered.compareAndSet(false, true)) {
            return;
        }
        try {
            // A configured port of 8189 is used as is, while -1 or 0 triggers a lookup through the
            // bean factory.
            int mergedPort = port > 0 ? port : PortUtils.findPort(beanFactory);
            publisher.publishEvent(buildURIRegisterDTO(mergedPort));
        } catch (ShenyuException e) {
            // Rethrows with a hint to configure the port, keeping the original message as the
            // prefix.
            throw new ShenyuException(e.getMessage() + "please config ${shenyu.client.http.props.port} in xml/yml !");
        }
    }

    /**
     * A host that IpUtils considers complete is kept; otherwise IpUtils.getHost derives one from
     * it. The rpcType is always HTTP.
     */
    private URIRegisterDTO buildURIRegisterDTO(final int port) {
        return URIRegisterDTO.builder()
                .contextPath(this.contextPath)
                .appName(this.appName)
                .protocol(protocol)
                .host(IpUtils.isCompleteHost(this.host) ? this.host : IpUtils.getHost(this.host))
                .port(port)
                .rpcType(RpcTypeEnum.HTTP.getName())
                .build();
    }

}
