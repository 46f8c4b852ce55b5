package org.apache.shenyu.plugin.ratelimiter.resolver;

import cn.hutool.core.text.StrBuilder;
import cn.hutool.core.util.ObjectUtil;

import java.util.Objects;

import org.apache.shenyu.common.utils.Md5Utils;
import org.apache.shenyu.spi.Join;
import org.springframework.web.server.ServerWebExchange;

/**
 * Key Resolver used with the Token based Rate Limiter algorithm.
 * Resolves the key for the Rate Limiter from the request path and the auth token,
 * or the client address when no auth token is present.
 */
@Join
public class TokenKeyResolver implements RateLimiterKeyResolver {

    @Override
    public String getKeyResolverName() {
        return "TOKEN_KEY_RESOLVER";
    }

    /**
     * Builds the key from the request path plus the auth token, falling back to the remote host address.
     * @param exchange the request.
     * @return the md5 of the built key.
     */
    @Override
    public String resolve(final ServerWebExchange exchange) {
        StrBuilder keyBuilder = StrBuilder.create(exchange.getRequest().getURI().getPath());

        if (ObjectUtil.isEmpty(exchange.getAttribute("auth-token"))) {
            // Throws NullPointerException when the server reports no remote address.
            keyBuilder.append(Objects.requireNonNull(exchange.getRequest().getRemoteAddress()).getAddress().getHostAddress());
        } else {
            keyBuilder.append(exchange.getAttribute("auth-token").toString());
        }

        // MD5 gives every key the same length whatever the path or token length.
        return Md5Utils.md5(keyBuilder.toString());
    }
}
