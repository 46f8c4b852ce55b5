/*
 * Wraps a JSON response string in an ordered envelope of code, message and data, then writes it
 * out with the shared settings of ParamStructureConvertUtil. The input is parsed once and tested
 * in this order: a paged object (pageNo, recordsTotal and total keys), then an object with code
 * and message keys, then anything else. The first match decides how code and message are filled.
 * In each branch the parsed object itself becomes data, unless parsing yielded null.
 */
package org.apache.shenyu.plugin.divide.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import org.apache.commons.lang3.StringUtils;
import org.apache.shenyu.common.exception.ShenyuException;
import org.apache.shenyu.plugin.divide.constant.DivideConstant;

/**
 * Build Unified Format JSON String Util
 *
 */
public class JsonReturnValueUtil {

    /**
     * FORMAT:
     * {
     * "code": "0",
     * "message": "SUCCESS",
     * "data": {...}
     * }
     *
     * @param jsonStr response JSON string
     * @return Unified Format string
     */
    public static String buildUnifiedFormat(final String jsonStr) {
        // An ordered map, so the output keys appear as code, message, data in insertion order;
        // OrderedField on the next line likewise keeps the input's key order inside data.
        JSONObject finallyRspObj = new JSONObject(true);
        try {
            JSONObject rspJsonObj = JSON.parseObject(jsonStr, Feature.OrderedField);
            // The paged check runs first, so an object with page keys that also has code and
            // message takes this branch, and keeps its own code and message only when code is
            // non-empty.
            if (isInstantOfBasePageRspBo(rspJsonObj)) {
                if (StringUtils.isNotEmpty(rspJsonObj.getString(DivideConstant.CODE))) {
                    finallyRspObj.put(DivideConstant.CODE, rspJsonObj.getString(DivideConstant.CODE));
                    finallyRspObj.put(DivideConstant.MESSAGE, rspJsonObj.getString(DivideConstant.MESSAGE));
                } else {
                    finallyRspObj.put(DivideConstant.CODE, DivideConstant.SUCCESS_CODE);
                    finallyRspObj.put(DivideConstant.MESSAGE, DivideConstant.SUCCESS_MESSAGE);
                }

                finallyRspObj.put(DivideConstant.DATA, rspJsonObj);
            } else if (isInstantOfRspBo(rspJsonObj)) {
                String code = rspJsonObj.getString(DivideConstant.CODE);
                // A code of "0" goes to the else branch, which replaces the object's message with
                // "SUCCESS"; e.g. {"code":"0","message":"ok"} yields code "0", message "SUCCESS"
                // and the whole object as data, while {"code":"E1","message":"bad"} keeps "E1" and
                // "bad".
                if (!DivideConstant.SUCCESS_CODE.equals(code)) {
                    if (StringUtils.isNotEmpty(code)) {
                        finallyRspObj.put(DivideConstant.CODE, code);
                        finallyRspObj.put(DivideConstant.MESSAGE, rspJsonObj.getString(DivideConstant.MESSAGE));
                    } else {
                        finallyRspObj.put(DivideConstant.CODE, DivideConstant.SUCCESS_CODE);
                        finallyRspObj.put(DivideConstant.MESSAGE, DivideConstant.SUCCESS_MESSAGE);
                    }

                    if (rspJsonObj.size() == 1) {
                        for (String key : rspJsonObj.keySet()) {
                            finallyRspObj.put(DivideConstant.DATA, rspJsonObj.get(key));
                        }
                    } else {
                        finallyRspObj.put(DivideConstant.DATA, rspJsonObj);
                    }
                } else {
                    finallyRspObj.put(DivideConstant.CODE, DivideConstant.SUCCESS_CODE);
                    finallyRspObj.put(DivideConstant.MESSAGE, DivideConstant.SUCCESS_MESSAGE);
                    finallyRspObj.put(DivideConstant.DATA, rspJsonObj);
                }
            } else {
                finallyRspObj.put(DivideConstant.CODE, DivideConstant.SUCCESS_CODE);
                finallyRspObj.put(DivideConstant.MESSAGE, DivideConstant.SUCCESS_MESSAGE);
                // With no parsed object, data is left out and the output holds only code and
                // message.
                if (rspJsonObj != null) {
                    finallyRspObj.put(DivideConstant.DATA, rspJsonObj);
                }
            }
        } catch (Exception e) {
            // Only the cause's message is kept; the original exception is not attached.
            throw new ShenyuException(String.format("Build Unified Format error. %s", e.getLocalizedMessage()));
        }
        return ParamStructureConvertUtil.toJSONString(finallyRspObj);
    }

    /**
     * Tests key presence only, so keys that hold null values still match.
     */
    private static boolean isInstantOfRspBo(final JSONObject rspJsonObj) {
        return rspJsonObj != null
                && rspJsonObj.containsKey(DivideConstant.CODE) && rspJsonObj.containsKey(DivideConstant.MESSAGE);
    }

    private static boolean isInstantOfBasePageRspBo(final JSONObject rspJsonObj) {
        return rspJsonObj != null
                && rspJsonObj.containsKey(DivideConstant.PAGE_NO)
                && rspJsonObj.containsKey(DivideConstant.RECORDS_TOTAL)
                && rspJsonObj.containsKey(DivideConstant.TOTAL);
    }
}
