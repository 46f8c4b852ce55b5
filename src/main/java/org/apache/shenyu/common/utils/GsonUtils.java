package org.apache.shenyu.common.utils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import org.apache.commons.lang3.StringUtils;

/**
 * Gson helpers, shared by the admin side and the gateway.
 */
public class GsonUtils {

    private static final GsonUtils INSTANCE = new GsonUtils();

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    /**
     * The instance.
     *
     * @return the instance
     */
    public static GsonUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Object to JSON.
     *
     * @param object the object
     * @return the JSON
     */
    public String toJson(final Object object) {
        return GSON.toJson(object);
    }

    /**
     * JSON to object.
     *
     * @param json  the JSON
     * @param clazz the class
     * @param <T>   the type
     * @return the object
     */
    public <T> T fromJson(final String json, final Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    /**
     * JSON object to map.
     *
     * @param json the JSON
     * @return the map, empty for a blank JSON
     */
    public Map<String, Object> toObjectMap(final String json) {
        return toObjectMap(json, Object.class);
    }

    /**
     * JSON object to a map whose values are of the class.
     *
     * @param json  the JSON
     * @param clazz the values' class
     * @param <T>   the values' type
     * @return the map, empty for a blank JSON
     */
    public <T> Map<String, T> toObjectMap(final String json, final Class<T> clazz) {
        // Blank input never reaches Gson and yields a new, mutable map.
        if (StringUtils.isBlank(json)) {
            return new HashMap<>();
        }
        // Builds Map<String, clazz> at run time; erasure would otherwise lose the value type.
        Type type = TypeToken.getParameterized(Map.class, String.class, clazz).getType();
        return GSON.fromJson(json, type);
    }
}
