/*
 * Converts a JSON labels object into an unmodifiable string map, throwing IllegalArgumentException
 * on the first entry that breaks a rule; a Java null element yields an empty map.
 */
package org.apache.shenyu.common.utils;

import com.google.gson.JsonElement;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public final class UpstreamLabelsUtils {

    private UpstreamLabelsUtils() {
    }

    public static Map<String, String> parse(final JsonElement labels) {
        if (Objects.isNull(labels)) {
            return Collections.emptyMap();
        }
        // JSON null and arrays are rejected here, unlike a Java null, which returns empty above.
        if (!labels.isJsonObject()) {
            throw new IllegalArgumentException("props.labels must be an object");
        }
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : labels.getAsJsonObject().entrySet()) {
            if (StringUtils.isBlank(entry.getKey())) {
                throw new IllegalArgumentException("props.labels keys must not be blank");
            }
            JsonElement value = entry.getValue();
            // Numbers and booleans are rejected, not converted, so {"w": 1} fails while {"w": "1"}
            // passes.
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
                throw new IllegalArgumentException("props.labels." + entry.getKey() + " must be a string");
            }
            // Whitespace-only values such as "  " fail; accepted values are stored untrimmed.
            if (StringUtils.isBlank(value.getAsString())) {
                throw new IllegalArgumentException("props.labels." + entry.getKey() + " must not be blank");
            }
            result.put(entry.getKey(), value.getAsString());
        }
        return Collections.unmodifiableMap(result);
    }
}
