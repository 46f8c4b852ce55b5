/*
 * Guards requests passing through the gateway by checking a token against Redis, and in LOGIN mode
 * it issues tokens instead. doExecute resolves the selector handle, rule handle and plugin config,
 * falling back to fresh defaults when any is missing. It then either bypasses the check (rule
 * skipAut or a no-login regex on the service name), rewrites the LOGIN response to add a newly
 * stored token, or reads a token and looks it up in Redis, answering 401 when it is absent. A
 * valid token either passes straight on or, when the rule enables injectUserInfo, has its Redis
 * value used as a loginName. User info for that loginName comes from the WebSession, an HTTP
 * endpoint or an HSF generic call, and is injected as X- headers. The HSF proxy is shared across
 * requests in two atomic references and rebuilt when the interface, version or group changes.
 */
package org.apache.shenyu.plugin.tokencache;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;
import org.apache.shenyu.common.enums.PluginEnum;
import org.apache.shenyu.common.utils.GsonUtils;
import org.apache.shenyu.common.utils.Singleton;
import org.apache.shenyu.plugin.api.ShenyuPluginChain;
import org.apache.shenyu.plugin.base.AbstractShenyuPlugin;
import org.apache.shenyu.plugin.base.utils.CacheKeyUtils;
import org.apache.shenyu.plugin.tokencache.config.TokenCacheConfig;
import org.apache.shenyu.plugin.tokencache.handle.TokenCacheRuleHandle;
import org.apache.shenyu.plugin.tokencache.handle.TokenCacheSelectorHandle;
import org.apache.shenyu.plugin.tokencache.handler.TokenCachePluginDataHandler;
import org.nustaq.serialization.FSTObjectInput;
import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferFactory;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.data.redis.core.ReactiveStringRedisTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.http.server.reactive.ServerHttpResponseDecorator;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * TokenCache Plugin：按 selector 的 tokenSource 处理登录与 Token 校验。
 *
 * <ul>
 *   <li>LOGIN   — 转发登录请求，后端返回成功时生成 token 写入 Redis 并注入响应体</li>
 *   <li>BEARER  — 从 Header 解析 Bearer Token 验证</li>
 *   <li>其他    — 从配置的 Header 读取 Token 验证</li>
 * </ul>
 *
 * <p>Token 有效时，若 rule 开启 injectUserInfo（zy 路径）：
 * <ul>
 *   <li>从 Redis 获取 loginName</li>
 *   <li>查询用户权限信息（HTTP 或 HSF），注入请求头</li>
 *   <li>支持 WebSession 缓存，避免重复查询</li>
 * </ul>
 */
public class TokenCachePlugin extends AbstractShenyuPlugin {

    /**
     * Used both to write login tokens in LOGIN mode and to read them back; BEARER lookups go
     * through its raw connection instead of the string operations.
     */
    private final ReactiveStringRedisTemplate redisTemplate;
    /**
     * Used only by the HTTP user-info query.
     */
    private final WebClient webClient;
    private static final Logger LOG = LoggerFactory.getLogger(TokenCachePlugin.class);

    /** Bearer Token 解析 */
    private static final Pattern BEARER_PATTERN =
            Pattern.compile("^Bearer (?<token>[a-zA-Z0-9\\-:._~+/]+=*)$");

    /**
     * Fixed JSON body that unauthorized() writes together with status 401.
     */
    private static final String UNAUTHORIZED_BODY =
            "{\"respCode\":\"1101\",\"respDesc\":\"未登录\"}";

    /**
     * Compared case-insensitively with config userQueryMode; any other value, including null,
     * selects the HTTP query.
     */
    private static final String HSF_MODE = "hsf";

    /** WebSession 缓存前缀：loginName_{loginName} */
    private static final String SESSION_USER_INFO_PREFIX = "loginName_";

    /** 用户信息字段名（对应 loginName 模式的 X- 请求头） */
    private static final String[] USER_FIELDS = {
            "mUserId", "mLoginName", "mEmpId", "mTenantId", "mName", "mTitle",
            "mProvince", "mCity", "mDistrict", "mShopId", "mUserLevel",
            "mBusiPosition", "mType", "mOrgPath", "mOrgId", "mManageOrgId",
            "mSndBizId", "mSndBizName", "mIsSndBiz", "mRole",
            "mVisiCost", "mLookPhoneNum"
    };

    /** 缓存 HSF 消费者的代理对象（避免每次查询都创建消费者） */
    private final AtomicReference<Object> cachedHsfProxy = new AtomicReference<>();

    /** 记录创建 cachedHsfProxy 时使用的配置指纹，用于检测配置变更 */
    private final AtomicReference<String> cachedHsfConfigKey = new AtomicReference<>();

    /**
     * Both collaborators are held for the plugin's lifetime and shared by all requests.
     */
    public TokenCachePlugin(final ReactiveStringRedisTemplate redisTemplate, final WebClient webClient) {
        this.redisTemplate = redisTemplate;
        this.webClient = webClient;
    }

    /*
     * ============================================================================
     *
     *  插件入口
     *
     * ============================================================================
     */

