/*
 * Registers HSF provider services with the ShenYu register center when the Spring context
 * refreshes. getBeans looks up beans of the HSF provider bean class and falls back to beans of the
 * metadata class; both classes are loaded by name, so neither has to be on the classpath. handle
 * and handleClass pick a path by bean type and resolve a service class through reflective getters
 * and fields. For every business method and every effective context path they build a
 * MetaDataRegisterDTO, publish it and record it in the metadata map. The constructor reads
 * apiVersion, restPrefix and the context-path list from the client props once, and those fields
 * shape every path and DTO built afterwards.
 */
package org.apache.shenyu.client.hsf;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.shenyu.client.core.client.AbstractContextRefreshedEventListener;
import org.apache.shenyu.client.hsf.dto.HsfRpcExt;
import org.apache.shenyu.common.enums.ApiHttpMethodEnum;
import org.apache.shenyu.common.enums.RpcTypeEnum;
import org.apache.shenyu.common.exception.ShenyuException;
import org.apache.shenyu.common.utils.GsonUtils;
import org.apache.shenyu.common.utils.UriUtils;
import org.apache.shenyu.register.client.api.ShenyuClientRegisterRepository;
import org.apache.shenyu.register.common.config.PropertiesConfig;
import org.apache.shenyu.register.common.dto.MetaDataRegisterDTO;
import org.apache.shenyu.register.common.dto.URIRegisterDTO;
import org.apache.shenyu.register.common.enums.EventType;
import org.javatuples.Sextet;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.util.ReflectionUtils;

/**
 * The Hsf ServiceBean Listener.
 */
public class HsfServiceBeanListener extends AbstractContextRefreshedEventListener<Object, Annotation> {

    /**
     * HSF ServiceBean
     */
    private static final String HSF_PROVIDER_BEAN_CLASS = "com.taobao.hsf.app.spring.util.HSFSpringProviderBean";

    /**
     * ShenYu HSF Metadata
     */
    private static final String SHENYU_HSF_META_DATA_CLASS = "com.toolkit.platform.core.config.ShenyuHsfMetaData";

    /** RPC API version. Empty if not configured. */
    private final String apiVersion;

    /** All context paths parsed from a comma-separated contextPath; null if only one is configured. */
    private final List<String> allContextPaths;

    /** REST path prefix (default "/rest", configurable via client props "restPrefix"). */
    private final String restPrefix;

    /**
     * Methods to exclude from registration
     */
    private static final Set<String> EXCLUDED_METHOD_NAMES = new HashSet<>(Arrays.asList(
            "setApplicationContext",
            "setBeanFactory",
            "setBeanName",
            "setEnvironment",
            "setResourceLoader",
            "setMessageSource",
            "setServletContext",
            "afterPropertiesSet",
            "destroy",
            "close",
            "init",
            "getObject",
            "getObjectType",
            "isSingleton",
            "onApplicationEvent",
            "postProcessBeforeInitialization",
            "postProcessAfterInitialization",
            "toString",
            "hashCode",
            "equals",
            "clone",
            "notify",
            "notifyAll",
            "wait",
            "getClass",
            "finalize"
    ));

    /**
     * Instantiates a new Hsf service bean listener.
     *
     * @param clientConfig                  the client config
     * @param shenyuClientRegisterRepository the shenyu client register repository
     */
    public HsfServiceBeanListener(final PropertiesConfig clientConfig,
                                  final ShenyuClientRegisterRepository shenyuClientRegisterRepository) {
        // The parent must see a single context path, so it gets the config from
        // buildPrimaryConfig. The remaining fields are read from the untouched original props, so
        // the full list survives: contextPath "/a, /b" gives the parent "/a", and allContextPaths
        // becomes the repaired forms of "/a" and "/b".
        super(buildPrimaryConfig(clientConfig), shenyuClientRegisterRepository);
        Properties props = clientConfig.getProps();
        this.allContextPaths = parseAllContextPaths(props);
        this.apiVersion = resolveApiVersion(props);
        this.restPrefix = resolveRestPrefix(props);
        // allContextPaths is null when only one path is configured, so the log falls back to the
        // parent's resolved context path.
        LOG.info("[ShenYu HSF] HsfServiceBeanListener initialized, contextPaths={}, appName={}, apiVersion=[{}], restPrefix=[{}]",
                allContextPaths != null ? allContextPaths : getContextPath(),
                getAppName(), apiVersion, restPrefix);
    }

    /**
     * If contextPath contains comma (multi-path config), create a copy with the first path
     * as the primary contextPath for parent class initialization.
     */
    private static PropertiesConfig buildPrimaryConfig(final PropertiesConfig originalConfig) {
        // A copy is made only when contextPath contains a comma; otherwise the same config
        // instance is returned. The props are copied rather than edited in place, so
        // parseAllContextPaths can still read the full comma list afterwards.
        Properties originalProps = originalConfig.getProps();
        String rawContextPath = originalProps.getProperty("contextPath");
        if (rawContextPath != null && rawContextPath.contains(",")) {
            // The first split element is used even if it is blank: ",/b" splits into "" and "/b",
            // so the primary path becomes "". A trailing comma is harmless because split drops
            // trailing empty strings, so "/a," yields "/a".
            String firstPath = rawContextPath.split(",")[0].trim();
            PropertiesConfig config = new PropertiesConfig();
            Properties props = new Properties();
            props.putAll(originalProps);
            props.setProperty("contextPath", firstPath);
            config.setProps(props);
            return config;
        }
        return originalConfig;
    }

