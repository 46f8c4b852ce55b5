package org.apache.shenyu.plugin.apiswitch;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;
import org.apache.shenyu.common.enums.PluginEnum;
import org.apache.shenyu.common.utils.Singleton;
import org.apache.shenyu.plugin.api.ShenyuPluginChain;
import org.apache.shenyu.plugin.api.result.ShenyuResultEnum;
import org.apache.shenyu.plugin.api.utils.WebFluxResultUtils;
import org.apache.shenyu.plugin.apiswitch.config.ApiSwitchConfig;
import org.apache.shenyu.plugin.apiswitch.handle.ApiSwitchRuleHandle;
import org.apache.shenyu.plugin.apiswitch.handler.ApiSwitchPluginDataHandler;
import org.apache.shenyu.plugin.base.AbstractShenyuPlugin;
import org.apache.shenyu.plugin.base.utils.CacheKeyUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * API Switch Plugin for ShenYu.
 * <p>
 * This plugin checks if an interface is closed by querying a code table via HSF.
 * When an interface is closed (the returned codeName equals the rule's closedValue), the request is rejected
 * with the API_SWITCH_CLOSED result.
 */
public class ApiSwitchPlugin extends AbstractShenyuPlugin {

    private static final Logger LOG = LoggerFactory.getLogger(ApiSwitchPlugin.class);

    /**
     * Cached HSF consumer proxy (stored as Object to avoid compile-time dependency on HSF jars).
     */
    private final AtomicReference<Object> cachedHsfProxy = new AtomicReference<>();

    /**
     * Cached HSF config key used to detect config changes and rebuild proxy when needed.
     */
    private final AtomicReference<String> cachedHsfConfigKey = new AtomicReference<>();

    /**
     * Every missing piece (config, rule handle, service name, proxy, answer) lets the request
     * through. Only a confirmed closed answer ends the chain here. The remote check blocks, so it
     * runs on boundedElastic, off the event loop.
     */
    @Override
    protected Mono<Void> doExecute(final ServerWebExchange exchange,
                                   final ShenyuPluginChain chain,
                                   final SelectorData selector,
                                   final RuleData rule) {

        // Get config from Singleton
        ApiSwitchConfig config = Singleton.INST.get(ApiSwitchConfig.class);
        // The config comes from ApiSwitchPluginDataHandler.handlerPlugin. It stays null until
        // plugin data with a config arrives.
        if (Objects.isNull(config) || StringUtils.isBlank(config.getHsfServiceInterface())) {
            LOG.warn("[ShenYu ApiSwitch Plugin] Config not found or HSF interface not configured, skipping");
            return chain.execute(exchange);
        }

        // Get rule handle
        ApiSwitchRuleHandle ruleHandle = ApiSwitchPluginDataHandler.CACHED_HANDLE.get()
                .obtainHandle(CacheKeyUtils.INST.getKey(rule));

        // The key must match the one ApiSwitchPluginDataHandler.handlerRule used. It is absent
        // when the rule came without a handle or was removed.
        if (Objects.isNull(ruleHandle)) {
            LOG.warn("[ShenYu ApiSwitch Plugin] Rule handle not found for rule: {}, skipping", rule.getId());
            return chain.execute(exchange);
        }

        // Extract service name from request path.
        // servicePrefix is only used to strip the routing prefix for the code table lookup.
        String requestPath = exchange.getRequest().getURI().getRawPath();
        // The raw path keeps percent-encoding, so codeId is sent in its encoded form.
        String serviceName = extractServiceName(requestPath, ruleHandle.getServicePrefix());

        // Blank when the path equals the prefix, e.g. "/api" with prefix "/api", or "/api/" once
        // the trailing slash is dropped.
        if (StringUtils.isBlank(serviceName)) {
            LOG.debug("[ShenYu ApiSwitch Plugin] Could not extract service name from path: {}, skipping", requestPath);
            return chain.execute(exchange);
        }

        // Check if interface is closed
        return Mono.fromCallable(() -> isInterfaceClosed(config, ruleHandle, serviceName))
                .subscribeOn(Schedulers.boundedElastic())
                .onErrorResume(e -> {
                    // Any error in the check fails open. The request continues rather than being
                    // rejected.
                    LOG.error("[ShenYu ApiSwitch Plugin] Error checking interface switch for service: {}", serviceName, e);
                    // On error, let the request continue
                    return Mono.just(false);
                })
                .flatMap(isClosed -> {
                    if (Boolean.TRUE.equals(isClosed)) {
                        LOG.info("[ShenYu ApiSwitch Plugin] Interface is closed: service={}, path={}", serviceName, requestPath);
                        // Rejects without calling the chain, so later plugins never run for this
                        // request.
                        return WebFluxResultUtils.failedResult(
                                ShenyuResultEnum.API_SWITCH_CLOSED.getCode(),
                                ShenyuResultEnum.API_SWITCH_CLOSED.getMsg(),
                                exchange);
                    }
                    return chain.execute(exchange);
                });
    }

    /**
     * Extract service name from request path (based on unified servicePrefix).
     *
     * @param requestPath   the request URI path (e.g. "/api/business/cashier")
     * @param servicePrefix configured service prefix for gateway routing (e.g. "/api")
     * @return the service name (e.g. "/business/cashier" after stripping prefix, or full path if no prefix)
     */
    private String extractServiceName(final String requestPath, final String servicePrefix) {
        // The three branches give different forms, and codeId must match the code table in each. A
        // blank prefix gives "/api/x". Prefix "/api" gives "/x". A path outside the prefix gives
        // "other/x".
        if (StringUtils.isBlank(servicePrefix)) {
            return requestPath;
        }

        // This is a plain string prefix test. Prefix "/api" also matches "/apiv2/x" and gives
        // "v2/x".
        if (requestPath.startsWith(servicePrefix)) {
            // Strip servicePrefix for code table lookup
            // e.g. requestPath="/api/business" + servicePrefix="/api" -> "/business"
            String serviceName = requestPath.substring(servicePrefix.length());
            // Drop a trailing slash
            if (serviceName.endsWith("/")) {
                // Only one trailing slash is dropped: "/api/b//" gives "/b/".
                serviceName = serviceName.substring(0, serviceName.length() - 1);
            }
            return serviceName;
        }

        // No prefix match, return path without its leading slash
        return requestPath.startsWith("/") ? requestPath.substring(1) : requestPath;
    }

    /**
     * Check if the interface is closed via HSF code table query.
     * <p>
     * Logic:
     * <ol>
     *   <li>Query the code table via HSF ($invoke generic)</li>
     *   <li>If codeName != closedValue → normal, return false</li>
     *   <li>If codeName == closedValue:
     *       <ul>
     *         <li>If checkRespCode=true: check respCode == "0000" before rejecting</li>
     *         <li>If checkRespCode=false: directly reject</li>
     *       </ul>
     *   </li>
     * </ol>
     *
     * @param config      plugin-level HSF config (interface, version, group, method, paramType)
     * @param ruleHandle  per-rule handle (typeCode, closedValue, checkRespCode)
     * @param serviceName service name for code table query
     * @return true if interface is closed (should reject), false otherwise (allow)
     */
    private boolean isInterfaceClosed(final ApiSwitchConfig config,
                                       final ApiSwitchRuleHandle ruleHandle,
                                       final String serviceName) {
        // Every failure path returns false, so the request is allowed. Exceptions also drop the
        // cached proxy, and the next call builds a new one.
        try {
            Object hsfProxy = getOrCreateHsfProxy(config);
            if (Objects.isNull(hsfProxy)) {
                LOG.error("[ShenYu ApiSwitch Plugin] HSF proxy is null, cannot query code table");
                // Without a proxy the request is allowed
                return false;
            }

            // Build query parameters
            Map<String, Object> paramMap = new HashMap<>();
            // The remote method gets a single Map argument holding these two keys.
            paramMap.put("typeCode", ruleHandle.getTypeCode());
            paramMap.put("codeId", serviceName);

            LOG.debug("[ShenYu ApiSwitch Plugin] Querying code table: typeCode={}, codeId={}", ruleHandle.getTypeCode(), serviceName);

            // Call HSF generic invoke: proxy.$invoke(methodName, paramTypes, argsArray)
            // Using reflection to avoid compile-time dependency on HSF jars
            Class<?> gsClass = Class.forName("com.taobao.hsf.remoting.service.GenericService");
            // The signature is method name, parameter type names, arguments. One name and one
            // value are passed, and they must stay the same length.
            Method invokeMethod = gsClass.getMethod("$invoke", String.class, String[].class, Object[].class);
            Object result = invokeMethod.invoke(hsfProxy,
                    config.getHsfMethodName(),
                    new String[]{config.getHsfParamType()},
                    new Object[]{paramMap});

            // A null answer or one that is not a Map counts as open.
            if (!(result instanceof Map)) {
                // A non-Map response (e.g. null) is treated as open
                return false;
            }

            Map<String, Object> resultMap = (Map<String, Object>) result;
            // A missing codeName becomes "" rather than null.
            String codeName = safeStr(resultMap.get("codeName"));

            if (ruleHandle.isCheckRespCode()) {
                // checkRespCode=true: need two-step confirmation
                // Step 1: codeName must match closedValue
                // Step 2: respCode must be "0000"
                String respCode = safeStr(resultMap.get("respCode"));
                // respCode is compared as text after toString. A numeric 0 in the map gives "0"
                // and does not match "0000".
                return ("0000".equals(respCode) && ruleHandle.getClosedValue().equals(codeName));
            } else {
                // checkRespCode=false: directly compare codeName with closedValue
                return ruleHandle.getClosedValue().equals(codeName);
            }

        } catch (InvocationTargetException e) {
            // Exceptions thrown by the invoked method are wrapped in InvocationTargetException
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            LOG.error("[ShenYu ApiSwitch Plugin] HSF invoke failed, root cause: {}", cause.getMessage(), cause);
            // Clearing here makes the next request rebuild the proxy, whatever the cause of the
            // failure.
            cachedHsfProxy.set(null);
        } catch (Exception e) {
            // Catch-all for other exceptions (e.g. ClassNotFoundException, NoSuchMethodException)
            LOG.error("[ShenYu ApiSwitch Plugin] HSF invoke failed: {}", e.getMessage(), e);
            cachedHsfProxy.set(null);
        }
        // Reached only after an exception.
        return false;
    }

    /**
     * Get or create HSF consumer proxy (cached for performance).
     * Uses reflection to construct HSFApiConsumerBean, avoiding compile-time dependency on HSF jars.
     * The returned proxy is a GenericService instance; callers should use reflection to invoke methods on it.
     * When the configured group is blank, the system property shenyu.hsf.default-group is used.
     *
     * @param config plugin-level HSF config
     * @return The generic service consumer proxy (as Object), or null on failure
     */
    private Object getOrCreateHsfProxy(final ApiSwitchConfig config) {
        // This fast path takes no lock. The lock is taken only when no proxy is cached or the
        // config key has changed.
        Object proxy = cachedHsfProxy.get();
        String currentKey = buildHsfConfigKey(config);
        String previousKey = cachedHsfConfigKey.get();
        // The key holds the configured group, not the group resolved from the system property.
        // Changing only that property does not rebuild the proxy.
        if (Objects.nonNull(proxy) && !currentKey.equals(previousKey)) {
            LOG.info("[ShenYu ApiSwitch Plugin] HSF config changed from '{}' to '{}', recreating proxy", previousKey, currentKey);
            cachedHsfProxy.set(null);
            proxy = null;
        }
        if (Objects.nonNull(proxy)) {
            return proxy;
        }

        // Synchronize on cachedHsfProxy instance to prevent concurrent double initialization
        synchronized (cachedHsfProxy) {
            // Double check after acquiring lock
            proxy = cachedHsfProxy.get();
            // Another thread may have built the proxy while this one waited for the lock.
            if (Objects.nonNull(proxy)) {
                return proxy;
            }

            try {
                LOG.debug("[ShenYu ApiSwitch Plugin] Initializing HSF consumer: interface={}, version={}, group={}",
                        config.getHsfServiceInterface(), config.getHsfServiceVersion(), config.getHsfServiceGroup());

                Class<?> consumerBeanClass = Class.forName("com.taobao.hsf.app.api.util.HSFApiConsumerBean");
                // Needs a public no-argument constructor on the loaded class.
                Object consumerBean = consumerBeanClass.newInstance();

                // Set interface name
                consumerBeanClass.getMethod("setInterfaceName", String.class)
                        .invoke(consumerBean, config.getHsfServiceInterface());

                // Set interface version
                consumerBeanClass.getMethod("setVersion", String.class)
                        .invoke(consumerBean, config.getHsfServiceVersion());

                // Set interface group — use configured value, fallback to default-group system property.
                String resolvedGroup = config.getHsfServiceGroup();
                if (StringUtils.isBlank(resolvedGroup)) {
                    // The property is read only when a proxy is built. If the group is still
                    // blank, setGroup is skipped and the consumer keeps its own default.
                    resolvedGroup = System.getProperty("shenyu.hsf.default-group", "");
                }
                if (StringUtils.isNotBlank(resolvedGroup)) {
                    consumerBeanClass.getMethod("setGroup", String.class)
                            .invoke(consumerBean, resolvedGroup);
                }

                // Enable generic call (GenericService mode, params from config)
                consumerBeanClass.getMethod("setGeneric", String.class)
                        .invoke(consumerBean, "true");

                // Initialize the consumer
                consumerBeanClass.getMethod("init", boolean.class)
                        .invoke(consumerBean, true);

                proxy = consumerBeanClass.getMethod("getObject").invoke(consumerBean);

                // The key is stored only with a non-null proxy. A failed build is retried on the
                // next request, and this request is allowed.
                if (Objects.nonNull(proxy)) {
                    cachedHsfProxy.set(proxy);
                    cachedHsfConfigKey.set(currentKey);
                    LOG.info("[ShenYu ApiSwitch Plugin] HSF consumer initialized successfully, configKey={}", currentKey);
                } else {
                    LOG.error("[ShenYu ApiSwitch Plugin] HSF consumer getObject() returned null");
                }

                return proxy;
            } catch (Exception e) {
                // Reflective calls wrap the real failure, so it is unwrapped for the log.
                Throwable cause = (e instanceof InvocationTargetException && e.getCause() != null)
                        ? e.getCause() : e;
                LOG.error("[ShenYu ApiSwitch Plugin] Failed to initialize HSF consumer: {}", cause.getMessage(), cause);
                return null;
            }
        }
    }

    /**
     * Trimmed, and null parts become "". For example, interface "a", version "1.0" and a blank
     * group give "a:1.0:".
     */
    private String buildHsfConfigKey(final ApiSwitchConfig config) {
        return StringUtils.trimToEmpty(config.getHsfServiceInterface())
                + ":" + StringUtils.trimToEmpty(config.getHsfServiceVersion())
                + ":" + StringUtils.trimToEmpty(config.getHsfServiceGroup());
    }

    private String safeStr(final Object obj) {
        // Null becomes "" so the string comparisons above never see null.
        return obj != null ? obj.toString() : "";
    }

    @Override
    public int getOrder() {
        // The position among plugins comes from PluginEnum.
        return PluginEnum.API_SWITCH.getCode();
    }

    @Override
    public String named() {
        return PluginEnum.API_SWITCH.getName();
    }

    @Override
    public boolean skip(final ServerWebExchange exchange) {
        return false;
    }
}
