/*
 * Sends three kinds of log record (call, business and button) to a log service, choosing the
 * transport on every call. It compares the configured log service type with "HTTP"; a match posts
 * the DTO as JSON through WebClient, and anything else takes the HSF generic path. On the HTTP
 * path the request is fire-and-forget, and its outcome is only logged. On the HSF path each log
 * kind lazily builds one generic proxy, caches it in its own AtomicReference and calls $invoke on
 * it with a parameter map built from the DTO. If a send fails, the cached proxy is dropped and its
 * consumer bean destroyed, so the next send of that kind builds a new one.
 */
package org.apache.shenyu.plugin.busilog.client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.apache.shenyu.plugin.busilog.config.BusiLogPluginConfig;
import org.apache.shenyu.plugin.busilog.dto.BusiLogDTO;
import org.apache.shenyu.plugin.busilog.dto.ButtonLogDTO;
import org.apache.shenyu.plugin.busilog.dto.CallLogDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Log service client supporting HTTP and HSF invocation.
 * When logType=HTTP: sends the DTO as JSON to configured REST endpoints.
 * Otherwise: invokes the configured interfaces via HSF generic service.
 *
 * <p>HSF proxies are lazily initialized and cached per service to avoid
 * repeated creation overhead.
 */
public class LogServiceClient {

    private static final Logger LOG = LoggerFactory.getLogger(LogServiceClient.class);

    /**
     * The comparison ignores case, so "http" also selects HTTP; any other value, including null,
     * falls through to HSF.
     */
    private static final String LOG_SERVICE_TYPE_HTTP = "HTTP";

    /**
     * Passed to setClientTimeout on every consumer bean this client creates; 6000 ms is six
     * seconds.
     */
    private static final int HSF_CLIENT_TIMEOUT_MS = 6000;

    private final BusiLogPluginConfig config;

    private final WebClient webClient;

    /**
     * Holds the cached call log proxy, which is null until the first successful creation and reset
     * to null by clearHsfProxy after a failure. The reference is also the lock monitor for that
     * proxy and its key in hsfConsumerBeans.
     */
    private final AtomicReference<Object> callLogHsfProxy = new AtomicReference<>();

    /**
     * Holds the business log proxy, with the same lifecycle, locking and map-key role as
     * callLogHsfProxy.
     */
    private final AtomicReference<Object> busiLogHsfProxy = new AtomicReference<>();

    /**
     * Holds the button log proxy, with the same lifecycle, locking and map-key role as
     * callLogHsfProxy.
     */
    private final AtomicReference<Object> buttonLogHsfProxy = new AtomicReference<>();

    /**
     * Keys each proxy reference to the consumer bean that produced its current proxy, so
     * clearHsfProxy can destroy that bean. An entry is added only when getObject returned a
     * non-null proxy.
     */
    private final Map<AtomicReference<Object>, Object> hsfConsumerBeans = new ConcurrentHashMap<>();

    public LogServiceClient(final BusiLogPluginConfig config, final WebClient webClient) {
        this.config = config;
        this.webClient = webClient;
    }

    /**
     * Send call log to log service.
     *
     * @param dto call log DTO
     */
    public void addCallLog(final CallLogDTO dto) {
        // The transport is re-evaluated on each call rather than fixed at construction.
        if (LOG_SERVICE_TYPE_HTTP.equalsIgnoreCase(config.getLogServiceType())) {
            addCallLogByHttp(dto);
        } else {
            addCallLogByHsf(dto);
        }
    }

    /**
     * Send business log to log service.
     *
     * @param dto busi log DTO
     */
    public void addBusiLog(final BusiLogDTO dto) {
        if (LOG_SERVICE_TYPE_HTTP.equalsIgnoreCase(config.getLogServiceType())) {
            addBusiLogByHttp(dto);
        } else {
            addBusiLogByHsf(dto);
        }
    }