    @Override
    protected Mono<Void> doExecute(final ServerWebExchange exchange, final ShenyuPluginChain chain,
                                   final SelectorData selector, final RuleData rule) {
        // Selector handles are cached by selector id, while rule handles below use the key
        // CacheKeyUtils derives from the rule.
        TokenCacheSelectorHandle selectorHandle =
                TokenCachePluginDataHandler.CACHED_SELECTOR_HANDLE.get()
                        .obtainHandle(selector.getId());

        TokenCacheRuleHandle ruleHandle =
                TokenCachePluginDataHandler.CACHED_HANDLE.get()
                        .obtainHandle(CacheKeyUtils.INST.getKey(rule));

        // The config comes from the global Singleton registry and can be null until plugin data
        // has been loaded.
        TokenCacheConfig config = Singleton.INST.get(TokenCacheConfig.class);

        // Substituting default handles keeps the request flowing instead of failing on a null
        // handle; the defaults then decide the token source and switches.
        if (selectorHandle == null) {
            LOG.warn("[TokenCachePlugin] No selector handle found for selector: {}, using defaults",
                    selector.getId());
            selectorHandle = new TokenCacheSelectorHandle();
        }
        if (ruleHandle == null) {
            LOG.warn("[TokenCachePlugin] No rule handle found for rule: {}, using defaults",
                    rule.getId());
            ruleHandle = new TokenCacheRuleHandle();
        }
        if (config == null) {
            LOG.warn("[TokenCachePlugin] Plugin config not found, using defaults");
            config = new TokenCacheConfig();
        }

        // skipAut 检查
        if (shouldBypass(exchange, selector, rule, selectorHandle, ruleHandle)) {
            // A bypassed request is forwarded as received, with no token lookup and no header
            // injection.
            return chain.execute(exchange);
        }

        // LOGIN 模式：转发后端请求，处理响应
        if ("LOGIN".equals(selectorHandle.getTokenSource())) {
            LOG.debug("[TokenCachePlugin] LOGIN mode, forwarding to backend for token generation");
            // LOGIN mode performs no token check at all; the request always reaches the backend
            // and only its response is changed.
            return handleLoginMode(exchange, chain, config);
        }

        // 提取 Token（两种模式共用）
        String token = extractToken(exchange, selectorHandle, config);
        // Blank covers both a missing header and a BEARER header that fails the pattern, because
        // parseBearerToken returns null in that case.
        if (StringUtils.isBlank(token)) {
            LOG.debug("[TokenCachePlugin] Token is blank, reject request");
            return unauthorized(exchange);
        }

        final String redisKey = buildRedisKey(token, selectorHandle, config);

        // ruleHandle and config may have been reassigned above, so effectively final copies are
        // needed for use inside the lambda.
        final TokenCacheRuleHandle finalRuleHandle = ruleHandle;
        final TokenCacheConfig finalConfig = config;

        // BEARER values are stored as FST-serialized bytes and need raw decoding; every other
        // source stores a plain string.
        Mono<String> redisValueMono =
                "BEARER".equals(selectorHandle.getTokenSource())
                        ? readFstSerializedValue(redisKey)
                        : redisTemplate.opsForValue().get(redisKey);

        // defaultIfEmpty turns a missing Redis key, which completes empty, into a blank value;
        // without it flatMap would never run and neither the 401 nor the chain would execute.
        return redisValueMono.defaultIfEmpty("").flatMap(redisValue -> {
            if (StringUtils.isBlank(redisValue)) {
                LOG.debug("[TokenCachePlugin] Token not found in Redis");
                return unauthorized(exchange);
            }

            // ruleHandle 开关决定是否注入用户信息
            if (!finalRuleHandle.isInjectUserInfo()) {
                // invoke 模式：Token 存在即放行
                LOG.debug("[TokenCachePlugin] Token valid (invoke path), forwarding without user info");
                // Passing an empty map still strips every X- user header listed in USER_FIELDS, so
                // headers of those names sent by the client never reach the backend.
                return chain.execute(injectUserHeaders(exchange, Map.of()));
            }

            // zy 模式：提取 loginName，查询用户信息并注入请求头
            return handleZyPathUserInfo(exchange, chain, redisValue, finalConfig);
        });
    }

    /**
     * /zy/ 路径模式：从 Redis 获取 loginName 后，查询用户信息并注入请求头。
     * 优先从 WebSession 缓存读取，避免重复查询。
     */
    private Mono<Void> handleZyPathUserInfo(final ServerWebExchange exchange,
                                           final ShenyuPluginChain chain,
                                           final String redisValue,
                                           final TokenCacheConfig config) {
        // The trimmed Redis value is the loginName itself, so surrounding whitespace stored in
        // Redis does not affect the session key or the query.
        final String loginName = redisValue.trim();
        LOG.debug("[TokenCachePlugin] Token valid (zy path), loginName: {}", loginName);

        return exchange.getSession().flatMap(session -> {
            // One session attribute per login name, for example "loginName_alice", so a session
            // reused by another login name does not return the wrong user's fields.
            String sessionKey = SESSION_USER_INFO_PREFIX + loginName;

            // 检查 WebSession 缓存
            @SuppressWarnings("unchecked")
            Map<String, String> cachedUserInfo =
                (Map<String, String>) session.getAttribute(sessionKey);

            // An empty cached map counts as a miss and triggers a fresh query.
            if (Objects.nonNull(cachedUserInfo) && !cachedUserInfo.isEmpty()) {
                LOG.debug("[TokenCachePlugin] User info cache hit in session for loginName: {}", loginName);
                return chain.execute(injectUserHeaders(exchange, cachedUserInfo));
            }

            // 缓存未命中，查询用户信息
            LOG.debug("[TokenCachePlugin] User info cache miss, fetching from service for loginName: {}", loginName);
            // fetchUserInfo never emits an error on its paths; failures come back as the default
            // map holding only mLoginName.
            return fetchUserInfo(loginName, config)
                .flatMap(userInfo -> {
                    // 缓存到 WebSession（查询失败时的默认信息只有 mLoginName，不缓存）
                    if (userInfo.containsKey("mUserId")) {
                        // extractUserFields always puts mUserId, even as an empty string, so any
                        // parsed result is cached; only the default map from a failed lookup is
                        // skipped and retried on the next request.
                        session.getAttributes().put(sessionKey, userInfo);
                    }
                    return chain.execute(injectUserHeaders(exchange, userInfo));
                });
        });
    }

