package org.apache.shenyu.plugin.ossproxy;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;
import org.apache.shenyu.common.enums.PluginEnum;
import org.apache.shenyu.common.utils.Singleton;
import org.apache.shenyu.plugin.api.ShenyuPluginChain;
import org.apache.shenyu.plugin.base.AbstractShenyuPlugin;
import org.apache.shenyu.plugin.ossproxy.config.OssProxyConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.util.UriUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * OssProxy plugin: proxy static resource requests to OSS.
 *
 * <p>
 * For requests to static resources, this plugin fetches the actual file
 * from OSS and writes it back to the client.
 * </p>
 *
 * <p>
 * The OSS configuration is read from the local cache on every request, which is
 * filled by {@link org.apache.shenyu.plugin.ossproxy.handler.OssProxyPluginDataHandler},
 * so an updated configuration takes effect on the next request.
 * </p>
 */
public class OssProxyPlugin extends AbstractShenyuPlugin {

    private static final Logger LOG = LoggerFactory.getLogger(OssProxyPlugin.class);

    private static final MediaType DEFAULT_CONTENT_TYPE = MediaType.TEXT_HTML;

    private final WebClient webClient;

    /**
     * Plugin construct.
     *
     * @param webClient the web client
     */
    public OssProxyPlugin(final WebClient webClient) {
        this.webClient = webClient;
    }

