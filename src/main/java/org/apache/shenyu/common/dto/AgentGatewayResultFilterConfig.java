/*
 * Turns a JSON object that maps tool names to JSON Pointer strings into immutable lists of decoded
 * path tokens, used to delete fields from structuredContent. parse checks the outer shape and the
 * limits, compilePaths splits each pointer on "/", and decode unescapes "~0" and "~1". getPlan
 * returns an empty list for any tool without a plan.
 */
package org.apache.shenyu.common.dto;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Immutable deep-field deletion plans for MCP {@code structuredContent}. */
public final class AgentGatewayResultFilterConfig {
    private final Map<String, List<List<String>>> plans;

    private AgentGatewayResultFilterConfig(final Map<String, List<List<String>>> values) {
        // Map.copyOf makes the map immutable but does not keep the parse order.
        plans = Map.copyOf(values);
    }

    public static AgentGatewayResultFilterConfig empty() {
        return new AgentGatewayResultFilterConfig(Map.of());
    }

    public static AgentGatewayResultFilterConfig parse(final JsonElement raw, final Set<String> allowedTools) {
        Objects.requireNonNull(allowedTools, "allowedTools");
        if (Objects.isNull(raw)) {
            return empty();
        }
        if (!raw.isJsonObject() || raw.getAsJsonObject().size() > 32) {
            throw invalid();
        }
        Map<String, List<List<String>>> parsed = new LinkedHashMap<>();
        // The counter is shared across all tools, so the 128-pointer cap is a total. Each tool is
        // also limited to 32 pointers inside compilePaths.
        int paths = 0;
        for (Map.Entry<String, JsonElement> entry : raw.getAsJsonObject().entrySet()) {
            // A tool name must be allowed and at most 128 characters long, and its array must be
            // non-empty.
            if (!allowedTools.contains(entry.getKey()) || entry.getKey().length() > 128
                    || !entry.getValue().isJsonArray() || entry.getValue().getAsJsonArray().isEmpty()) {
                throw invalid();
            }
            List<String> raws = new ArrayList<>();
            for (JsonElement value : entry.getValue().getAsJsonArray()) {
                if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString() || ++paths > 128) {
                    throw invalid();
                }
                raws.add(value.getAsString());
            }
            parsed.put(entry.getKey(), compilePaths(raws));
        }
        return new AgentGatewayResultFilterConfig(parsed);
    }

    /** RFC 6901 tokenization without JSON Pointer evaluation semantics. */
    public static List<List<String>> compilePaths(final List<String> raws) {
        if (Objects.isNull(raws) || raws.size() > 32) {
            throw invalid();
        }
        Set<String> unique = new HashSet<>();
        List<List<String>> compiled = new ArrayList<>();
        for (String raw : raws) {
            // Each pointer must start with "/", so the empty whole-document pointer is refused. A
            // repeated pointer within one tool is also rejected.
            if (Objects.isNull(raw) || raw.isEmpty() || raw.length() > 512 || !raw.startsWith("/") || !unique.add(raw)) {
                throw invalid();
            }
            // The -1 limit keeps trailing empty tokens, so "/a/" gives ["a",""] and "/" gives
            // [""]. A pointer may have at most 16 tokens.
            String[] encoded = raw.substring(1).split("/", -1);
            if (encoded.length > 16) {
                throw invalid();
            }
            List<String> tokens = new ArrayList<>();
            for (String token : encoded) {
                tokens.add(decode(token));
            }
            compiled.add(List.copyOf(tokens));
        }
        return List.copyOf(compiled);
    }

    public List<List<String>> getPlan(final String toolName) {
        // A tool with no plan gets an empty list, so callers can iterate without a null check.
        return plans.getOrDefault(toolName, List.of());
    }

    private static String decode(final String token) {
        StringBuilder result = new StringBuilder();
        boolean escaped = false;
        // Unescaping happens one character at a time, so "a~1b" becomes "a/b" and "~01" becomes
        // the literal "~1". A "~2" or a trailing "~" throws.
        for (int index = 0; index < token.length(); index++) {
            char character = token.charAt(index);
            if (escaped) {
                if (character != '0' && character != '1') {
                    throw invalid();
                }
                result.append(character == '0' ? '~' : '/');
                escaped = false;
            } else if (character == '~') {
                escaped = true;
            } else {
                result.append(character);
            }
        }
        if (escaped) {
            throw invalid();
        }
        return result.toString();
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException(
                "mcp.structuredContentRemovals must contain bounded explicit field-deletion plans for allowed tools");
    }
}