    /**
     * Send button log to log service.
     *
     * @param dto button log DTO
     */
    public void addButtonLog(final ButtonLogDTO dto) {
        if (LOG_SERVICE_TYPE_HTTP.equalsIgnoreCase(config.getLogServiceType())) {
            addButtonLogByHttp(dto);
        } else {
            addButtonLogByHsf(dto);
        }
    }

    // ==================== HSF Implementation ====================

    /**
     * Invoke HSF generic interface to save call log.
     */
    private void addCallLogByHsf(final CallLogDTO dto) {
        // A blank interface name turns HSF call logging off; the warning is logged on every call
        // while it stays unset.
        if (StringUtils.isBlank(config.getHsfCallLogServiceInterface())) {
            LOG.warn("[BusiLogPlugin] HSF call log service interface not configured, skipping");
            return;
        }
        // Declared outside the try so both catch blocks can hand the exact instance that failed to
        // clearHsfProxy.
        Object proxy = null;
        try {
            proxy = getOrCreateHsfProxy(callLogHsfProxy,
                    config.getHsfCallLogServiceInterface(),
                    config.getHsfCallLogServiceVersion(),
                    config.getHsfCallLogServiceGroup());
            // Null means proxy creation failed and was already logged by getOrCreateHsfProxy, so
            // nothing is invoked.
            if (Objects.isNull(proxy)) {
                return;
            }
            // Build parameter map for the call log service
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("systemCode", dto.getSystemCode());
            paramMap.put("busiCode", dto.getBusiCode());
            paramMap.put("callType", dto.getCallType());
            paramMap.put("protoType", dto.getProtoType());
            paramMap.put("reqType", dto.getReqType());
            paramMap.put("respStatus", dto.getRespStatus());
            paramMap.put("respStatusDesc", dto.getRespStatusDesc());
            paramMap.put("respTime", dto.getRespTime());
            paramMap.put("inputParams", dto.getInputParams());
            paramMap.put("beforeInputParams", dto.getBeforeInputParams());
            paramMap.put("outputParams", dto.getOutputParams());
            paramMap.put("afterOutputParams", dto.getAfterOutputParams());
            // The value is always the string "1" and is not taken from the DTO.
            paramMap.put("isValid", "1");
            paramMap.put("primaryField5", dto.getPrimaryField5());
            paramMap.put("primaryField4", dto.getPrimaryField4());

            invokeHsfGeneric(proxy, config.getHsfCallLogMethodName(),
                    config.getHsfCallLogParamType(), paramMap);
        } catch (InvocationTargetException e) {
            // Method.invoke wraps whatever the remote $invoke threw, so the wrapped cause is
            // logged when present.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            LOG.error("[BusiLogPlugin] HSF addCallLog failed, root cause: {}",
                    cause.getMessage(), cause);
            // Clears the cache so the next call log rebuilds the proxy instead of reusing one that
            // just failed.
            clearHsfProxy(callLogHsfProxy, proxy);
        } catch (Exception e) {
            LOG.error("[BusiLogPlugin] HSF addCallLog failed: {}", e.getMessage(), e);
            clearHsfProxy(callLogHsfProxy, proxy);
        }
    }

    /**
     * Invoke HSF generic interface to save business log.
     */
    private void addBusiLogByHsf(final BusiLogDTO dto) {
        if (StringUtils.isBlank(config.getHsfBusiLogServiceInterface())) {
            LOG.warn("[BusiLogPlugin] HSF busi log service interface not configured, skipping");
            return;
        }
        Object proxy = null;
        try {
            proxy = getOrCreateHsfProxy(busiLogHsfProxy,
                    config.getHsfBusiLogServiceInterface(),
                    config.getHsfBusiLogServiceVersion(),
                    config.getHsfBusiLogServiceGroup());
            if (Objects.isNull(proxy)) {
                return;
            }
            // Build parameter map for the business log service
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("moduleName", dto.getModuleName());
            paramMap.put("operat", dto.getOperat());
            // The time is sent as its getTime() millisecond value, and a missing time becomes null
            // instead of throwing.
            paramMap.put("operatTime", dto.getOperatTime() != null
                    ? dto.getOperatTime().getTime() : null);
            paramMap.put("operater", dto.getOperater());
            paramMap.put("loginUserName", dto.getLoginUserName());
            paramMap.put("className", dto.getClassName());
            paramMap.put("ip", dto.getIp());
            paramMap.put("reqData", dto.getReqData());
            paramMap.put("tenantId", dto.getTenantId());
            paramMap.put("busiName", dto.getBusiName());
            paramMap.put("consuming", dto.getConsuming());
            paramMap.put("browser", dto.getBrowser());
            paramMap.put("macOs", dto.getMacOs());
            paramMap.put("rspData", dto.getRspData());
            paramMap.put("rspCode", dto.getRspCode());
            paramMap.put("isSensitive", dto.getIsSensitive());
            paramMap.put("message", dto.getMessage());
            paramMap.put("service", dto.getService());
            paramMap.put("operatObj", dto.getOperatObj());
            paramMap.put("isDesensitize", dto.getIsDesensitize());

            // Logs only identifying fields; reqData, rspData and message are left out of this
            // line.
            LOG.debug("[BusiLogPlugin] HSF addBusiLog paramMap: className={}, busiName={}, operater={}, tenantId={}, service={}, operat={}, isSensitive={}, moduleName={}, ip={}",
                    dto.getClassName(), dto.getBusiName(), dto.getOperater(), dto.getTenantId(),
                    dto.getService(), dto.getOperat(), dto.getIsSensitive(), dto.getModuleName(), dto.getIp());

            invokeHsfGeneric(proxy, config.getHsfBusiLogMethodName(),
                    config.getHsfBusiLogParamType(), paramMap);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            LOG.error("[BusiLogPlugin] HSF addBusiLog failed, root cause: {}",
                    cause.getMessage(), cause);
            clearHsfProxy(busiLogHsfProxy, proxy);
        } catch (Exception e) {
            LOG.error("[BusiLogPlugin] HSF addBusiLog failed: {}", e.getMessage(), e);
            clearHsfProxy(busiLogHsfProxy, proxy);
        }
    }

    /**
     * Get or lazily create HSF generic proxy for the given service.
     */
    private Object getOrCreateHsfProxy(final AtomicReference<Object> proxyRef,
                                        final String interfaceName,
                                        final String version,
                                        final String group) {
        // Fast path: once a proxy is cached, no lock is taken.
        Object proxy = proxyRef.get();
        if (Objects.nonNull(proxy)) {
            return proxy;
        }
        // Locks on this service's own reference, so the three log kinds initialize independently.
        // The reference is re-read because another thread may have built the proxy while this one
        // waited.
        synchronized (proxyRef) {
            proxy = proxyRef.get();
            if (Objects.nonNull(proxy)) {
                return proxy;
            }
            try {
                LOG.debug("[BusiLogPlugin] Initializing HSF consumer: interface={}, version={}, group={}",
                        interfaceName, version, group);
                // Both the class lookup and the setters go through reflection, so this code has no
                // compile-time HSF dependency. If the class is absent, the catch below returns
                // null and, with nothing cached, every later call tries again.
                Class<?> consumerBeanClass = Class.forName("com.taobao.hsf.app.api.util.HSFApiConsumerBean");
                Object consumerBean = consumerBeanClass.newInstance();

                consumerBeanClass.getMethod("setInterfaceName", String.class).invoke(consumerBean, interfaceName);
                consumerBeanClass.getMethod("setVersion", String.class).invoke(consumerBean, version);
                
                // Example: with a blank configured group and the system property set to G1,
                // setGroup("G1") is called. If both are blank, setGroup is not called at all.
                String resolvedGroup = group;
                if (StringUtils.isBlank(resolvedGroup)) {
                    resolvedGroup = System.getProperty("shenyu.hsf.default-group", "");
                }
                if (StringUtils.isNotBlank(resolvedGroup)) {
                    consumerBeanClass.getMethod("setGroup", String.class).invoke(consumerBean, resolvedGroup);
                }
                // Generic mode lets calls go through $invoke with a map argument instead of the
                // service's own interface classes.
                consumerBeanClass.getMethod("setGeneric", String.class).invoke(consumerBean, "true");
                consumerBeanClass.getMethod("setClientTimeout", int.class).invoke(consumerBean, HSF_CLIENT_TIMEOUT_MS);

                // init has to run after every setter and before getObject, which supplies the
                // proxy.
                consumerBeanClass.getMethod("init", boolean.class).invoke(consumerBean, true);

                proxy = consumerBeanClass.getMethod("getObject").invoke(consumerBean);
                // Only a non-null proxy is cached and paired with its bean; a null result leaves
                // the cache empty, so the next call retries creation.
                if (Objects.nonNull(proxy)) {
                    proxyRef.set(proxy);
                    hsfConsumerBeans.put(proxyRef, consumerBean);
                    LOG.debug("[BusiLogPlugin] HSF consumer initialized successfully: {}", interfaceName);
                } else {
                    LOG.error("[BusiLogPlugin] HSF consumer getObject() returned null: {}", interfaceName);
                }
                return proxy;
            } catch (Exception e) {
                // Reflective setter and init failures arrive wrapped, so the underlying cause is
                // logged when there is one.
                Throwable cause = (e instanceof InvocationTargetException && e.getCause() != null) 
                    ? e.getCause() : e;
                LOG.error("[BusiLogPlugin] Failed to initialize HSF consumer {}: {}",
                        interfaceName, cause.getMessage(), cause);
                // Callers treat null as "skip this log" rather than as an error.
                return null;
            }
        }
    }

    /**
     * Drop the cached HSF proxy that failed and destroy its consumer bean,
     * unless another call has already replaced it.
     */
    private void clearHsfProxy(final AtomicReference<Object> proxyRef, final Object failedProxy) {
        // The bean is taken out under the lock but destroyed after it, so a slow destroy does not
        // block a new proxy being created on the same reference.
        Object consumerBean = null;
        synchronized (proxyRef) {
            // The proxy is cleared only if the cache still holds the instance that failed. If
            // another thread has already cached a fresh proxy, it stays and nothing is destroyed.
            if (proxyRef.compareAndSet(failedProxy, null)) {
                consumerBean = hsfConsumerBeans.remove(proxyRef);
            }
        }
        if (Objects.nonNull(consumerBean)) {
            try {
                // A failed destroy is only warned about; the cache is already cleared either way.
                consumerBean.getClass().getMethod("destroy").invoke(consumerBean);
            } catch (Exception e) {
                LOG.warn("[BusiLogPlugin] Failed to destroy HSF consumer bean: {}", e.getMessage());
            }
        }
    }

    /**
     * Invoke a method on HSF generic proxy using $invoke.
     */
    private void invokeHsfGeneric(final Object proxy,
                                   final String methodName,
                                   final String paramType,
                                   final Map<String, Object> paramMap) throws Exception {
        // GenericService.$invoke(methodName, paramTypes[], args[])
        Class<?> gsClass = Class.forName("com.taobao.hsf.remoting.service.GenericService");
        // $invoke takes the method name, the parameter type names and the arguments. Here one
        // configured type name is paired with the map as the single argument.
        Method invokeMethod = gsClass.getMethod("$invoke",
                String.class, String[].class, Object[].class);
        // Exceptions thrown by the remote call surface as InvocationTargetException, which the
        // add...ByHsf methods unwrap and log.
        invokeMethod.invoke(proxy,
                methodName,
                new String[]{paramType},
                new Object[]{paramMap});
    }

    // ==================== HTTP Implementation ====================

    private void addCallLogByHttp(final CallLogDTO dto) {
        // Read from config on each call; a blank URL skips the send with a warning.
        String url = resolveCallLogUrl();
        if (StringUtils.isBlank(url)) {
            LOG.warn("[BusiLogPlugin] HTTP call log URL not configured, skipping call log");
            return;
        }
        // subscribe starts the request and returns at once, so this method finishes before any
        // response. Failures, including the error that retrieve raises for a 4xx or 5xx status,
        // are only logged.
        webClient.post()
                .uri(url)
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(dto)
                .retrieve()
                .bodyToMono(String.class)
                .subscribe(
                        resp -> LOG.debug("[BusiLogPlugin] HTTP callLog response: {}", resp),
                        err -> LOG.error("[BusiLogPlugin] HTTP callLog failed: {}", err.getMessage(), err));
    }

    /**
     * Follows the same fire-and-forget flow as addCallLogByHttp, using the business log URL.
     */
    private void addBusiLogByHttp(final BusiLogDTO dto) {
        String url = resolveBusiLogUrl();
        if (StringUtils.isBlank(url)) {
            LOG.warn("[BusiLogPlugin] HTTP busi log URL not configured, skipping busi log");
            return;
        }
        webClient.post()
                .uri(url)
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(dto)
                .retrieve()
                .bodyToMono(String.class)
                .subscribe(
                        resp -> LOG.debug("[BusiLogPlugin] HTTP busiLog response: {}", resp),
                        err -> LOG.error("[BusiLogPlugin] HTTP busiLog failed: {}", err.getMessage(), err));
    }

    // ==================== Button Log Logic ====================

    private void addButtonLogByHsf(final ButtonLogDTO dto) {
        // A blank interface name turns HSF button logging off for that call.
        if (StringUtils.isBlank(config.getHsfButtonLogServiceInterface())) {
            LOG.warn("[BusiLogPlugin] HSF button log service interface not configured, skipping");
            return;
        }
        Object proxy = null;
        try {
            proxy = getOrCreateHsfProxy(buttonLogHsfProxy,
                    config.getHsfButtonLogServiceInterface(),
                    config.getHsfButtonLogServiceVersion(),
                    config.getHsfButtonLogServiceGroup());
            // Null means creation failed and was already logged.
            if (Objects.isNull(proxy)) {
                return;
            }
            // Only the button code and the operator are sent to the button log service.
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("buttonCode", dto.getButtonCode());
            paramMap.put("operater", dto.getOperater());

            invokeHsfGeneric(proxy, config.getHsfButtonLogMethodName(),
                    config.getHsfButtonLogParamType(), paramMap);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            LOG.error("[BusiLogPlugin] HSF addButtonLog failed, root cause: {}",
                    cause.getMessage(), cause);
            // Drops the failed button proxy so the next button log recreates it.
            clearHsfProxy(buttonLogHsfProxy, proxy);
        } catch (Exception e) {
            LOG.error("[BusiLogPlugin] HSF addButtonLog failed: {}", e.getMessage(), e);
            clearHsfProxy(buttonLogHsfProxy, proxy);
        }
    }

    private void addButtonLogByHttp(final ButtonLogDTO dto) {
        // Read straight from config, unlike call and business log URLs, which go through resolve
        // helpers.
        String url = config.getHttpButtonLogUrl();
        if (StringUtils.isBlank(url)) {
            LOG.warn("[BusiLogPlugin] HTTP button log URL not configured, skipping button log");
            return;
        }
        webClient.post()
                .uri(url)
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(dto)
                .retrieve()
                .bodyToMono(String.class)
                .subscribe(
                        resp -> LOG.debug("[BusiLogPlugin] HTTP buttonLog response: {}", resp),
                        err -> LOG.error("[BusiLogPlugin] HTTP buttonLog failed: {}", err.getMessage(), err));
    }

    /**
     * Returns the configured call log URL unchanged; a blank value makes addCallLogByHttp skip the
     * send.
     */
    private String resolveCallLogUrl() {
        return config.getHttpCallLogUrl();
    }

    /**
     * Returns the configured business log URL unchanged; a blank value makes addBusiLogByHttp skip
     * the send.
     */
    private String resolveBusiLogUrl() {
        return config.getHttpBusiLogUrl();
    }
}
