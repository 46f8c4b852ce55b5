/*
 * Parses an administrator JSON object that maps tool names to HTTP call plans, and uses each plan
 * to check caller arguments and build the outgoing request. parse checks the top-level object,
 * each tool name's pattern and its membership in the allowed set, then hands each tool's object to
 * the Tool constructor. That constructor rejects unexpected keys at every level it inspects,
 * forces additionalProperties to false, and records a type and a query or body position for each
 * argument. At call time, requestPath and requestBody both run validate first, then route each
 * argument by its position. Every rule break throws IllegalArgumentException.
 */
package org.apache.shenyu.common.dto;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Administrator declaration of MCP tools invoked over HTTP. */
public final class AgentGatewayHttpToolConfig {
    private final Map<String, Tool> tools;

    private AgentGatewayHttpToolConfig(final Map<String, Tool> value) {
        // Copying into a LinkedHashMap keeps the declaration order of the tools, and the
        // unmodifiable wrapper stops getTools callers from changing the map.
        tools = Collections.unmodifiableMap(new LinkedHashMap<>(value));
    }

    public static AgentGatewayHttpToolConfig empty() {
        return new AgentGatewayHttpToolConfig(Map.of());
    }

    /**
     * A null raw gives an empty config. Otherwise allowedTools must be non-null and the object may
     * hold at most 16 tools. A name must start with a letter, digit or underscore and be 1 to 64
     * characters long, so "weather.get" passes and ".hidden" fails.
     */
    public static AgentGatewayHttpToolConfig parse(final JsonElement raw, final Set<String> allowedTools) {
        if (Objects.isNull(raw)) {
            return empty();
        }
        JsonObject root = object(raw, "httpTools");
        if (root.size() > 16) {
            throw invalid();
        }
        Map<String, Tool> parsed = new LinkedHashMap<>();
        root.entrySet().forEach(entry -> {
            String name = entry.getKey();
            if (!name.matches("[A-Za-z0-9_][A-Za-z0-9_.-]{0,63}") || !allowedTools.contains(name)) {
                throw invalid();
            }
            // The Tool constructor does all per-tool checks. The first exception it throws escapes
            // forEach and aborts the whole parse, so no partial config is returned.
            parsed.put(name, new Tool(name, object(entry.getValue(), "tool")));
        });
        return new AgentGatewayHttpToolConfig(parsed);
    }

    public Map<String, Tool> getTools() {
        return tools;
    }

    private static JsonObject object(final JsonElement value, final String field) {
        if (Objects.isNull(value) || !value.isJsonObject()) {
            throw new IllegalArgumentException("mcp.httpTools " + field + " must be an object");
        }
        return value.getAsJsonObject();
    }

    /**
     * This is only a subset check, so missing keys pass here. Required keys are caught later,
     * because object and text throw on null.
     */
    private static void fields(final JsonObject object, final Set<String> allowed) {
        if (!allowed.containsAll(object.keySet())) {
            throw invalid();
        }
    }

    /**
     * Returns the string only if it is non-blank and at most limit characters long. An absent
     * value, JSON null, a number or a boolean all throw.
     */
    private static String text(final JsonObject object, final String field, final int limit) {
        JsonElement value = object.get(field);
        if (Objects.isNull(value) || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()
                || value.getAsString().isBlank() || value.getAsString().length() > limit) {
            throw invalid();
        }
        return value.getAsString();
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("mcp.httpTools contains an unsupported or invalid bounded HTTP tool plan");
    }

    public static final class Tool {
        private final String name;
        private final String description;
        private final JsonObject schema;
        private final String method;
        private final String path;
        private final Map<String, String> positions;
        private final Map<String, String> types;

