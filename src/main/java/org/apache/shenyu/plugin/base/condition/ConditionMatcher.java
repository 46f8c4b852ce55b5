package org.apache.shenyu.plugin.base.condition;

import java.util.List;
import java.util.Objects;

import org.apache.shenyu.common.dto.ConditionData;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.CollectionUtils;
import org.springframework.web.server.ServerWebExchange;

/**
 * Matches a request against the conditions of a selector or a rule.
 */
public final class ConditionMatcher {

    private static final AntPathMatcher MATCHER = new AntPathMatcher();

    /**
     * A match mode equal to this needs any condition; every other value, null included, needs all.
     */
    private static final int OR = 1;

    private ConditionMatcher() {
    }

    /**
     * Whether the request meets the conditions: no conditions meet every request;
     * match mode 1 needs any condition, else all of them.
     *
     * @param matchMode  the match mode
     * @param conditions the conditions
     * @param exchange   the exchange
     * @return true when they match
     */
    public static boolean match(final Integer matchMode, final List<ConditionData> conditions, final ServerWebExchange exchange) {
        // Null or empty conditions match every request.
        if (CollectionUtils.isEmpty(conditions)) {
            return true;
        }
        // Objects.equals lets a null matchMode fall through to all-match instead of failing on
        // unboxing.
        if (Objects.equals(matchMode, OR)) {
            return conditions.stream().anyMatch(condition -> match(condition, exchange));
        }
        return conditions.stream().allMatch(condition -> match(condition, exchange));
    }

    private static boolean match(final ConditionData condition, final ServerWebExchange exchange) {
        String value;
        if ("uri".equals(condition.getParamType())) {
            // The raw path keeps percent-encoding, so a uri condition must be written in encoded
            // form.
            value = exchange.getRequest().getURI().getRawPath();
        } else if ("header".equals(condition.getParamType())) {
            value = exchange.getRequest().getHeaders().getFirst(condition.getParamName());
        } else {
            // Other param types never match. Under all-match this fails the whole set; under
            // any-match other conditions can still succeed.
            return false;
        }
        // A missing header or an unset condition value never matches.
        if (value == null || condition.getParamValue() == null) {
            return false;
        }
        if ("match".equals(condition.getOperator())) {
            return MATCHER.match(condition.getParamValue(), value);
        }
        // Any other operator fails. "=" is an exact, case-sensitive comparison.
        return "=".equals(condition.getOperator()) && condition.getParamValue().equals(value);
    }
}
