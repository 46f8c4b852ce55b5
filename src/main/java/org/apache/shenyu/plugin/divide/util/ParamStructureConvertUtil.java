/*
 * Builds one fastjson serialization setup in the static block and offers helpers around it.
 * toJSONString writes objects with those settings. flatExtField rewrites nested objects so that
 * each extFields list of fieldCode/fieldValue pairs becomes ordinary keys on its parent.
 * flatAndFilter flattens an object into dotted paths and keeps those matching a field-code map.
 */
package org.apache.shenyu.plugin.divide.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ToStringSerializer;
import com.alibaba.fastjson.support.config.FastJsonConfig;
import com.github.wnameless.json.flattener.JsonFlattener;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.shenyu.plugin.divide.model.BaseExtendFieldBo;

/**
 * json util class.
 */
public class ParamStructureConvertUtil {
    private static final String EXTEND_FIELD_NAME = "extFields";

    private static final String FIELD_VALUE = "fieldValue";

    private static final String FIELD_CODE = "fieldCode";

    private static final String POINT = ".";

    private static final FastJsonConfig FAST_JSON_CONFIG;

    static {
        FastJsonConfig fastJsonConfig = new FastJsonConfig();

        // Assigns fastjson's library-wide default date format, so it affects every call in the
        // process that relies on the default, not only this config.
        JSON.DEFFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
        fastJsonConfig.setSerializerFeatures(
                SerializerFeature.BrowserCompatible,
                SerializerFeature.WriteNullListAsEmpty,
                SerializerFeature.PrettyFormat,
                SerializerFeature.WriteDateUseDateFormat,
                SerializerFeature.WriteNullStringAsEmpty,
                SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect
        );
        SerializeConfig serializeConfig = new SerializeConfig();
        // Long, long and BigInteger values are written as JSON strings, e.g. 12345678901234567
        // becomes "12345678901234567".
        serializeConfig.put(BigInteger.class, ToStringSerializer.instance);
        serializeConfig.put(Long.class, ToStringSerializer.instance);
        serializeConfig.put(Long.TYPE, ToStringSerializer.instance);

        fastJsonConfig.setSerializeConfig(serializeConfig);

        fastJsonConfig.getFeatures();

        FAST_JSON_CONFIG = fastJsonConfig;
    }

    /**
     * to string method.
     *
     * @param obj object.
     * @return string
     */
    public static String toJSONString(Object obj) {
        // Only the serializer config and features are passed; dates take the global default format
        // set in the static block.
        return JSON.toJSONString(obj, FAST_JSON_CONFIG.getSerializeConfig(),
                FAST_JSON_CONFIG.getSerializerFeatures());
    }

    /**
     * flat extFields method.
     *
     * @param obj object.
     * @return object with extFields flattened into its fields
     */
    public static Object flatExtField(Object obj) {
        if (obj instanceof JSONArray || obj instanceof ArrayList) {
            // The round trip through a JSON string builds a fresh JSONArray, so the caller's list
            // is not modified; elements that are neither objects nor arrays come back unchanged.
            JSONArray objArray = JSON.parseArray(JSON.toJSONString(obj));
            for (int i = 0; i < objArray.size(); i++) {
                objArray.set(i, flatExtField(objArray.get(i)));
            }
            obj = objArray;
        } else if (obj instanceof JSONObject) {
            JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(obj));
            JSONObject extJsonObj = new JSONObject();
            // Inside the loop, put only replaces values of keys already present, so the key set is
            // not structurally changed; extension keys are gathered in extJsonObj and merged after
            // the loop for the same reason.
            Iterator keyIterator = jsonObject.keySet().iterator();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next().toString();
                Object value = jsonObject.get(key);
                if (EXTEND_FIELD_NAME.equals(key)) {
                    JSONArray extBoList = JSON.parseArray(JSON.toJSONString(value));
                    for (int i = 0; i < extBoList.size(); i++) {
                        // Each extFields entry must be a JSON object, and a later entry with the
                        // same fieldCode overwrites an earlier one;
                        // [{"fieldCode":"color","fieldValue":"red"}] gives the parent
                        // "color":"red".
                        JSONObject extBoJSONObj = (JSONObject) extBoList.get(i);
                        extJsonObj.put(extBoJSONObj.getString(FIELD_CODE), extBoJSONObj.get(FIELD_VALUE));
                    }
                } else {
                    if (value instanceof JSONArray || value instanceof ArrayList) {
                        value = flatExtField(JSON.parseArray(JSON.toJSONString(value)));
                    } else if (value instanceof JSONObject) {
                        value = flatExtField(value);
                    }
                    jsonObject.put(key, value);
                }
            }
            // Merging after the loop lets extension keys overwrite same-named ordinary keys, and
            // the extFields list is then dropped.
            jsonObject.putAll(extJsonObj);
            jsonObject.remove(EXTEND_FIELD_NAME);
            obj = jsonObject;
        }
        return obj;
    }

    /**
     * flat and filter extFields method.
     *
     * @param extFieldMap key: field code, value: field name
     * @param jsonObject param data json object
     * @return extend Field List
     */
    public static List<BaseExtendFieldBo> flatAndFilter(Map<String, String> extFieldMap, JSONObject jsonObject) {

        // Nested objects become dotted paths, e.g. {"order":{"color":"red"}} yields the key
        // "order.color".
        Map<String, Object> paramExtFieldMap = JsonFlattener.flattenAsMap(JSON.toJSONString(jsonObject));
        Set<String> extFieldMapKeySet = extFieldMap.keySet();
        // A key is kept when its full path or the segment after its last dot is in extFieldMap, so
        // "order.color" passes when the map holds "color".
        paramExtFieldMap = paramExtFieldMap.entrySet().stream()
                .filter(item -> extFieldMapKeySet.contains(item.getKey()) ||
                        extFieldMapKeySet.contains(item.getKey().substring(item.getKey().lastIndexOf(POINT) + 1)))
                .collect(Collectors.toMap(item -> item.getKey(), item -> item.getValue()));

        List<BaseExtendFieldBo> extFieldDataList = new ArrayList<>();
        paramExtFieldMap.entrySet().forEach(item -> {
            BaseExtendFieldBo dataBo = new BaseExtendFieldBo();
            // The stored code is the full path, while the name is looked up by full path first and
            // then by last segment; with map {"color":"Colour"} this gives fieldCode "order.color"
            // and fieldName "Colour".
            dataBo.setFieldCode(item.getKey());
            dataBo.setFieldValue(item.getValue().toString());
            dataBo.setFieldName(extFieldMap.getOrDefault(item.getKey(), extFieldMap.get(item.getKey().substring(item.getKey().lastIndexOf(POINT) + 1))));
            extFieldDataList.add(dataBo);
        });

        return extFieldDataList;
    }
}