    /**
     * Returns null, not an empty list, when there is no comma. Blank entries are dropped before
     * UriUtils.repairData runs, so "/a,,/b" gives two entries. A value such as "," gives an empty
     * list, which getEffectiveContextPaths treats the same as null.
     */
    private static List<String> parseAllContextPaths(final Properties props) {
        String rawContextPath = props.getProperty("contextPath");
        if (rawContextPath != null && rawContextPath.contains(",")) {
            return Arrays.stream(rawContextPath.split(","))
                    .map(String::trim)
                    .filter(StringUtils::isNotBlank)
                    .map(UriUtils::repairData)
                    .collect(Collectors.toList());
        }
        return null;
    }

    /**
     * Each registration loop iterates this list, producing one DTO per business method per path.
     * Without a multi-path config the list holds exactly one element, the parent's context path.
     */
    private List<String> getEffectiveContextPaths() {
        if (allContextPaths != null && !allContextPaths.isEmpty()) {
            return allContextPaths;
        }
        return Collections.singletonList(getContextPath());
    }

    /**
     * Missing props or a blank value give "/rest". Otherwise the value is trimmed and a leading
     * slash is added if absent, so " api " becomes "/api". A trailing slash is kept as written.
     * This prefix becomes the DTO context path and the base of the rule name.
     */
    private static String resolveRestPrefix(final Properties props) {
        if (props == null) {
            return "/rest";
        }
        String prefix = props.getProperty("restPrefix");
        if (StringUtils.isBlank(prefix)) {
            return "/rest";
        }
        prefix = prefix.trim();
        if (!prefix.startsWith("/")) {
            prefix = "/" + prefix;
        }
        return prefix;
    }

    /**
     * Three spellings are tried in order: apiVersion, then api-version, then apiversion. The first
     * key that is present wins even if its value is blank, so apiVersion="" hides api-version="2".
     * The value is trimmed, and a missing key yields "".
     */
    private static String resolveApiVersion(final Properties props) {
        if (props == null) {
            LOG.warn("[ShenYu HSF] props is null, apiVersion will be empty");
            return "";
        }
        String version = props.getProperty("apiVersion");
        if (version == null) {
            version = props.getProperty("api-version");
        }
        if (version == null) {
            version = props.getProperty("apiversion");
        }
        if (version != null) {
            version = version.trim();
        } else {
            version = "";
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("[ShenYu HSF] props keys: {}, resolved apiVersion=[{}]", props.keySet(), version);
        }
        return version;
    }

    /**
     * Build the method path from the given context path, method name and optional API version.
     */
    private String buildMethodPath(final String contextPath, final String methodName) {
        // With a version the segments are context path, method name, then version; without one a
        // "/" separator segment sits between the context path and the method name. For example,
        // "/order", "create" and apiVersion "v1" are joined in that order. The joining itself is
        // done by the parent's pathJoin.
        String path;
        if (StringUtils.isNotBlank(apiVersion)) {
            path = pathJoin(contextPath, methodName, apiVersion);
        } else {
            path = pathJoin(contextPath, "/", methodName);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("[ShenYu HSF] buildMethodPath: contextPath={}, methodName={}, apiVersion=[{}], result={}",
                    contextPath, methodName, apiVersion, path);
        }
        return path;
    }

    @Override
    protected Sextet<String[], String, String, ApiHttpMethodEnum[], RpcTypeEnum, String> buildApiDocSextet(final Method method, final Annotation annotation, final Map<String, Object> beans) {
        String produce = "*/*";
        String consume = "*/*";
        String[] values = {""};
        ApiHttpMethodEnum[] apiHttpMethodEnums = {ApiHttpMethodEnum.NOT_HTTP};
        final String defaultVersion = "v0.01";
        return Sextet.with(values, consume, produce, apiHttpMethodEnums, RpcTypeEnum.HSF, defaultVersion);
    }