    /**
     * 判断请求是否应跳过校验。
     */
    private boolean shouldBypass(final ServerWebExchange exchange,
                                 final SelectorData selector,
                                 final RuleData rule,
                                 final TokenCacheSelectorHandle selectorHandle,
                                 final TokenCacheRuleHandle ruleHandle) {
        // 1. Rule 级 skipAut=true，直接放行
        if (ruleHandle.isSkipAut()) {
            // The rule setting wins outright: a rule with skipAut=true bypasses whatever the
            // selector says.
            LOG.debug("[TokenCachePlugin] Rule skipAut=true, bypass auth (selector skipAut={})",
                    selectorHandle.isSkipAut());
            return true;
        }

        // 2. Selector 级 skipAut=true 但 Rule 级未跳过，记录日志
        if (selectorHandle.isSkipAut()) {
            // Selector-level skipAut alone never bypasses; it is only logged, and the no-login
            // patterns still decide.
            LOG.debug("[TokenCachePlugin] Selector skipAut=true but Rule skipAut=false, enforce auth for rule: {}",
                    rule.getId());
        }

        // 3. 提取服务名，匹配免登陆正则
        String serviceName = extractServiceName(exchange, selectorHandle, ruleHandle);

        // The selector pattern is tried first and the rule pattern second, so either one matching
        // is enough to bypass.
        if (matchesNoLoginPattern(serviceName, selectorHandle.getNoLoginPattern())) {
            LOG.debug("[TokenCachePlugin] Selector noLoginPattern matched serviceName: {}, bypass",
                    serviceName);
            return true;
        }

        if (matchesNoLoginPattern(serviceName, ruleHandle.getNoLoginPattern())) {
            LOG.debug("[TokenCachePlugin] Rule noLoginPattern matched serviceName: {}, bypass",
                    serviceName);
            return true;
        }

        return false;
    }

    /*
     * ============================================================================
     *
     *  LOGIN 模式
     *
     * ============================================================================
     */

    /**
     * LOGIN 模式：包装响应，在响应写回前拦截响应体并处理。
     */
    private Mono<Void> handleLoginMode(final ServerWebExchange exchange,
                                       final ShenyuPluginChain chain,
                                       final TokenCacheConfig config) {
        // The factory of the real response is captured so the rewritten body is allocated with the
        // same buffer factory.
        ServerHttpResponse originalResponse = exchange.getResponse();
        DataBufferFactory bufferFactory =
                originalResponse.bufferFactory();

        // The decorator intercepts the backend's body on its way to the client; the backend sees a
        // normal response object.
        ServerHttpResponseDecorator decoratedResponse = new ServerHttpResponseDecorator(originalResponse) {
            @Override
            public Mono<Void> writeWith(final Publisher<? extends DataBuffer> body) {
                // The body length changes once a token is added, so a stale Content-Length from
                // the backend must not be sent.
                originalResponse.getHeaders().remove("Content-Length");
                Flux<DataBuffer> fluxBody = Flux.from(body);
                // collectList waits for the whole body, because a JSON document split across
                // buffers cannot be parsed chunk by chunk.
                return super.writeWith(fluxBody.collectList().flatMap(dataBuffers -> {
                    // All chunks are joined into one buffer so the body can be read in a single
                    // copy.
                    DataBuffer joinedBuffer =
                            bufferFactory.join(dataBuffers);
                    byte[] bytes = new byte[joinedBuffer.readableByteCount()];
                    joinedBuffer.read(bytes);
                    // The joined buffer is released right after copying, since only the byte array
                    // is used from here on.
                    DataBufferUtils.release(joinedBuffer);

                    String bodyStr = new String(bytes, StandardCharsets.UTF_8);
                    // processLoginResponse returns either the original text or the JSON with a
                    // token added; either way it is re-encoded as UTF-8 and written as a single
                    // buffer.
                    return processLoginResponse(bodyStr, config)
                            .map(modified -> bufferFactory.wrap(
                                    modified.getBytes(StandardCharsets.UTF_8)));
                }));
            }
        };

        // Only the response is replaced; the request passes to the rest of the chain unchanged.
        return chain.execute(exchange.mutate().response(decoratedResponse).build());
    }

