package org.apache.shenyu.plugin.ratelimiter.resolver;

import org.springframework.web.server.ServerWebExchange;

/**
 * Resolves the key a request is rate limited by.
 */
public interface RateLimiterKeyResolver {

    /**
     * The resolver's name.
     *
     * @return the name
     */
    String getKeyResolverName();

    /**
     * The request's rate limiter key.
     *
     * @param exchange the request
     * @return the key
     */
    String resolve(ServerWebExchange exchange);
}
