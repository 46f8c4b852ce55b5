/*
 * Accepts an untyped value and returns only the W3C trace-context headers in it that pass format
 * checks: an empty map unless traceparent is well formed with non-zero ids, otherwise traceparent
 * plus tracestate when every tracestate member is valid.
 */
package org.apache.shenyu.common.tracing;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class AgentTraceContext {

    public static final String HEADERS_KEY = "org.apache.shenyu.agent.trace.headers";

    public static final String GATEWAY_REACTOR_CONTEXT_KEY = "org.apache.shenyu.plugin.tracing.context";

    /**
     * Lowercase hex and version 00 only; the fixed dash positions are what the substring offsets
     * in headers rely on.
     */
    private static final Pattern TRACEPARENT =
            Pattern.compile("00-[0-9a-f]{32}-[0-9a-f]{16}-[0-9a-f]{2}");

    private static final Pattern STATE_KEY =
            Pattern.compile("(?:[a-z][a-z0-9_*/-]{0,255}|[a-z0-9][a-z0-9_*/-]{0,240}@[a-z][a-z0-9_*/-]{0,13})");

    private AgentTraceContext() {
    }

    public static Map<String, String> headers(final Object value) {
        // Offsets 3-35 hold the trace id and 36-52 the parent id; either being all zeros discards
        // the whole context.
        if (!(value instanceof Map<?, ?> headers)
                || !(headers.get("traceparent") instanceof String parent)
                || !TRACEPARENT.matcher(parent).matches()
                || "00000000000000000000000000000000".equals(parent.substring(3, 35))
                || "0000000000000000".equals(parent.substring(36, 52))) {
            return Map.of();
        }
        Object state = headers.get("tracestate");
        return state instanceof String text && validState(text)
                ? Map.of("traceparent", parent, "tracestate", text)
                : Map.of("traceparent", parent);
    }

    private static boolean validState(final String state) {
        if (state.isEmpty() || state.length() > 512
                || state.chars().anyMatch(character -> character < 32 || character > 126)) {
            return false;
        }
        // The -1 limit keeps trailing empty entries, so "a=1," yields an empty member that fails
        // the separator check instead of being dropped.
        String[] entries = state.split(",", -1);
        if (entries.length > 32) {
            return false;
        }
        Set<String> keys = new HashSet<>();
        for (String entry : entries) {
            String member = entry.trim();
            int separator = member.indexOf('=');
            if (separator < 1 || separator != member.lastIndexOf('=') || separator == member.length() - 1
                    || member.length() - separator - 1 > 256) {
                return false;
            }
            String key = member.substring(0, separator);
            // keys.add returning false marks a repeated key, so "a=1,a=2" is rejected.
            if (!STATE_KEY.matcher(key).matches() || !keys.add(key)) {
                return false;
            }
        }
        return true;
    }
}