    /**
     * LOGIN 模式：处理后端登录响应，生成 token 写入 Redis，并将 token 注入响应体。
     */
    private Mono<String> processLoginResponse(final String responseBody,
                                              final TokenCacheConfig config) {
        try {
            // A body that is not JSON makes the parser throw, which the catch below turns into
            // returning the body untouched.
            JsonElement element = JsonParser.parseString(responseBody);
            // JSON arrays and primitives have no respCode to inspect, so they pass through
            // unchanged.
            if (!element.isJsonObject()) {
                return Mono.just(responseBody);
            }

            JsonObject json = element.getAsJsonObject();
            // A missing respCode becomes an empty string, which proceeds only if the success
            // pattern also matches the empty string.
            String respCode = json.has("respCode")
                    ? json.get("respCode").getAsString() : "";

            // String.matches requires the whole code to match: with a pattern of "0000", "0000"
            // proceeds but "00001" does not.
            if (!respCode.matches(config.getSuccessRespCodePattern())) {
                LOG.debug("[TokenCachePlugin] LOGIN mode: respCode='{}' not matched, skip token generation",
                        respCode);
                return Mono.just(responseBody);
            }

            // Without a login-info field, the stored value is the JSON text "{}".
            String loginInfo = "{}";
            if (json.has(config.getLoginInfoKey())
                    && !json.get(config.getLoginInfoKey()).isJsonNull()) {
                JsonElement info = json.get(config.getLoginInfoKey());
                // A primitive is stored as its plain string value, without JSON quotes; an object
                // or array is stored as its JSON text.
                loginInfo = info.isJsonPrimitive() ? info.getAsString() : info.toString();
            }

            // A random UUID without dashes yields a 32-character hex token.
            String token = UUID.randomUUID().toString().replace("-", "");
            // Key composition matches buildRedisKey for non-BEARER sources, so a token issued here
            // is found later when sent in the configured header.
            String redisKey = token + config.getLoginInfoSuffix();
            // The expiry is read in seconds; Redis drops the key after that time and later lookups
            // answer 401.
            Duration expire = Duration.ofSeconds(config.getLoginTokenExpire());

            LOG.debug("[TokenCachePlugin] LOGIN mode: writing Redis token, expire={}s",
                    config.getLoginTokenExpire());

            // The token is added to the body only after the Redis write completes, so a client
            // never receives a token that was not yet stored.
            return redisTemplate.opsForValue()
                    .set(redisKey, loginInfo, expire)
                    .then(Mono.fromCallable(() -> {
                        // addProperty replaces any existing "token" field in the backend's JSON.
                        json.addProperty("token", token);
                        return json.toString();
                    }));
        } catch (Exception e) {
            LOG.error("[TokenCachePlugin] LOGIN mode failed to process response: {}",
                    e.getMessage());
            // On any synchronous failure the client receives the backend body exactly as sent,
            // without a token.
            return Mono.just(responseBody);
        }
    }

    /*
     * ============================================================================
     *
     *  Token 提取
     *
     * ============================================================================
     */

    private String extractToken(final ServerWebExchange exchange,
                                final TokenCacheSelectorHandle selectorHandle,
                                final TokenCacheConfig config) {
        // BEARER reads the standard Authorization header; every other source reads the configured
        // header name verbatim, without trimming.
        if ("BEARER".equals(selectorHandle.getTokenSource())) {
            String authHeader = exchange.getRequest().getHeaders().getFirst("Authorization");
            return parseBearerToken(authHeader);
        }
        return exchange.getRequest().getHeaders().getFirst(config.getTokenHeaderName());
    }

    private String buildRedisKey(final String token,
                                 final TokenCacheSelectorHandle selectorHandle,
                                 final TokenCacheConfig config) {
        if ("BEARER".equals(selectorHandle.getTokenSource())) {
            // BEARER tokens are the Redis key as they stand; other sources append the login-info
            // suffix, for example "abc" plus "_info" gives "abc_info".
            return token;
        }
        return token + config.getLoginInfoSuffix();
    }

    /**
     * 解析 Bearer Token，格式：Authorization: Bearer {token}
     */
    private String parseBearerToken(final String authHeader) {
        // A missing or blank header yields null, which doExecute treats as an absent token.
        if (StringUtils.isBlank(authHeader)) {
            return null;
        }
        // The trimmed header must fully match: "Bearer abc.def==" gives "abc.def==", while "bearer
        // abc" or "Bearer  abc" with two spaces gives null.
        Matcher matcher = BEARER_PATTERN.matcher(authHeader.trim());
        if (matcher.matches()) {
            return matcher.group("token");
        }
        return null;
    }

    /*
     * ============================================================================
     *
     *  服务名提取 & 匹配
     *
     * ============================================================================
     */

    /**
     * 从路径中提取服务名（用于匹配免登陆正则）。
     */
    private String extractServiceName(final ServerWebExchange exchange,
                                      final TokenCacheSelectorHandle selectorHandle,
                                      final TokenCacheRuleHandle ruleHandle) {
        // The raw path is still percent-encoded, so the service name and the regex match work on
        // encoded text.
        String path = exchange.getRequest().getURI().getRawPath();
        // Only the rule's servicePrefix decides extraction; the selector handle plays no part in
        // the result.
        String prefix = ruleHandle.getServicePrefix();

        // With prefix "/zy/" and path "/zy/order/list", remaining is "order/list" and the name is
        // "order"; "/zy/order" also gives "order". With prefix "/zy", remaining "/order/list"
        // starts at the slash, indexOf returns 0, and the whole "/order/list" is used.
        if (!StringUtils.isBlank(prefix) && path.startsWith(prefix)) {
            String remaining = path.substring(prefix.length());
            int slashIndex = remaining.indexOf('/');
            return slashIndex > 0 ? remaining.substring(0, slashIndex) : remaining;
        }
        // An empty service name makes matchesNoLoginPattern return false, so no bypass is possible
        // without a matching prefix.
        return "";
    }

