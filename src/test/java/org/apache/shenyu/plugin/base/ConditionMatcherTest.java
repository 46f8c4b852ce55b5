/*
 * Checks ConditionMatcher.match against one fixed exchange, a GET of /api/user/1 carrying header
 * tenant=t1. Each condition is built by the helper from a param type, operator, param name and
 * value. The assertions expect mode 0 to need every condition to hold and mode 1 to need any one.
 * They also expect a null list to match and a header condition on an absent header not to match.
 */
package org.apache.shenyu.plugin.base;

import java.util.List;

import org.apache.shenyu.common.dto.ConditionData;
import org.apache.shenyu.plugin.base.condition.ConditionMatcher;
import org.junit.jupiter.api.Test;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.web.server.ServerWebExchange;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Selector and rule matching: operators, and/or, no conditions.
 */
class ConditionMatcherTest {

    private final ServerWebExchange exchange = MockServerWebExchange.from(
            MockServerHttpRequest.get("/api/user/1").header("tenant", "t1").build());

    @Test
    void matchesByOperatorAndMode() {
        ConditionData pattern = condition("uri", "match", null, "/api/**");
        ConditionData exact = condition("uri", "=", null, "/api/user");
        ConditionData header = condition("header", "=", "tenant", "t1");
        // A null condition list matches in either mode, so a selector or rule with no conditions
        // lets every request through.
        assertTrue(ConditionMatcher.match(0, null, exchange));
        // Mode 0 with the path pattern and the tenant header both true gives true.
        assertTrue(ConditionMatcher.match(0, List.of(pattern, header), exchange));
        // The exact "=" on /api/user fails against /api/user/1, and under mode 0 that one failure
        // makes the whole match false.
        assertFalse(ConditionMatcher.match(0, List.of(pattern, exact), exchange));
        // Mode 1 is satisfied by the header alone, although the exact path condition fails.
        assertTrue(ConditionMatcher.match(1, List.of(exact, header), exchange));
        assertFalse(ConditionMatcher.match(1, List.of(exact, condition("header", "=", "tenant", "t2")), exchange));
        // The request has no "missing" header, so the "=" comparison against t1 cannot succeed.
        assertFalse(ConditionMatcher.match(0, List.of(condition("header", "=", "missing", "t1")), exchange));
    }

    /**
     * Only the four fields the matcher reads are set; the param name is left null for uri
     * conditions.
     */
    private static ConditionData condition(final String type, final String operator, final String name, final String value) {
        ConditionData data = new ConditionData();
        data.setParamType(type);
        data.setOperator(operator);
        data.setParamName(name);
        data.setParamValue(value);
        return data;
    }
}