    /**
     * Plugin do execute.
     *
     * @param exchange the current server exchange
     * @param chain    the current chain
     * @param selector selector
     * @param rule     rule
     * @return Mono&lt;Void&gt; to indicate when request handling is complete
     */
    @Override
    protected Mono<Void> doExecute(final ServerWebExchange exchange,
                                   final ShenyuPluginChain chain,
                                   final SelectorData selector,
                                   final RuleData rule) {
        // Get OssProxy config from the local cache (hot-updatable).
        final OssProxyConfig config = Singleton.INST.get(OssProxyConfig.class);

        // With no config or no access URL the plugin steps aside and the chain continues.
        if (Objects.isNull(config) || StringUtils.isBlank(config.getOssAccessUrl())) {
            LOG.warn("[ShenYu OssProxy Plugin] Config not found or ossAccessUrl not configured, skipping");
            return chain.execute(exchange);
        }

        // The raw path is used so the prefix is stripped and the extension checked before any
        // decoding, and decoding happens only once, below.
        String requestPath = exchange.getRequest().getURI().getRawPath();

        // Strip prefix first (e.g., "/rest/users.json" -> "/users.json"),
        // then check if it's a static resource
        String relativePath = stripPrefix(requestPath, config.getStripPrefix());
        // Stripping leaves "" when the path equals the prefix.
        if (StringUtils.isBlank(relativePath)) {
            LOG.warn("[ShenYu OssProxy Plugin] Empty path after stripping prefix, path={}", requestPath);
            return chain.execute(exchange);
        }

        // Only proxy static resource requests (path with file extension).
        // Other requests (no extension) pass through to the rest of the chain.
        if (!isStaticResource(relativePath)) {
            LOG.debug("[ShenYu OssProxy Plugin] Path is not a static resource, skipping: {}", requestPath);
            return chain.execute(exchange);
        }

        // URL decode to handle any encoded characters (e.g., %3A -> :); a '+' in a path is a plus, not a space
        try {
            // UTF-8 is always supported in Java, so the catch only guards the checked exception;
            // on failure the path would stay encoded.
            relativePath = URLDecoder.decode(relativePath.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOG.error("[ShenYu OssProxy Plugin] URL decode failed: {}", e.getMessage());
        }

        // Clean CAS callback junk: remove "/login/cas" segment so that
        // paths like "/assets/x-uuid/login/cas" become "/assets/x-uuid"
        relativePath = cleanCasCallbackPath(relativePath);

        // Reject paths that would step out of the configured base path
        if (containsParentSegment(relativePath)) {
            // Checked after decoding and CAS cleanup, so "%2E%2E" and a ".." formed by removing
            // "/login/cas" (as in "/./login/cas./") are both caught. Such paths get 404 instead of
            // passing on.
            LOG.warn("[ShenYu OssProxy Plugin] Path contains parent directory segment, path={}", requestPath);
            exchange.getResponse().setStatusCode(HttpStatus.NOT_FOUND);
            return exchange.getResponse().setComplete();
        }

        // Final copy for use inside the lambdas below.
        final String finalRelativePath = relativePath;
        String ossUrl = buildOssUrl(config, finalRelativePath);
        LOG.debug("[ShenYu OssProxy Plugin] Proxying: {} -> {}", requestPath, ossUrl);

        // Determine content type from file extension
        final MediaType contentType = detectContentType(finalRelativePath);

        ServerHttpResponse response = exchange.getResponse();

        // The whole object is collected in memory before anything is written. A failure at any
        // point can therefore still become a 404, not a truncated 200.
        return webClient.get()
                .uri(URI.create(ossUrl))
                .retrieve()
                .onStatus(status -> status.is4xxClientError() || status.is5xxServerError(),
                        clientResponse -> {
                            LOG.error("[ShenYu OssProxy Plugin] OSS returned status {}, url={}",
                                    clientResponse.statusCode(), ossUrl);
                            return Mono.error(new RuntimeException("OSS returned " + clientResponse.statusCode()));
                        })
                .bodyToFlux(DataBuffer.class)
                .switchIfEmpty(Mono.defer(() -> {
                    // An empty body leaves an empty list, which is completed below with this 404.
                    response.setStatusCode(HttpStatus.NOT_FOUND);
                    return Mono.empty();
                }))
                .collectList()
                .flatMap(dataBuffers -> {
                    if (dataBuffers.isEmpty()) {
                        return response.setComplete();
                    }

                    response.setStatusCode(HttpStatus.OK);
                    response.getHeaders().setContentType(contentType);
                    // The header carries only a filename, taken from the decoded last segment,
                    // with no inline or attachment type.
                    response.getHeaders().set("Content-Disposition",
                            "filename=\"" + extractFileName(finalRelativePath) + "\"");

                    return response.writeWith(Flux.fromIterable(dataBuffers));
                })
                .onErrorResume(throwable -> {
                    LOG.error("[ShenYu OssProxy Plugin] Failed to proxy OSS file: {}, error: {}",
                            ossUrl, throwable.getMessage());
                    // Every failure, including OSS 5xx and connection errors, is answered with
                    // 404.
                    response.setStatusCode(HttpStatus.NOT_FOUND);
                    return response.setComplete();
                });
    }

    /**
     * Check if the path is likely a static resource (has a file extension).
     *
     * @param path the URL path
     * @return true if the last path segment contains a dot
     */
    private boolean isStaticResource(final String path) {
        // Find the last path segment and check if it contains a dot
        int lastSlash = path.lastIndexOf('/');
        // "/assets/main.js" gives "main.js" and counts as static; "/v1.2/users" gives "users" and
        // does not.
        String lastSegment = (lastSlash >= 0) ? path.substring(lastSlash + 1) : path;
        return lastSegment.contains(".");
    }

    /**
     * Check if the path contains a ".." segment (separated by '/' or '\').
     *
     * @param path the decoded relative path
     * @return true if any segment is ".."
     */
    private boolean containsParentSegment(final String path) {
        // Splits on both slash kinds, and the trim also catches " .. ".
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strip the configured prefix from the request path.
     * E.g., path "/rest/assets/main.js" with prefix "/rest" becomes "/assets/main.js",
     * path "/assets/main.js" with prefix "/rest" stays unchanged.
     *
     * @param path        the original request path
     * @param stripPrefix the prefix to strip (e.g., "/rest")
     * @return the path without the prefix
     */
    private String stripPrefix(final String path, final String stripPrefix) {
        if (StringUtils.isBlank(stripPrefix)) {
            return path;
        }
        // Matched as plain text, not by segment: prefix "/rest" also turns "/restful/a.js" into
        // "ful/a.js".
        if (path.startsWith(stripPrefix)) {
            return path.substring(stripPrefix.length());
        }
        return path;
    }

    /**
     * Clean CAS callback junk from the extracted relative path.
     * A CAS callback may append "/login/cas" which breaks static resource lookup.
     *
     * @param path the relative path after stripping prefix
     * @return cleaned path
     */
    private String cleanCasCallbackPath(final String path) {
        String cleaned = path;
        // Remove every "/login/cas" occurrence from the path
        if (cleaned.contains("/login/cas")) {
            cleaned = cleaned.replace("/login/cas", "");
        }
        // If the path contains /index.html/login/static (broken HTML entry pattern),
        // strip it to get the real resource
        if (cleaned.contains("/index.html/login/static")) {
            cleaned = cleaned.replace("/index.html/login", "");
        }
        return cleaned;
    }

    /**
     * Build the complete OSS URL from config and relative path.
     *
     * @param config       the OSS proxy config
     * @param relativePath the decoded request path after stripping the prefix, encoded again here
     * @return the full OSS URL
     */
    private String buildOssUrl(final OssProxyConfig config, final String relativePath) {
        StringBuilder sb = new StringBuilder();

        // Base OSS access URL
        String baseUrl = config.getOssAccessUrl();
        // Removes a single trailing slash; more than one would remain.
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        sb.append(baseUrl);

        // Pages base path (if configured)
        String basePath = config.getPagesBasePath();
        if (StringUtils.isNotBlank(basePath)) {
            if (!basePath.startsWith("/")) {
                sb.append("/");
            }
            sb.append(basePath);
            // Drops a single trailing slash so the slash of the request path is not doubled. Pages
            // base "site/" and path "/a b.js" give "<base>/site/a%20b.js".
            if (basePath.endsWith("/")) {
                sb.setLength(sb.length() - 1);
            }
        }

        // Request path
        if (!relativePath.startsWith("/")) {
            sb.append("/");
        }
        // Re-encodes the path decoded earlier, keeping '/' as a separator.
        sb.append(UriUtils.encodePath(relativePath, StandardCharsets.UTF_8));

        return sb.toString();
    }

    /**
     * Detect media type from file extension.
     *
     * @param path the request path
     * @return the detected media type
     */
    private MediaType detectContentType(final String path) {
        // Extensions that are not recognised are served as text/html.
        return MediaTypeFactory.getMediaType(path)
                .orElse(DEFAULT_CONTENT_TYPE);
    }

    /**
     * Extract file name from path for Content-Disposition header.
     *
     * @param path the request path
     * @return the file name
     */
    private String extractFileName(final String path) {
        int lastSlash = path.lastIndexOf('/');
        // A path ending in '/' has no last segment, so the whole path is returned.
        if (lastSlash >= 0 && lastSlash < path.length() - 1) {
            return path.substring(lastSlash + 1);
        }
        return path;
    }

    @Override
    public int getOrder() {
        return PluginEnum.OSS_PROXY.getCode();
    }

    @Override
    public String named() {
        return PluginEnum.OSS_PROXY.getName();
    }
}