    /**
     * 正则匹配服务名。
     */
    private boolean matchesNoLoginPattern(final String serviceName, final String noLoginPattern) {
        // A blank pattern or name means no bypass, keeping authentication on by default.
        if (StringUtils.isBlank(noLoginPattern) || StringUtils.isBlank(serviceName)) {
            return false;
        }
        try {
            // The pattern is compiled on each call, so edits to the handle take effect on the next
            // request.
            Pattern p = Pattern.compile(noLoginPattern);
            // find() matches anywhere in the name: pattern "order" also matches "preorder"; anchor
            // it with ^ and $ for an exact name.
            return p.matcher(serviceName).find();
        } catch (Exception e) {
            // An invalid regex is logged and treated as no match, so the request is still
            // authenticated.
            LOG.warn("[TokenCachePlugin] Invalid noLoginPattern regex: {}, error: {}",
                    noLoginPattern, e.getMessage());
            return false;
        }
    }

    /*
     * ============================================================================
     *
     *  用户信息注入（zy 路径）
     *
     * ============================================================================
     */

    /**
     * 将用户信息注入请求头（X-xxx 格式）。
     */
    private ServerWebExchange injectUserHeaders(final ServerWebExchange exchange,
                                               final Map<String, String> userInfo) {
        // The request builder collects all header changes and is built once at the end.
        ServerHttpRequest.Builder requestBuilder = exchange.getRequest().mutate();

        for (String field : USER_FIELDS) {
            String value = userInfo.get(field);
            // Each header is removed before it may be set again, so a client-sent value never
            // survives, even when the looked-up value is blank.
            requestBuilder.headers(headers -> headers.remove("X-" + field));
            // Blank values are omitted rather than sent as empty headers.
            if (StringUtils.isNotBlank(value)) {
                requestBuilder.header("X-" + field, value);
            }
        }

        return exchange.mutate().request(requestBuilder.build()).build();
    }

    /*
     * ============================================================================
     *
     *  FST 反序列化（BEARER 模式的 Redis 值）
     *
     * ============================================================================
     */

    private Mono<String> readFstSerializedValue(final String key) {
        // The raw connection is used so the stored bytes arrive unaltered by the template's string
        // serializer; the key is encoded as UTF-8 to address the same entry.
        return redisTemplate.execute(connection ->
                connection.stringCommands()
                        .get(ByteBuffer.wrap(key.getBytes(StandardCharsets.UTF_8))))
                .next()
                .map(byteBuffer -> {
                    // The ByteBuffer's remaining bytes are copied out, since the FST stream reads
                    // from a byte array.
                    byte[] bytes = new byte[byteBuffer.remaining()];
                    byteBuffer.get(bytes);
                    return fstDeserialize(bytes);
                });
    }