    /**
     * Provider beans take priority, and metadata beans are only looked up when no provider bean is
     * found or the provider lookup fails. Once the metadata class loads, its map is returned even
     * when empty. The empty map at the end is reached only when that class cannot be loaded or its
     * lookup throws.
     */
    @Override
    protected Map<String, Object> getBeans(final ApplicationContext context) {
        LOG.info("[ShenYu HSF] getBeans() called, context={}, classLoader={}",
                context.getDisplayName(), this.getClass().getClassLoader());
        // 先尝试获取 HSFSpringProviderBean 类型的 beans
        try {
            // Class.forName resolves the class through this class's own loader, so the HSF library
            // is needed only at runtime. A ClassNotFoundException is logged at info level and
            // control falls through to the metadata lookup.
            Class<?> hsfProviderBeanClass = Class.forName(HSF_PROVIDER_BEAN_CLASS);
            LOG.info("[ShenYu HSF] Found HSFSpringProviderBean class: {}, classLoader={}",
                    hsfProviderBeanClass.getName(), hsfProviderBeanClass.getClassLoader());
            // The unchecked cast satisfies the generic signature of getBeansOfType, because the
            // class object is only known at runtime.
            Map<String, Object> hsfBeans = context.getBeansOfType((Class<Object>) hsfProviderBeanClass);
            LOG.info("[ShenYu HSF] HSFSpringProviderBean beans count: {}", hsfBeans.size());
            if (!hsfBeans.isEmpty()) {
                return hsfBeans;
            }
        } catch (ClassNotFoundException e) {
            LOG.info("[ShenYu HSF] HSFSpringProviderBean class not found: {}", e.getMessage());
        } catch (Exception e) {
            LOG.error("[ShenYu HSF] Error getting HSFSpringProviderBean beans", e);
        }

        // 然后尝试获取 ShenyuHsfMetaData 类型的 beans
        try {
            Class<?> shenyuMetaDataClass = Class.forName(SHENYU_HSF_META_DATA_CLASS);
            LOG.info("[ShenYu HSF] Found ShenyuHsfMetaData class: {}, classLoader={}",
                    shenyuMetaDataClass.getName(), shenyuMetaDataClass.getClassLoader());
            Map<String, Object> metaBeans = context.getBeansOfType((Class<Object>) shenyuMetaDataClass);
            LOG.info("[ShenYu HSF] ShenyuHsfMetaData beans count: {}", metaBeans.size());
            return metaBeans;
        } catch (ClassNotFoundException e) {
            LOG.warn("[ShenYu HSF] ShenyuHsfMetaData class not found: {}", e.getMessage());
        } catch (Exception e) {
            LOG.error("[ShenYu HSF] Error getting ShenyuHsfMetaData beans", e);
        }
        
        LOG.warn("[ShenYu HSF] No HSF beans found in context!");
        return Collections.emptyMap();
    }

    /**
     * For a provider bean the wrapped target is unwrapped, and an AOP proxy is replaced by its
     * target class. A null target falls through to the metadata check. For a metadata bean the
     * class named by its serviceInterface value is loaded. Every exception is swallowed, so a
     * failed step ends in bean.getClass().
     */
    @Override
    protected Class<?> getCorrectedClass(final Object bean) {
        // 对于 HSFSpringProviderBean 类型，返回其内部 target bean 的类
        try {
            Class<?> hsfProviderBeanClass = Class.forName(HSF_PROVIDER_BEAN_CLASS);
            if (hsfProviderBeanClass.isInstance(bean)) {
                // 通过反射获取 target 属性
                Object target = getTargetFromHsfProvider(bean);
                if (target != null) {
                    Class<?> clazz = target.getClass();
                    if (AopUtils.isAopProxy(target)) {
                        clazz = AopUtils.getTargetClass(target);
                    }
                    return clazz;
                }
            }
        } catch (Exception e) {
            // 忽略，继续使用默认处理
        }

        // 对于 ShenyuHsfMetaData 类型，返回其服务接口类
        try {
            Class<?> shenyuMetaDataClass = Class.forName(SHENYU_HSF_META_DATA_CLASS);
            if (shenyuMetaDataClass.isInstance(bean)) {
                // 通过 serviceInterface 字段尝试加载实际类
                String serviceInterface = getFieldValue(bean, "serviceInterface", String.class);
                if (StringUtils.isNotBlank(serviceInterface)) {
                    return Class.forName(serviceInterface);
                }
            }
        } catch (Exception e) {
            // 忽略，继续使用默认处理
        }

        return bean.getClass();
    }

    /**
     * Only whether the map is empty matters, since the first entry's value is never read: an empty
     * map yields null, and any other map yields one DTO. Its context path is restPrefix rather
     * than any configured context path. The port goes through the overridden getPort, and
     * Integer.valueOf throws NumberFormatException if the port is not numeric.
     */
    @Override
    protected URIRegisterDTO buildURIRegisterDTO(final ApplicationContext context,
                                                 final Map<String, Object> beans) {
        return beans.entrySet().stream().findFirst().map(entry -> URIRegisterDTO.builder()
                .contextPath(restPrefix)
                .appName(getAppName())
                .rpcType(RpcTypeEnum.HSF.getName())
                .eventType(EventType.REGISTER)
                .host(super.getHost())
                .port(Integer.valueOf(getPort()))
                .build()).orElse(null);
    }

    @Override
    protected Class<Annotation> getAnnotationType() {
        // The base Annotation type is returned instead of a dedicated client annotation type.
        return Annotation.class;
    }