        private Tool(final String name, final JsonObject object) {
            fields(object, Set.of("description", "inputSchema", "requestConfig"));
            this.name = name;
            description = text(object, "description", 2048);
            // The deep copy lets addProperty below change the stored schema without touching the
            // caller's JSON.
            schema = object(object.get("inputSchema"), "inputSchema").deepCopy();
            fields(schema, Set.of("type", "properties", "required", "additionalProperties"));
            if (!"object".equals(text(schema, "type", 16))) {
                throw invalid();
            }
            // additionalProperties is accepted only when it is absent or the literal false. The
            // next line then writes false in both cases, so the published schema always forbids
            // extra arguments.
            if (schema.has("additionalProperties") && (!schema.get("additionalProperties").isJsonPrimitive()
                    || !schema.getAsJsonPrimitive("additionalProperties").isBoolean()
                    || schema.get("additionalProperties").getAsBoolean())) {
                throw invalid();
            }
            schema.addProperty("additionalProperties", false);
            JsonObject properties = object(schema.get("properties"), "properties");
            if (properties.size() > 16) {
                throw invalid();
            }
            Map<String, String> parsedTypes = new LinkedHashMap<>();
            properties.entrySet().forEach(entry -> {
                // Property names must start with a letter or underscore and may not contain dots
                // or hyphens.
                if (!entry.getKey().matches("[A-Za-z_][A-Za-z0-9_]{0,63}")) {
                    throw invalid();
                }
                JsonObject property = object(entry.getValue(), "property");
                fields(property, Set.of("type", "description"));
                String type = text(property, "type", 16);
                // Only scalar types can be declared, which is why validate rejects any
                // non-primitive argument value.
                if (!Set.of("string", "number", "integer", "boolean").contains(type)) {
                    throw invalid();
                }
                if (property.has("description")) {
                    text(property, "description", 2048);
                }
                parsedTypes.put(entry.getKey(), type);
            });
            // types is assigned before the required check because the lambda below reads it.
            types = Collections.unmodifiableMap(parsedTypes);
            if (schema.has("required")) {
                // required must be an array of at most 16 strings, each naming a declared
                // property, with no repeats. For example, ["city","city"] fails on its second
                // entry because required.add returns false.
                if (!schema.get("required").isJsonArray() || schema.getAsJsonArray("required").size() > 16) {
                    throw invalid();
                }
                Set<String> required = new HashSet<>();
                schema.getAsJsonArray("required").forEach(entry -> {
                    if (!entry.isJsonPrimitive() || !entry.getAsJsonPrimitive().isString()
                            || !types.containsKey(entry.getAsString()) || !required.add(entry.getAsString())) {
                        throw invalid();
                    }
                });
            }
            JsonObject request = object(object.get("requestConfig"), "requestConfig");
            fields(request, Set.of("requestTemplate", "argsPosition"));
            JsonObject template = object(request.get("requestTemplate"), "requestTemplate");
            fields(template, Set.of("method", "url"));
            method = text(template, "method", 8);
            path = text(template, "url", 512);
            // The method is case-sensitive GET or POST. The path must start with "/" and may
            // contain only letters, digits, "_", "/" and "-", with no "//". So "/v1/weather"
            // passes, while "/v1//x" and "/v1/x?y=1" fail.
            if (!Set.of("GET", "POST").contains(method) || !path.matches("/[A-Za-z0-9_/-]+") || path.contains("//")) {
                throw invalid();
            }
            JsonObject mapping = object(request.get("argsPosition"), "argsPosition");
            // The key sets must match exactly, so every declared property has exactly one position
            // and no position names an undeclared field.
            if (!mapping.keySet().equals(types.keySet())) {
                throw invalid();
            }
            Map<String, String> parsed = new LinkedHashMap<>();
            mapping.keySet().forEach(field -> {
                String position = text(mapping, field, 8);
                // GET tools may only use query positions. For example, GET with "city":"body" is
                // rejected.
                if (!Set.of("query", "body").contains(position) || ("GET".equals(method) && "body".equals(position))) {
                    throw invalid();
                }
                parsed.put(field, position);
            });
            positions = Collections.unmodifiableMap(parsed);
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public JsonObject getInputSchema() {
            // A copy is returned so callers cannot change the stored schema.
            return schema.deepCopy();
        }

        public String getMethod() {
            return method;
        }

        /**
         * Rejects undeclared keys and missing required keys. Each value must be a JSON primitive,
         * so JSON null, arrays and objects fail. Its type must also match the declared type.
         */
        public void validate(final JsonObject arguments) {
            if (!types.keySet().containsAll(arguments.keySet())) {
                throw invalid();
            }
            if (schema.has("required")) {
                schema.getAsJsonArray("required").forEach(required -> {
                    if (!arguments.has(required.getAsString())) {
                        throw invalid();
                    }
                });
            }
            arguments.entrySet().forEach(entry -> {
                if (!entry.getValue().isJsonPrimitive()) {
                    throw invalid();
                }
                JsonPrimitive value = entry.getValue().getAsJsonPrimitive();
                String type = types.get(entry.getKey());
                // toString gives the JSON text, so a string's length includes its quotes and
                // escape characters.
                if (value.toString().length() > 2048
                        || ("string".equals(type) && !value.isString())
                        || ("boolean".equals(type) && !value.isBoolean())
                        || (Set.of("number", "integer").contains(type) && !value.isNumber())) {
                    throw invalid();
                }
                if (Set.of("number", "integer").contains(type)) {
                    try {
                        if ("integer".equals(type)) {
                            // stripTrailingZeros leaves a positive scale only when there is a
                            // fractional part. For example, 3.0 becomes 3 with scale 0 and is
                            // accepted, 3.5 has scale 1 and is rejected, and 1E+2 has scale -2 and
                            // is accepted.
                            if (value.getAsBigDecimal().stripTrailingZeros().scale() > 0) {
                                throw invalid();
                            }
                        } else {
                            // The value is converted only so that a malformed number throws here
                            // and maps to the common error.
                            value.getAsBigDecimal();
                        }
                    } catch (NumberFormatException | ArithmeticException exception) {
                        throw invalid();
                    }
                }
            });
        }

        public String requestPath(final JsonObject arguments) {
            validate(arguments);
            // The path cannot contain "?", so the first query field added gets "?" and each later
            // one gets "&". Fields follow argsPosition order, and absent optional fields are
            // skipped. For example, "/weather" with city "New York" and days 3 becomes
            // "/weather?city=New+York&days=3".
            StringBuilder result = new StringBuilder(path);
            positions.forEach((field, position) -> {
                if (!"query".equals(position) || !arguments.has(field)) {
                    return;
                }
                result.append(result.indexOf("?") < 0 ? '?' : '&').append(encode(field)).append('=')
                        .append(encode(arguments.get(field).getAsString()));
            });
            return result.toString();
        }

        public JsonObject requestBody(final JsonObject arguments) {
            validate(arguments);
            // Only body-position fields that are present are deep-copied in. A GET tool always
            // yields an empty object, since it can have no body positions.
            JsonObject body = new JsonObject();
            positions.forEach((field, position) -> {
                if ("body".equals(position) && arguments.has(field)) {
                    body.add(field, arguments.get(field).deepCopy());
                }
            });
            return body;
        }

        /**
         * Uses form encoding in UTF-8, which turns a space into "+".
         */
        private String encode(final String value) {
            return URLEncoder.encode(value, StandardCharsets.UTF_8);
        }
    }
}