    private String fstDeserialize(final byte[] bytes) {
        // try-with-resources closes the FST stream on both the success and the failure path.
        try (FSTObjectInput in = new FSTObjectInput(new ByteArrayInputStream(bytes))) {
            Object obj = in.readObject();
            if (obj != null) {
                LOG.debug("[TokenCachePlugin] FST deserialized value: {}", obj);
                // The deserialized object's toString becomes the Redis value, which is then
                // checked for blankness and, on the zy path, used as the loginName.
                return obj.toString();
            }
        } catch (Exception e) {
            LOG.warn("[TokenCachePlugin] FST deserialize failed, trying as UTF-8 string: {}", e.getMessage());
        }
        // A null object or a failed read falls back to reading the raw bytes as UTF-8, so values
        // stored as plain strings still work.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /*
     * ============================================================================
     *
     *  fetchUserInfo 分发
     *
     * ============================================================================
     */

    private Mono<Map<String, String>> fetchUserInfo(final String loginName,
                                                    final TokenCacheConfig config) {
        // HSF is chosen only when the mode says so; every other value takes the HTTP route.
        if (HSF_MODE.equalsIgnoreCase(config.getUserQueryMode())) {
            return fetchUserInfoByHsf(loginName, config);
        }
        return fetchUserInfoByHttp(loginName, config);
    }

    /*
     * ============================================================================
     *
     *  HTTP 查询
     *
     * ============================================================================
     */

    private Mono<Map<String, String>> fetchUserInfoByHttp(final String loginName,
                                                          final TokenCacheConfig config) {
        // Without a URL, the default map is returned so the request continues with only the
        // login-name header.
        if (StringUtils.isBlank(config.getPermissionApiUrl())) {
            LOG.warn("[TokenCachePlugin] HTTP mode but permissionApiUrl is empty, fallback to default");
            return Mono.just(buildDefaultUserInfo(loginName));
        }

        // The login name is form-encoded, for example "a b" becomes "a+b", and appended as the
        // loginName query parameter.
        String url = config.getPermissionApiUrl() + "?loginName=" + urlEncode(loginName);
        // retrieve() turns non-2xx statuses into errors, which the onErrorResume below maps to the
        // default map.
        return webClient.get()
                .uri(url)
                .retrieve()
                .bodyToMono(String.class)
                .map(body -> parseUserInfoFromJson(body, loginName))
                .onErrorResume(e -> {
                    // HTTP errors and timeouts never fail the gateway request; they only reduce
                    // the injected headers to the login name.
                    LOG.warn("[TokenCachePlugin] fetch user info by HTTP failed: {}", e.getMessage());
                    return Mono.just(buildDefaultUserInfo(loginName));
                });
    }

    /*
     * ============================================================================
     *
     *  HSF 查询（泛化调用，反射创建消费者）
     *
     * ============================================================================
     */

    /**
     * 通过 HSF 泛化调用查询用户信息。
     */
    private Mono<Map<String, String>> fetchUserInfoByHsf(final String loginName,
                                                         final TokenCacheConfig config) {
        // Without an interface name, no proxy can be built, so the default map is returned at
        // once.
        if (StringUtils.isBlank(config.getHsfServiceInterface())) {
            LOG.warn("[TokenCachePlugin] HSF mode but hsfServiceInterface is empty, fallback to default");
            return Mono.just(buildDefaultUserInfo(loginName));
        }

        // The reflective remote call blocks, so it runs on the boundedElastic scheduler rather
        // than a request thread.
        return Mono.fromCallable(() -> {
            try {
                // A null proxy means initialisation failed; getOrCreateHsfProxy has already logged
                // why.
                Object hsfProxy = getOrCreateHsfProxy(config);
                if (Objects.isNull(hsfProxy)) {
                    LOG.error("[TokenCachePlugin] HSF proxy is null, cannot query user info");
                    return buildDefaultUserInfo(loginName);
                }

                // The generic-service type is loaded by name, so the HSF library is needed at
                // runtime only in HSF mode; if it is absent, the catch below returns the default
                // map.
                Class<?> gsClass = Class.forName("com.taobao.hsf.remoting.service.GenericService");
                // A configured parameter type overrides the built-in class name passed to the
                // generic call.
                String paramType = StringUtils.isNotBlank(config.getHsfParamType())
                    ? config.getHsfParamType()
                    : "com.quanovio.authority.user.bo.UserIdBO";
                // The single argument is sent as a map holding only loginName, which the generic
                // call maps onto the parameter type.
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("loginName", loginName);

                LOG.debug("[TokenCachePlugin] HSF invoking {}#{} with loginName={}",
                        config.getHsfServiceInterface(), config.getHsfMethodName(), loginName);

                // $invoke takes the method name, the parameter type names and the argument values
                // as three parallel inputs.
                Method invokeMethod = gsClass.getMethod(
                        "$invoke", String.class, String[].class, Object[].class);
                Object result = invokeMethod.invoke(hsfProxy,
                        config.getHsfMethodName(),
                        new String[]{paramType},
                        new Object[]{paramMap});

                // Only a map result is usable; any other type, including null, falls through to
                // the default map at the end.
                if (result instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> userInfo = extractUserFields((Map<String, Object>) result, loginName);
                    LOG.debug("[TokenCachePlugin] HSF user info fetched: mLoginName={}, mOrgId={}",
                            userInfo.get("mLoginName"), userInfo.get("mOrgId"));
                    return userInfo;
                }

                LOG.warn("[TokenCachePlugin] HSF invoke returned unexpected type: {}",
                        result != null ? result.getClass().getName() : "null");
            } catch (InvocationTargetException e) {
                // The reflective wrapper is unwrapped so the log shows the remote or client-side
                // cause.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                LOG.error("[TokenCachePlugin] HSF generic invoke failed, root cause: {}",
                        cause.getMessage(), cause);
                // Dropping the cached proxy after a failed call forces the next query to build a
                // new consumer.
                cachedHsfProxy.set(null);
            } catch (Exception e) {
                LOG.error("[TokenCachePlugin] HSF generic invoke failed: {}",
                        e.getMessage(), e);
                cachedHsfProxy.set(null);
            }
            // Reached after an unexpected result type or either catch, so every failure yields the
            // default map.
            return buildDefaultUserInfo(loginName);
        }).subscribeOn(Schedulers.boundedElastic()).onErrorResume(e -> {
            // Catches anything that escapes the inner handlers, so the Mono never ends with an
            // error.
            LOG.error("[TokenCachePlugin] HSF fetch user info error", e);
            return Mono.just(buildDefaultUserInfo(loginName));
        });
    }