    /**
     * Returning "" means superPath adds no segment when buildApiPath joins its parts.
     */
    @Override
    protected String buildApiSuperPath(final Class<?> clazz, @Nullable final Annotation beanShenyuClient) {
        // 这里返回空字符串，路径构建在 buildApiPath 中处理
        return "";
    }

    /**
     * Beans are dispatched by runtime type rather than by annotation. The metadata check comes
     * first, then the provider check; anything else only logs a warning. The corrected class is
     * computed once, before dispatch, and passed to whichever handler runs.
     */
    @Override
    protected void handle(final String beanName, final Object bean) {
        LOG.info("[ShenYu HSF] handle() called for bean: {}, type: {}", beanName, bean.getClass().getName());
        // 使用修正后的 class
        Class<?> clazz = getCorrectedClass(bean);
        LOG.info("[ShenYu HSF] corrected class: {}", clazz.getName());
        
        // 检查是否为 ShenyuHsfMetaData 类型的 bean
        if (isShenyuHsfMetaDataBean(bean)) {
            LOG.info("Processing ShenyuHsfMetaData bean: {}", beanName);
            handleShenyuHsfMetaData(bean, clazz);
            return;
        }
        
        // 检查是否为 HSFSpringProviderBean 类型的 bean
        try {
            Class<?> hsfProviderBeanClass = Class.forName(HSF_PROVIDER_BEAN_CLASS);
            if (hsfProviderBeanClass.isInstance(bean)) {
                LOG.info("Processing HSFSpringProviderBean: {}", beanName);
                handleHsfProviderBean(beanName, bean, clazz);
                return;
            }
        } catch (ClassNotFoundException e) {
            // 不是 HSFSpringProviderBean
        }
        
        LOG.warn("Unknown HSF bean type: {}, beanName: {}", bean.getClass().getName(), beanName);
    }

    /**
     * 处理 HSF 提供者的 bean
     */
    private void handleHsfProviderBean(final String beanName, final Object bean, final Class<?> clazz) {
        // The interface found from the bean's properties or its bean name takes precedence over
        // the corrected class. For an interface, getMethods includes the methods it inherits from
        // its parent interfaces; for a class, Spring's ReflectionUtils supplies the declared
        // methods.
        Class<?> interfaceClass = resolveServiceInterface(beanName, bean);
        if (interfaceClass == null) {
            interfaceClass = clazz;
        }
        LOG.info("[ShenYu HSF] handleHsfProviderBean using interface: {}", interfaceClass.getName());
        Method[] methods = interfaceClass.isInterface() ? interfaceClass.getMethods() : ReflectionUtils.getDeclaredMethods(interfaceClass);
        for (Method method : methods) {
            if (isBusinessMethod(method)) {
                for (String ctxPath : getEffectiveContextPaths()) {
                    String path = buildMethodPath(ctxPath, method.getName());
                    // The resolved interface is passed as the fallback service name. The metadata
                    // map is keyed by Method, so with several context paths each put overwrites
                    // the previous one and the DTO for the last path remains, while every path's
                    // DTO is still published.
                    MetaDataRegisterDTO metaData = buildMetaDataDTOInternal(bean, path, interfaceClass, method, ctxPath);
                    getPublisher().publishEvent(metaData);
                    getMetaDataMap().put(method, metaData);
                }
            }
        }
    }

    /**
     * Resolve the correct service interface class for a Spring bean.
     * Tries bean properties, then parses the bean name.
     */
    private Class<?> resolveServiceInterface(final String beanName, final Object bean) {
        // 1. Try getServiceInterface()
        String serviceInterfaceName = getFieldValue(bean, "serviceInterface", String.class);
        LOG.info("[ShenYu HSF] resolveServiceInterface: getFieldValue('serviceInterface') = {}", serviceInterfaceName);
        // interfaceName is consulted only when serviceInterface is null or blank.
        if (StringUtils.isBlank(serviceInterfaceName)) {
            // 2. Try getInterfaceName()
            serviceInterfaceName = getFieldValue(bean, "interfaceName", String.class);
            LOG.info("[ShenYu HSF] resolveServiceInterface: getFieldValue('interfaceName') = {}", serviceInterfaceName);
        }
        // A name that cannot be loaded is only logged, and resolution continues with bean-name
        // parsing instead of failing.
        if (StringUtils.isNotBlank(serviceInterfaceName)) {
            try {
                return Class.forName(serviceInterfaceName);
            } catch (ClassNotFoundException e) {
                LOG.warn("[ShenYu HSF] Cannot load service interface: {}", serviceInterfaceName);
            }
        }
        // 3. Debug: log bean methods whose names contain "interface" or "service"
        try {
            Method[] allMethods = bean.getClass().getMethods();
            StringBuilder sb = new StringBuilder();
            for (Method m : allMethods) {
                if (m.getName().toLowerCase().contains("interface") || m.getName().toLowerCase().contains("service")) {
                    sb.append(m.getName()).append("() ");
                }
            }
            LOG.info("[ShenYu HSF] Bean methods containing 'interface/service': {}", sb.toString());
        } catch (Exception e) {
            LOG.warn("[ShenYu HSF] Cannot list bean methods", e);
        }
        // 4. Parse from bean name
        serviceInterfaceName = parseServiceInterfaceFromBeanName(beanName);
        // A null bean name, as passed from handleClass, parses to null, so this step is skipped
        // there.
        if (StringUtils.isNotBlank(serviceInterfaceName)) {
            LOG.info("[ShenYu HSF] Parsed interface from beanName: {}", serviceInterfaceName);
            try {
                return Class.forName(serviceInterfaceName);
            } catch (ClassNotFoundException e) {
                LOG.warn("[ShenYu HSF] Cannot load parsed interface: {}", serviceInterfaceName);
            }
        }
        LOG.warn("[ShenYu HSF] Cannot resolve service interface for bean: {}", beanName);
        // Callers treat null as "use the corrected class instead".
        return null;
    }

