package org.apache.shenyu.client.core.client;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.shenyu.client.core.disruptor.ShenyuClientRegisterEventPublisher;
import org.apache.shenyu.common.enums.ApiHttpMethodEnum;
import org.apache.shenyu.common.enums.RpcTypeEnum;
import org.apache.shenyu.common.utils.IpUtils;
import org.apache.shenyu.common.utils.UriUtils;
import org.apache.shenyu.register.client.api.ShenyuClientRegisterRepository;
import org.apache.shenyu.register.common.config.PropertiesConfig;
import org.apache.shenyu.register.common.dto.MetaDataRegisterDTO;
import org.apache.shenyu.register.common.dto.URIRegisterDTO;
import org.javatuples.Sextet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.lang.NonNull;

/**
 * Once its context is refreshed, registers each of the context's service beans (their methods' metadata),
 * then the application's address.
 *
 * @param <T> the service bean type
 * @param <A> the annotation marking service classes and methods
 */
public abstract class AbstractContextRefreshedEventListener<T, A extends Annotation> implements ApplicationListener<ContextRefreshedEvent> {

    protected static final Logger LOG = LoggerFactory.getLogger(AbstractContextRefreshedEventListener.class);

    /**
     * Every listener shares this single publisher, so the repository passed by the most recently
     * constructed listener is the one used.
     */
    private final ShenyuClientRegisterEventPublisher publisher = ShenyuClientRegisterEventPublisher.getInstance();

    private final Map<Method, MetaDataRegisterDTO> metaDataMap = new ConcurrentHashMap<>();

    /**
     * Guards against a second registration, since ContextRefreshedEvent can fire again on a later
     * refresh or from a child context.
     */
    private final AtomicBoolean registered = new AtomicBoolean(false);

    private final String appName;

    private final String contextPath;

    private final String host;

    private final String port;

    private ApplicationContext context;

    /**
     * Reads the settings and starts the publisher with the repository.
     *
     * @param clientConfig                   the settings: appName, contextPath, host, port
     * @param shenyuClientRegisterRepository the repository the registrations go to
     */
    public AbstractContextRefreshedEventListener(final PropertiesConfig clientConfig,
                                                 final ShenyuClientRegisterRepository shenyuClientRegisterRepository) {
        Properties props = clientConfig.getProps();
        this.appName = props.getProperty("appName");
        // A missing contextPath becomes the empty string. Any other value is passed through
        // UriUtils.repairData.
        this.contextPath = Optional.ofNullable(props.getProperty("contextPath")).map(UriUtils::repairData).orElse("");
        this.host = props.getProperty("host");
        this.port = props.getProperty("port");
        // Starting the publisher in the constructor means it has a repository before any refresh
        // event arrives.
        publisher.start(shenyuClientRegisterRepository);
    }

    @Override
    public void onApplicationEvent(@NonNull final ContextRefreshedEvent event) {
        // compareAndSet lets only the first event through, even when refreshes run concurrently.
        // Later events return even if the first one found no beans.
        if (!registered.compareAndSet(false, true)) {
            return;
        }
        context = event.getApplicationContext();
        Map<String, T> beans = getBeans(context);
        // With no service beans, neither metadata nor the address is published.
        if (beans.isEmpty()) {
            return;
        }
        beans.forEach(this::handle);
        // The address is published only after every bean's metadata has been handled.
        publisher.publishEvent(buildURIRegisterDTO(context, beans));
    }

    protected abstract Map<String, T> getBeans(ApplicationContext context);

    protected abstract void handle(String beanName, T bean);

    protected abstract URIRegisterDTO buildURIRegisterDTO(ApplicationContext context, Map<String, T> beans);

    protected abstract Sextet<String[], String, String, ApiHttpMethodEnum[], RpcTypeEnum, String> buildApiDocSextet(Method method, A annotation, Map<String, T> beans);

    protected abstract Class<?> getCorrectedClass(T bean);

    protected abstract Class<A> getAnnotationType();

    protected abstract String buildApiSuperPath(Class<?> clazz, A beanShenyuClient);

    protected abstract void handleClass(Class<?> clazz, T bean, A beanShenyuClient, String superPath);

    protected abstract String buildApiPath(Method method, String superPath, A methodShenyuClient);

    protected abstract MetaDataRegisterDTO buildMetaDataDTO(T bean, A shenyuClient, String path, Class<?> clazz, Method method);

    /**
     * Joins path parts with single slashes, leading slash included.
     *
     * @param paths the parts; blank ones are left out
     * @return the path
     */
    protected String pathJoin(final String... paths) {
        // For example, ("/ctx/", "", "say") gives "/ctx/say", and blank parts alone give "/".
        return "/" + Arrays.stream(paths).map(path -> StringUtils.strip(path, "/"))
                .filter(StringUtils::isNotEmpty).collect(Collectors.joining("/"));
    }

    /**
     * The host to register: the setting if it is a complete address, else this machine's address (filtered by it).
     *
     * @return the host
     */
    protected String getHost() {
        return IpUtils.isCompleteHost(host) ? host : IpUtils.getHost(host);
    }

    protected String getPort() {
        return port;
    }

    protected String getAppName() {
        return appName;
    }

    protected String getContextPath() {
        return contextPath;
    }

    protected ShenyuClientRegisterEventPublisher getPublisher() {
        return publisher;
    }

    protected Map<Method, MetaDataRegisterDTO> getMetaDataMap() {
        return metaDataMap;
    }

    protected ApplicationContext getContext() {
        return context;
    }
}