    /**
     * 获取或创建 HSF 消费者代理。
     * 通过缓存配置指纹检测配置变更，配置变了就清掉旧代理重建。
     */
    private Object getOrCreateHsfProxy(final TokenCacheConfig config) {
        // The proxy and key are read without locking; a stale pair is corrected by the config
        // check and the locked recheck below.
        Object proxy = cachedHsfProxy.get();
        String currentKey = buildHsfConfigKey(config);
        String previousKey = cachedHsfConfigKey.get();

        // A changed interface, version or group fingerprint discards the old proxy so the next
        // steps rebuild it.
        if (Objects.nonNull(proxy) && !currentKey.equals(previousKey)) {
            LOG.info("[TokenCachePlugin] HSF config changed from '{}' to '{}', recreating proxy",
                    previousKey, currentKey);
            cachedHsfProxy.set(null);
            proxy = null;
        }

        // Fast path: a cached proxy for the current config is returned without taking the lock.
        if (Objects.nonNull(proxy)) {
            return proxy;
        }

        // The lock on the shared reference ensures only one thread builds a consumer at a time.
        synchronized (cachedHsfProxy) {
            // Recheck under the lock: another thread may have built the proxy while this one
            // waited.
            proxy = cachedHsfProxy.get();
            if (Objects.nonNull(proxy)) {
                return proxy;
            }

            try {
                LOG.debug("[TokenCachePlugin] Initializing HSF consumer: interface={}, version={}, group={}, method={}",
                        config.getHsfServiceInterface(), config.getHsfServiceVersion(),
                        config.getHsfServiceGroup(), config.getHsfMethodName());

                Class<?> consumerBeanClass = Class.forName("com.taobao.hsf.app.api.util.HSFApiConsumerBean");
                // The consumer bean is created reflectively, matching the name-based loading used
                // in fetchUserInfoByHsf.
                Object consumerBean = consumerBeanClass.newInstance();

                consumerBeanClass.getMethod("setInterfaceName", String.class)
                        .invoke(consumerBean, config.getHsfServiceInterface());
                consumerBeanClass.getMethod("setVersion", String.class)
                        .invoke(consumerBean, config.getHsfServiceVersion());

                // Group resolution order: the configured group, then the shenyu.hsf.default-group
                // system property; if both are blank, setGroup is not called at all.
                String resolvedGroup = config.getHsfServiceGroup();
                if (StringUtils.isBlank(resolvedGroup)) {
                    // 未配置分组时读取系统属性 shenyu.hsf.default-group
                    resolvedGroup = System.getProperty("shenyu.hsf.default-group", "");
                }
                if (StringUtils.isNotBlank(resolvedGroup)) {
                    consumerBeanClass.getMethod("setGroup", String.class)
                            .invoke(consumerBean, resolvedGroup);
                }

                // Generic mode makes the resulting proxy usable through the $invoke call in
                // fetchUserInfoByHsf.
                consumerBeanClass.getMethod("setGeneric", String.class).invoke(consumerBean, "true");
                consumerBeanClass.getMethod("init", boolean.class).invoke(consumerBean, true);

                // The proxy is obtained only after init, since the consumer must be initialised
                // first.
                proxy = consumerBeanClass.getMethod("getObject").invoke(consumerBean);
                // Proxy and fingerprint are stored together only on success; a null proxy is not
                // cached, so the next request tries again.
                if (Objects.nonNull(proxy)) {
                    cachedHsfProxy.set(proxy);
                    cachedHsfConfigKey.set(currentKey);
                    LOG.info("[TokenCachePlugin] HSF consumer initialized successfully, configKey={}", currentKey);
                } else {
                    LOG.error("[TokenCachePlugin] HSF consumer getObject() returned null");
                }
                return proxy;
            } catch (Exception e) {
                // Reflective setter and init failures arrive wrapped, so the cause is unwrapped
                // for the log.
                Throwable cause = (e instanceof InvocationTargetException && e.getCause() != null)
                        ? e.getCause() : e;
                LOG.error("[TokenCachePlugin] Failed to initialize HSF consumer: {}",
                        cause.getMessage(), cause);
                // Returning null makes the caller fall back to the default map.
                return null;
            }
        }
    }

    /**
     * 构建 HSF 配置指纹，用于检测配置变更。
     */
    private String buildHsfConfigKey(final TokenCacheConfig config) {
        // Trimmed values joined by colons, for example "com.x.UserService:1.0.0:" for a blank
        // group; the method name and parameter type are read on each call and are not part of the
        // key.
        return StringUtils.trimToEmpty(config.getHsfServiceInterface())
            + ":" + StringUtils.trimToEmpty(config.getHsfServiceVersion())
            + ":" + StringUtils.trimToEmpty(config.getHsfServiceGroup());
    }

    /*
     * ============================================================================
     *
     *  解析
     *
     * ============================================================================
     */

    /**
     * 从 HTTP 响应 JSON 中提取用户字段。
     */
    private Map<String, String> parseUserInfoFromJson(final String body, final String loginName) {
        // Any parse failure, including a non-JSON body, yields the default map.
        try {
            Map<String, Object> result = GsonUtils.getInstance().toObjectMap(body);
            return extractUserFields(result, loginName);
        } catch (Exception e) {
            LOG.warn("[TokenCachePlugin] parse user info JSON failed: {}", e.getMessage());
            return buildDefaultUserInfo(loginName);
        }
    }

