/*
 * Holds shared constants for the idempotent plugin, including the placeholder pattern that
 * DynamicSqlEnum scans in its SQL templates.
 */
package org.apache.shenyu.plugin.idempotent.constants;

import java.util.regex.Pattern;

/**
 * In PLACE_PATTERN, group 2 is the placeholder name: '${requestPath}' yields requestPath, which is
 * used as the lookup key into parameter maps.
 */
public class IdempotentConstants {

    /**
     * 记录调用次数
     */
    public static final Integer CALL_TIMES = 1;

    /**
     * 幂等标识key
     */
    public static final String IDENTIFY_KEY = "idempotentKey";

    /**
     * 返回的响应内容
     */
    public static final String RESPONSE_BODY = "responseBody";

    /**
     * 调用成功状态码：1
     */
    public static final Integer STATUS_CODE_SUCCESS = 1;

    /**
     * 调用失败状态码：0
     */
    public static final Integer STATUS_CODE_FAIL = 0;

    /**
     * 动态sql参数值的表达式
     */
    public static final Pattern PLACE_PATTERN = Pattern.compile("(\\$\\{)([\\w]+)(})");

    /**
     * 时间的格式
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

}
