/*
 * Checks two JSON rules of the divide utilities. buildUnifiedFormat keeps an upstream's own code
 * and message, and gives code "0" to a body without a code. ParamStructureConvertUtil writes longs
 * as strings, while fastjson's default JSON.toJSONString and flatExtField keep them as numbers.
 */
package org.apache.shenyu.plugin.divide.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The divide utils' JSON rules: the unified answer keeps an upstream's error, and the util's own serializer
 * settings stay its own.
 */
class ParamStructureConvertUtilTest {

    @Test
    void theUnifiedFormatKeepsAnUpstreamErrorCode() {
        // The upstream body already has code "500", and the unified answer keeps it rather than
        // replacing it with success.
        JSONObject unified = JSON.parseObject(JsonReturnValueUtil.buildUnifiedFormat("{\"code\":\"500\",\"message\":\"busy\"}"));
        assertEquals("500", unified.getString("code"));
        assertEquals("busy", unified.getString("message"));
        // A body with no code field is wrapped with code "0".
        assertEquals("0", JSON.parseObject(JsonReturnValueUtil.buildUnifiedFormat("{\"id\":7}")).getString("code"));
    }

    @Test
    void longsStayNumbersOutsideTheUtil() {
        // Whitespace is stripped because only the quoted long matters, not the util's formatting.
        assertEquals("{\"id\":\"12345678901\"}", ParamStructureConvertUtil.toJSONString(Map.of("id", 12345678901L)).replaceAll("\\s", ""));
        // Run after the util, this shows the util's long-as-string setting does not change
        // fastjson's global default.
        assertEquals("{\"id\":12345678901}", JSON.toJSONString(Map.of("id", 12345678901L)));
        // flatExtField keeps 12345678901 as a Long rather than turning it into a string.
        JSONObject flat = (JSONObject) ParamStructureConvertUtil.flatExtField(JSON.parseObject("{\"n\":12345678901}"));
        assertEquals(12345678901L, flat.get("n"));
    }
}