    /**
     * 从 Map 中提取标准字段。
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> extractUserFields(final Map<String, Object> result,
                                                  final String loginName) {
        // Fields are renamed from the service's names to the m-prefixed names that USER_FIELDS
        // turns into X- headers.
        Map<String, String> userInfo = new HashMap<>();
        // mUserId is always present, as an empty string if userId is missing; handleZyPathUserInfo
        // relies on this key to tell a parsed result from the default map.
        userInfo.put("mUserId", safeStr(result.getOrDefault("userId", "")));
        // The service's loginName is preferred; the caller's value is used only when the key is
        // absent.
        userInfo.put("mLoginName", safeStr(result.getOrDefault("loginName", loginName)));
        userInfo.put("mEmpId", safeStr(result.get("empId")));
        userInfo.put("mTenantId", safeStr(result.get("tenantId")));
        userInfo.put("mName", safeStr(result.get("name")));
        userInfo.put("mTitle", safeStr(result.get("title")));
        userInfo.put("mProvince", safeStr(result.get("provinceCode")));
        userInfo.put("mCity", safeStr(result.get("cityCode")));
        userInfo.put("mDistrict", safeStr(result.get("districtCode")));
        // mShopId is read from the field2 key as it stands.
        userInfo.put("mShopId", safeStr(result.get("field2")));
        userInfo.put("mUserLevel", safeStr(result.get("userLevel")));
        userInfo.put("mBusiPosition", safeStr(result.get("busiPosition")));
        userInfo.put("mType", safeStr(result.get("type")));
        userInfo.put("mOrgPath", safeStr(result.get("orgPath")));
        userInfo.put("mOrgId", safeStr(result.get("orgId")));
        // mManageOrgId comes from the result's mOrgId key, while mOrgId above comes from orgId.
        userInfo.put("mManageOrgId", safeStr(result.get("mOrgId")));
        userInfo.put("mSndBizId", safeStr(result.get("sndBizId")));
        userInfo.put("mSndBizName", safeStr(result.get("sndBizName")));
        userInfo.put("mIsSndBiz", safeStr(result.get("isSndBiz")));

        // userRoles 解析
        Object rolesObj = result.get("userRoles");
        // Roles are processed only when userRoles is a list; otherwise mRole, mVisiCost and
        // mLookPhoneNum are left out and no headers are added for them.
        if (rolesObj instanceof List) {
            List<?> rolesList = (List<?>) rolesObj;
            StringBuilder roleStr = new StringBuilder();
            String visiCost = "";
            // Defaults when no role sets a flag: mVisiCost is empty and mLookPhoneNum is "0".
            String lookPhoneNum = "0";
            for (Object roleItem : rolesList) {
                // Items that are not maps are skipped silently.
                if (roleItem instanceof Map) {
                    Map<String, Object> role = (Map<String, Object>) roleItem;
                    String authIdentity = safeStr(role.get("authIdentity"));
                    // Roles [{authIdentity:"A",isVisiCost:"1"},{authIdentity:"B"}] give mRole
                    // "A,B", mVisiCost "1" and mLookPhoneNum "0".
                    if (StringUtils.isNotBlank(authIdentity)) {
                        if (roleStr.length() > 0) roleStr.append(",");
                        roleStr.append(authIdentity);
                    }
                    // A flag set by any single role stays set; later roles cannot clear it.
                    if ("1".equals(safeStr(role.get("isVisiCost")))) visiCost = "1";
                    if ("1".equals(safeStr(role.get("lookPhoneNum")))) lookPhoneNum = "1";
                }
            }
            userInfo.put("mRole", roleStr.toString());
            userInfo.put("mVisiCost", visiCost);
            userInfo.put("mLookPhoneNum", lookPhoneNum);
        }

        return userInfo;
    }

    /**
     * Only mLoginName is present, so the map injects one header and its missing mUserId keeps it
     * out of the session cache.
     */
    private Map<String, String> buildDefaultUserInfo(final String loginName) {
        Map<String, String> userInfo = new HashMap<>();
        userInfo.put("mLoginName", loginName);
        return userInfo;
    }

    private String safeStr(final Object obj) {
        // Null becomes an empty string so map values are never null; anything else uses
        // String.valueOf.
        return obj == null ? "" : String.valueOf(obj);
    }

    private static String urlEncode(final String value) {
        try {
            // Form encoding for the query parameter; UTF-8 is always supported, so the catch
            // branch only returns the raw value as a formality.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /*
     * ============================================================================
     *
     *  401 响应
     *
     * ============================================================================
     */

    private Mono<Void> unauthorized(final ServerWebExchange exchange) {
        ServerHttpResponse response = exchange.getResponse();
        // The 401 response is completed here and the chain is never called, so the backend does
        // not see the request.
        response.setStatusCode(HttpStatus.UNAUTHORIZED);
        response.getHeaders().setContentType(MediaType.APPLICATION_JSON);
        byte[] bytes = UNAUTHORIZED_BODY.getBytes(StandardCharsets.UTF_8);
        DataBuffer buffer =
                response.bufferFactory().wrap(bytes);
        return response.writeWith(Mono.just(buffer));
    }

    /*
     * ============================================================================
     *
     *  PluginData
     *
     * ============================================================================
     */

    @Override
    public int getOrder() {
        // The plugin's position in the chain is the code PluginEnum defines for TOKEN_CACHE.
        return PluginEnum.TOKEN_CACHE.getCode();
    }

    @Override
    public String named() {
        // The name returned here is the key under which the plugin's selectors and rules are
        // matched to it.
        return PluginEnum.TOKEN_CACHE.getName();
    }

    @Override
    public boolean skip(final ServerWebExchange exchange) {
        // Never skipped at this level; every bypass decision is made inside doExecute by
        // shouldBypass.
        return false;
    }
}