    /**
     * Parse service interface name from Spring bean name.
     * e.g. "com.example.service.DemoService" -> "com.example.service.DemoService"
     * e.g. "HSFProvider_com.example.service.DemoService:1.0.0" -> "com.example.service.DemoService"
     */
    private String parseServiceInterfaceFromBeanName(final String beanName) {
        // Example: "HSFProvider_com.example.DemoService:1.0.0" loses its prefix, giving
        // "com.example.DemoService:1.0.0", then is cut at the colon to "com.example.DemoService",
        // and is returned because it has a dot and no space. A name with no dot, such as
        // "demoService", returns null. A colon at index 0 is not cut, because the test is colonIdx
        // > 0.
        if (StringUtils.isBlank(beanName)) {
            return null;
        }
        // Remove the "HSFProvider_" prefix
        String name = beanName;
        if (name.startsWith("HSFProvider_")) {
            name = name.substring("HSFProvider_".length());
        }
        // Remove version suffix (e.g. ":1.0.0")
        int colonIdx = name.indexOf(':');
        if (colonIdx > 0) {
            name = name.substring(0, colonIdx);
        }
        // If it looks like a fully qualified class name, return it
        if (name.contains(".") && !name.contains(" ")) {
            return name;
        }
        return null;
    }

    /**
     * Check if a method is a business method that should be registered.
     *
     * @param method the method to check
     * @return true if the method should be registered
     */
    private boolean isBusinessMethod(final Method method) {
        // Skip Object class methods
        if (method.getDeclaringClass() == Object.class) {
            // Methods declared on Object are dropped first, so inherited toString, equals and
            // similar methods never register.
            return false;
        }
        
        // Skip static methods
        if (Modifier.isStatic(method.getModifiers())) {
            return false;
        }
        
        // Skip bridge and synthetic methods
        if (method.isBridge() || method.isSynthetic()) {
            // Compiler-generated bridge methods would duplicate a generic method under erased
            // parameter types, so they and synthetic methods are skipped.
            return false;
        }
        
        // Skip excluded method names
        if (EXCLUDED_METHOD_NAMES.contains(method.getName())) {
            // The match is by name only, so an interface method called init, close or destroy is
            // excluded with all its overloads, whatever its parameters.
            return false;
        }
        
        return true;
    }

    /**
     * Reached through the parent's per-class flow, this repeats handle's dispatch.
     * resolveServiceInterface receives a null bean name, so only the serviceInterface and
     * interfaceName properties can resolve the interface. Methods come from the resolved
     * interface, but the incoming clazz is passed as the service-name fallback when building each
     * DTO.
     */
    @Override
    protected void handleClass(final Class<?> clazz, final Object bean,
                               @NonNull final Annotation beanShenyuClient, final String superPath) {
        // 检查 bean 类型并分别处理
        if (isShenyuHsfMetaDataBean(bean)) {
            handleShenyuHsfMetaData(bean, clazz);
            return;
        }
        
        // 优先使用解析出的服务接口获取方法，解析失败时使用传入的 class
        Class<?> interfaceClass = resolveServiceInterface(null, bean);
        if (interfaceClass == null) {
            interfaceClass = clazz;
        }
        
        Method[] methods = interfaceClass.isInterface() ? interfaceClass.getMethods() : ReflectionUtils.getDeclaredMethods(interfaceClass);
        for (Method method : methods) {
            if (isBusinessMethod(method)) {
                for (String ctxPath : getEffectiveContextPaths()) {
                    String path = buildMethodPath(ctxPath, method.getName());
                    MetaDataRegisterDTO metaData = buildMetaDataDTOInternal(bean, path, clazz, method, ctxPath);
                    getPublisher().publishEvent(metaData);
                    getMetaDataMap().put(method, metaData);
                }
            }
        }
    }

