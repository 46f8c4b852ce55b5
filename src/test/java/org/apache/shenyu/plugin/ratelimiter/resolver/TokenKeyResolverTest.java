/*
 * Checks that TokenKeyResolver keys a request by the MD5 hex of its path joined to the auth-token
 * exchange attribute, falling back to the client's host address when that attribute is absent.
 */
package org.apache.shenyu.plugin.ratelimiter.resolver;

import java.net.InetSocketAddress;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The token key: md5 of the path plus the auth token, or plus the client address without one.
 */
class TokenKeyResolverTest {

    @Test
    void resolvesByTokenElseClientAddress() {
        MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get("/api/x")
                .remoteAddress(new InetSocketAddress("127.0.0.1", 5000)).build());
        TokenKeyResolver resolver = new TokenKeyResolver();
        assertEquals(DigestUtils.md5Hex("/api/x127.0.0.1"), resolver.resolve(exchange));
        exchange.getAttributes().put("auth-token", "tok");
        assertEquals(DigestUtils.md5Hex("/api/xtok"), resolver.resolve(exchange));
    }
}
