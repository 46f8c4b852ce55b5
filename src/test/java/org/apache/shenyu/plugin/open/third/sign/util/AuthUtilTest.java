/*
 * Checks AuthUtil.checkSign's signature rule. The string to hash is the secret, then the query and
 * appKey/timestamp header pairs sorted by name and joined without "=", then the body with spaces
 * removed, then the secret again. Its MD5 is taken as upper-case hex. The sign query parameter is
 * left out.
 */
package org.apache.shenyu.plugin.open.third.sign.util;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The open platform sign: secret + sorted query/appKey/timestamp pairs (sign left out) + body without spaces + secret.
 */
class AuthUtilTest {

    @Test
    void checkSignAcceptsOnlyTheSignOfTheRequest() {
        // For a=1 plus appKey k1 and timestamp 100, sorted: "a1&appKeyk1&timestamp100&"; the body
        // is hashed as {"id":1}, without its space.
        String sign = DigestUtils.md5Hex("s3cret" + "a1&appKeyk1&timestamp100&" + "{\"id\":1}" + "s3cret").toUpperCase();
        // The body passed in has a space, which is stripped before hashing, so it matches.
        assertTrue(AuthUtil.checkSign(exchange(sign), "{\"id\": 1}", "s3cret"));
        assertFalse(AuthUtil.checkSign(exchange(sign), "{\"id\": 2}", "s3cret"));
        assertFalse(AuthUtil.checkSign(exchange(sign), "{\"id\": 1}", "other"));
        // The comparison is case-sensitive, so the lower-case form of a correct sign fails.
        assertFalse(AuthUtil.checkSign(exchange(sign.toLowerCase()), "{\"id\": 1}", "s3cret"));
    }

    /**
     * The query's sign=x must not take part in the signature, and the real sign travels in the
     * header.
     */
    private static MockServerWebExchange exchange(final String sign) {
        return MockServerWebExchange.from(MockServerHttpRequest.post("/api?a=1&sign=x")
                .header("appKey", "k1").header("timestamp", "100").header("sign", sign).build());
    }
}