    /**
     * 检查是否为 ShenyuHsfMetaData 类型的 bean
     */
    private boolean isShenyuHsfMetaDataBean(final Object bean) {
        // The class is looked up on every call. An absent class gives false, and a null bean also
        // gives false through isInstance.
        try {
            Class<?> shenyuMetaDataClass = Class.forName(SHENYU_HSF_META_DATA_CLASS);
            return shenyuMetaDataClass.isInstance(bean);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * 处理 ShenyuHsfMetaData 类型的 bean
     */
    private void handleShenyuHsfMetaData(final Object bean, final Class<?> clazz) {
        // Values read from the bean win over defaults: app name falls back to the listener's,
        // interface to clazz's name, version to "1.0.0", group to "" and timeout to 3000. This is
        // the opposite app-name precedence from buildMetaDataDTOInternal, which prefers the
        // listener's app name.
        String appName = getFieldValue(bean, "appName", String.class);
        String serviceInterface = getFieldValue(bean, "serviceInterface", String.class);
        String version = getFieldValue(bean, "version", String.class);
        String group = getFieldValue(bean, "group", String.class);
        Integer timeout = getFieldValue(bean, "timeout", Integer.class);
        
        HsfServiceInfo serviceInfo = new HsfServiceInfo();
        serviceInfo.setAppName(StringUtils.isNotBlank(appName) ? appName : getAppName());
        serviceInfo.setServiceInterface(StringUtils.isNotBlank(serviceInterface) ? serviceInterface : clazz.getName());
        serviceInfo.setVersion(StringUtils.isNotBlank(version) ? version : "1.0.0");
        serviceInfo.setGroup(StringUtils.isNotBlank(group) ? group : "");
        serviceInfo.setTimeout(timeout != null ? timeout : 3000);
        
        // clazz comes from getCorrectedClass: the class named by serviceInterface when it loads,
        // otherwise the bean's own class. Because of that, the second branch picks up the metadata
        // bean's own declared methods.
        Method[] methods = clazz.isInterface() ? clazz.getMethods() : ReflectionUtils.getDeclaredMethods(clazz);
        for (Method method : methods) {
            if (isBusinessMethod(method)) {
                for (String ctxPath : getEffectiveContextPaths()) {
                    String path = buildMethodPath(ctxPath, method.getName());
                    MetaDataRegisterDTO metaData = buildMetaDataDTOFromInfoInternal(serviceInfo, path, method, ctxPath);
                    getPublisher().publishEvent(metaData);
                    getMetaDataMap().put(method, metaData);
                }
            }
        }
    }

    /**
     * 从 HsfServiceInfo 构建 MetaDataRegisterDTO
     */
    private MetaDataRegisterDTO buildMetaDataDTOFromInfo(final HsfServiceInfo serviceInfo,
                                                          final String path,
                                                          final Method method) {
        // Delegates using the parent's single context path.
        return buildMetaDataDTOFromInfoInternal(serviceInfo, path, method, getContextPath());
    }

    private MetaDataRegisterDTO buildMetaDataDTOFromInfoInternal(final HsfServiceInfo serviceInfo,
                                                                  final String path,
                                                                  final Method method,
                                                                  final String contextPath) {
        // Class.getName is used, so arrays use JVM names: parameters (String, int, long[]) become
        // "java.lang.String,int,[J". A no-argument method yields "".
        String parameterTypes = Arrays.stream(method.getParameterTypes())
                .map(Class::getName)
                .collect(Collectors.joining(","));
        
        return MetaDataRegisterDTO.builder()
                .appName(serviceInfo.getAppName())
                .serviceName(serviceInfo.getServiceInterface())
                .methodName(method.getName())
                .contextPath(restPrefix)
                .host(super.getHost())
                .port(Integer.valueOf(getPort()))
                .path(path)
                .ruleName(restPrefix + "/**")
                .pathDesc("")
                .parameterTypes(parameterTypes)
                .rpcExt(buildRpcExt(serviceInfo, method.getName()))
                .rpcType(RpcTypeEnum.HSF.getName())
                .enabled(true)
                .build();
    }

    /**
     * Uses the parent's single context path, not the multi-path list. superPath is "" as returned
     * by buildApiSuperPath, and apiVersion is appended last only when non-blank.
     */
    @Override
    protected String buildApiPath(final Method method, final String superPath, @Nullable final Annotation methodShenyuClient) {
        if (StringUtils.isNotBlank(apiVersion)) {
            return pathJoin(getContextPath(), superPath, method.getName(), apiVersion);
        }
        return pathJoin(getContextPath(), superPath, method.getName());
    }

    @Override
    @SuppressWarnings("all")
    protected MetaDataRegisterDTO buildMetaDataDTO(final Object bean, @NonNull final Annotation shenyuClient,
                                                   final String path, final Class<?> clazz, final Method method) {
        // The annotation argument is ignored, and the parent's single context path is used.
        return buildMetaDataDTOInternal(bean, path, clazz, method, getContextPath());
    }

    private MetaDataRegisterDTO buildMetaDataDTOInternal(final Object bean, final String path,
                                                          final Class<?> clazz, final Method method,
                                                          final String contextPath) {
        // 从 bean 中提取 HSF 服务信息
        HsfServiceInfo serviceInfo = extractHsfServiceInfo(bean);

        // 确定应用名与服务名
        String appName = StringUtils.isNotBlank(getAppName()) ? getAppName() : serviceInfo.getAppName();
        String serviceName = StringUtils.isNotBlank(serviceInfo.getServiceInterface()) ?
                serviceInfo.getServiceInterface() : clazz.getName();
        // A null method fails here with ShenyuException before getParameterTypes is reached.
        String methodName = Optional.ofNullable(method)
                .map(Method::getName)
                .orElseThrow(() -> new ShenyuException("Method name is required"));

        // 构建参数类型列表
        String parameterTypes = Arrays.stream(method.getParameterTypes())
                .map(Class::getName)
                .collect(Collectors.joining(","));

        // Same layout as the DTO built from HsfServiceInfo. Integer.valueOf on the port throws
        // NumberFormatException for a non-numeric value.
        return MetaDataRegisterDTO.builder()
                .appName(appName)
                .serviceName(serviceName)
                .methodName(methodName)
                .contextPath(restPrefix)
                .host(super.getHost())
                .port(Integer.valueOf(getPort()))
                .path(path)
                .ruleName(restPrefix + "/**")
                .pathDesc("")
                .parameterTypes(parameterTypes)
                .rpcExt(buildRpcExt(serviceInfo, methodName))
                .rpcType(RpcTypeEnum.HSF.getName())
                .enabled(true)
                .build();
    }

    /**
     * 兜底端口：父类 getPort() 为空或返回 "-1" 时使用端口 12200
     */
    @Override
    public String getPort() {
        // A blank value or the sentinel "-1" becomes "12200"; any other string, such as "8080",
        // passes through unchanged and unvalidated.
        String port = super.getPort();
        return (StringUtils.isBlank(port) || "-1".equals(port)) ? "12200" : port;
    }

    /**
     * 构建 RPC 扩展字段，提供调用 HSF 服务所需的信息
     *
     * @param serviceInfo HSF 服务信息
     * @param methodName 方法名称
     * @return RPC 扩展 JSON 字符串
     */
    private String buildRpcExt(final HsfServiceInfo serviceInfo, final String methodName) {
        // Missing values default to version "1.0.0", group "" and timeout 3000. Load balance
        // "random", retries 2, protocol "hsf" and isSensitive "0" are constant for every method.
        // The result is serialized to a JSON string with Gson.
        HsfRpcExt hsfRpcExt = HsfRpcExt.builder()
                .version(StringUtils.isNotBlank(serviceInfo.getVersion()) ? serviceInfo.getVersion() : "1.0.0")
                .group(StringUtils.isNotBlank(serviceInfo.getGroup()) ? serviceInfo.getGroup() : "")
                .timeout(serviceInfo.getTimeout() != null ? serviceInfo.getTimeout() : 3000)
                .loadbalance("random")
                .retries(2)
                .protocol("hsf")
                .serviceInterface(serviceInfo.getServiceInterface())
                .operatType(inferOperatType(methodName))
                .isSensitive("0")
                .build();

        return GsonUtils.getInstance().toJson(hsfRpcExt);
    }

    /**
     * 根据方法名称推断操作类型
     *
     * @param methodName 方法名称
     * @return 操作类型: select/insert/update/delete/import
     */
    private String inferOperatType(final String methodName) {
        // Matching is case-insensitive and prefix-only, checked in the order delete, insert,
        // update, import, and the first match wins. "addUser" gives insert, "EditName" gives
        // update and "getUser" gives select. Because only the prefix counts, "deliverOrder" also
        // gives delete, and a blank name gives select.
        if (StringUtils.isBlank(methodName)) {
            return "select";
        }

        String lower = methodName.toLowerCase();
        if (lower.startsWith("delete") || lower.startsWith("remove") || lower.startsWith("del")) {
            return "delete";
        }
        if (lower.startsWith("insert") || lower.startsWith("add") || lower.startsWith("save") || lower.startsWith("create")) {
            return "insert";
        }
        if (lower.startsWith("update") || lower.startsWith("modify") || lower.startsWith("edit")) {
            return "update";
        }
        if (lower.startsWith("import")) {
            return "import";
        }
        return "select";
    }

    /**
     * 从 HSF bean 中提取服务信息
     */
    private HsfServiceInfo extractHsfServiceInfo(final Object bean) {
        // A provider bean is read through serviceVersion, serviceGroup and clientTimeout, with its
        // app name taken from the Spring property spring.application.name (default
        // "hsf-application"). A metadata bean uses version, group, timeout and its own appName.
        // Any exception moves on to the next case. Neither type yields defaults with a null
        // interface and group.
        HsfServiceInfo info = new HsfServiceInfo();
        
        // 尝试从 HSFSpringProviderBean 中提取信息
        try {
            Class<?> hsfProviderBeanClass = Class.forName(HSF_PROVIDER_BEAN_CLASS);
            if (hsfProviderBeanClass.isInstance(bean)) {
                info.setServiceInterface(getFieldValue(bean, "serviceInterface", String.class));
                info.setVersion(getFieldValue(bean, "serviceVersion", String.class));
                info.setGroup(getFieldValue(bean, "serviceGroup", String.class));
                info.setTimeout(getFieldValue(bean, "clientTimeout", Integer.class));
                info.setAppName(getContext().getEnvironment().getProperty("spring.application.name", "hsf-application"));
                return info;
            }
        } catch (Exception e) {
            // 继续尝试其他方式
        }
        
        // 尝试从 ShenyuHsfMetaData 中提取信息
        try {
            Class<?> shenyuMetaDataClass = Class.forName(SHENYU_HSF_META_DATA_CLASS);
            if (shenyuMetaDataClass.isInstance(bean)) {
                info.setServiceInterface(getFieldValue(bean, "serviceInterface", String.class));
                info.setVersion(getFieldValue(bean, "version", String.class));
                info.setGroup(getFieldValue(bean, "group", String.class));
                info.setTimeout(getFieldValue(bean, "timeout", Integer.class));
                String appName = getFieldValue(bean, "appName", String.class);
                info.setAppName(StringUtils.isNotBlank(appName) ? appName : getAppName());
                return info;
            }
        } catch (Exception e) {
            // 继续尝试其他方式
        }
        
        // 使用默认值
        info.setAppName(getAppName());
        // The defaults match those of buildRpcExt, so the serialized extension data is the same
        // whether defaults are set here or there.
        info.setVersion("1.0.0");
        info.setTimeout(3000);
        return info;
    }

    /**
     * 从 HSFSpringProviderBean 中获取实际的 target bean
     */
    private Object getTargetFromHsfProvider(final Object bean) {
        // 尝试 getTarget()
        Object target = invokeGetter(bean, "getTarget");
        // A getTarget() result is preferred. Otherwise the target field is read, and getFieldValue
        // would try the same getTarget getter once more before searching declared fields.
        if (target != null) {
            return target;
        }
        // 尝试 target 字段
        return getFieldValue(bean, "target", Object.class);
    }

    /**
     * 通过反射调用 getter 方法
     */
    private Object invokeGetter(final Object obj, final String methodName) {
        // Only public no-argument methods are found, because getMethod is used. Every failure,
        // including a missing method or an exception thrown by the getter, becomes null.
        if (obj == null) {
            return null;
        }
        try {
            Method getter = obj.getClass().getMethod(methodName);
            return getter.invoke(obj);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 通过反射获取字段值
     */
    private <T> T getFieldValue(final Object obj, final String fieldName, final Class<T> clazz) {
        // Resolution order: the public getX() getter, then isX() for Boolean types, then the
        // declared field searched up the superclass chain. A getter that returns null also falls
        // through to the field lookup. fieldName must be non-empty because charAt(0) is read. The
        // cast is unchecked, so a value of the wrong type fails with ClassCastException at the
        // caller's assignment.
        if (obj == null) {
            return null;
        }
        
        // Example: "serviceInterface" becomes "getServiceInterface".
        String getterName = "get" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
        try {
            Method getter = obj.getClass().getMethod(getterName);
            Object result = getter.invoke(obj);
            if (result != null) {
                return (T) result;
            }
        } catch (Exception e) {
            // 继续尝试直接获取字段
        }
        
        if (clazz == Boolean.class || clazz == boolean.class) {
            String isGetterName = "is" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
            try {
                Method isGetter = obj.getClass().getMethod(isGetterName);
                Object result = isGetter.invoke(obj);
                if (result != null) {
                    return (T) result;
                }
            } catch (Exception e) {
                // 继续尝试其他方式
            }
        }
        
        // The search stops before Object. NoSuchFieldException moves one level up the hierarchy,
        // while any other failure, including a RuntimeException from setAccessible, ends the
        // search with null.
        Class<?> searchClass = obj.getClass();
        while (searchClass != null && searchClass != Object.class) {
            try {
                Field field = searchClass.getDeclaredField(fieldName);
                field.setAccessible(true);
                return (T) field.get(obj);
            } catch (NoSuchFieldException e) {
                searchClass = searchClass.getSuperclass();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * HSF 服务信息内部类
     */
    private static class HsfServiceInfo {
        /**
         * Mutable holder passed from extraction to DTO and RPC-extension building. Every field may
         * be null, so consumers apply their own defaults.
         */
        private String appName;
        private String serviceInterface;
        private String version;
        private String group;
        /**
         * The boxed type lets null mean "not set"; buildRpcExt then substitutes 3000.
         */
        private Integer timeout;

        public String getAppName() {
            return appName;
        }

        public void setAppName(final String appName) {
            this.appName = appName;
        }

        public String getServiceInterface() {
            return serviceInterface;
        }

        public void setServiceInterface(final String serviceInterface) {
            this.serviceInterface = serviceInterface;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(final String version) {
            this.version = version;
        }

        public String getGroup() {
            return group;
        }

        public void setGroup(final String group) {
            this.group = group;
        }

        public Integer getTimeout() {
            return timeout;
        }

        public void setTimeout(final Integer timeout) {
            this.timeout = timeout;
        }
    }
}
