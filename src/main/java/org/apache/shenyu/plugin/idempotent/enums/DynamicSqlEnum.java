/*
 * Holds the SQL templates for the idempotent_retry table, written with ${name} placeholders.
 * getPreparedSql and getSqlArgs scan the same template with the same pattern, so the nth ? in the
 * prepared SQL lines up with the nth argument, and IdempotentDbClient passes the two together to
 * JdbcTemplate. getDynamicSql instead inlines escaped values into the text.
 */
package org.apache.shenyu.plugin.idempotent.enums;

import cn.hutool.core.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.shenyu.plugin.idempotent.constants.IdempotentConstants;

public enum DynamicSqlEnum {

    /**
     * Has no placeholders, so getPreparedSql returns it unchanged and getSqlArgs returns an empty
     * array.
     */
    CHECK("SHOW TABLES LIKE 'idempotent_retry';"),

    CREATE("CREATE TABLE `idempotent_retry` (\n" +
            "  `id` bigint NOT NULL AUTO_INCREMENT COMMENT '主键',\n" +
            "  `idempotent_key` varchar(64) CHARACTER SET utf8 COLLATE utf8_bin NOT NULL COMMENT ' 幂等主键',\n" +
            "  `request_path` varchar(128) COLLATE utf8_bin NOT NULL COMMENT '请求路径',\n" +
            "  `request_ip` varchar(16) COLLATE utf8_bin NOT NULL COMMENT '调用IP',\n" +
            "  `request_body` text COLLATE utf8_bin COMMENT '请求参数',\n" +
            "  `response_body` text COLLATE utf8_bin NOT NULL COMMENT '响应参数',\n" +
            "  `fail_reason` varchar(256) COLLATE utf8_bin NOT NULL COMMENT '失败原因',\n" +
            "  `status` int NOT NULL COMMENT '调用状态：0：成功，1：失败',\n" +
            "  `request_times` int DEFAULT NULL COMMENT '请求次数',\n" +
            "  `request_time` datetime NOT NULL COMMENT '首次请求时间',\n" +
            "  `update_time` datetime DEFAULT NULL COMMENT '更新时间',\n" +
            "  PRIMARY KEY (`id`),\n" +
            "  KEY `idx_idempontent_key` (`idempotent_key`) USING BTREE\n" +
            ") DEFAULT CHARSET=utf8mb4 COLLATE=utf8_bin;"),

    INSERT("INSERT INTO `idempotent_retry` (`idempotent_key`, `request_path`, `request_ip`, `request_body`, " +
            "`response_body`, `fail_reason`," +
            "`status`, `request_times`, `request_time`) VALUES ('${idempotentKey}', '${requestPath}', '${requestIp}', " +
            "'${requestBody}', '${responseBody}', '${failReason}', " +
            "${status}, ${requestTimes}, '${requestTime}');"),

    /**
     * Quoted placeholders such as '${status}' still become a bare ?, because getPreparedSql drops
     * the quotes.
     */
    UPDATE("UPDATE `idempotent_retry` SET `response_body` = '${responseBody}', `status` = '${status}', `request_times` = '${requestTimes}', " +
            "`update_time` = '${updateTime}' " +
            "WHERE `idempotent_key` = '${idempotentKey}'"),

    UPDATE_FOR_RETRY("UPDATE `idempotent_retry` SET `response_body` = '${responseBody}', `status` = '${status}', " +
            "`update_time` = '${updateTime}' " +
            "WHERE `idempotent_key` = '${idempotentKey}'"),

    QUERY_BY_IDEMPOTENT_KEY("SELECT `response_body` as responseBody FROM `idempotent_retry` WHERE `idempotent_key` = '${idempotentKey}'"),

    QUERY_BY_IDEMPOTENT_KEY_EXIST("SELECT `request_times` FROM `idempotent_retry` WHERE `idempotent_key` = '${idempotentKey}'");

    private String dynamicSql;

    DynamicSqlEnum(String dynamicSql) {
        this.dynamicSql = dynamicSql;
    }

    /**
     * With a null or empty map the template is returned with its placeholders still in place.
     */
    public String getDynamicSql(Map<String, Object> paramMap) {
        if (ObjectUtil.isNotEmpty(paramMap)) {
            return DynamicSqlEnum.doReplace(IdempotentConstants.PLACE_PATTERN, dynamicSql, paramMap);
        }
        return dynamicSql;
    }

    /**
     * Example: "WHERE `idempotent_key` = '${idempotentKey}'" becomes "WHERE `idempotent_key` = ?",
     * while the unquoted ${status} in INSERT becomes a ? with nothing around it.
     */
    public String getPreparedSql() {
        StringBuilder sql = new StringBuilder();
        Matcher matcher = IdempotentConstants.PLACE_PATTERN.matcher(dynamicSql);
        int last = 0;
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            // Widen the match by one character on each side so the surrounding quotes are replaced
            // too, leaving a bare parameter marker.
            if (isQuoted(start, end)) {
                start--;
                end++;
            }
            sql.append(dynamicSql, last, start).append('?');
            last = end;
        }
        // Appends the text after the last placeholder; with no placeholders this is the whole
        // template.
        sql.append(dynamicSql.substring(last));
        return sql.toString().trim();
    }

    /**
     * Values are passed as strings from toString; a missing or null value becomes SQL NULL when
     * unquoted but the string "null" when it sat inside quotes, matching what the inline form
     * produces.
     */
    public Object[] getSqlArgs(Map<String, Object> paramMap) {
        List<Object> args = new ArrayList<>();
        Matcher matcher = IdempotentConstants.PLACE_PATTERN.matcher(dynamicSql);
        while (matcher.find()) {
            Object value = paramMap == null ? null : paramMap.get(matcher.group(2));
            if (value == null) {
                args.add(isQuoted(matcher.start(), matcher.end()) ? "null" : null);
            } else {
                args.add(value.toString());
            }
        }
        return args.toArray();
    }

    private boolean isQuoted(int start, int end) {
        // The bounds checks keep charAt inside the string when a placeholder sits at its very
        // start or end.
        return start > 0 && end < dynamicSql.length()
                && dynamicSql.charAt(start - 1) == '\'' && dynamicSql.charAt(end) == '\'';
    }

    private static String doReplace(Pattern pattern, String template, Map<String, Object> paramMap) {
        StringBuffer stringBuffer = new StringBuffer();
        // 通过正则匹配 template 中的 ${xxx} 参数值
        Matcher matcher = pattern.matcher(template);
        while (matcher.find()) {
            String group = matcher.group(2);
            if (paramMap.get(group) == null) {
                // A null value is written as the word null, so '${x}' turns into 'null' and ${x}
                // into SQL NULL.
                matcher.appendReplacement(stringBuffer, "null");
                continue;
            }
            // 转义反斜杠和单引号，使参数值不能脱离 SQL 字符串字面量
            String value = paramMap.get(group).toString().replace("\\", "\\\\").replace("'", "''");
            // quoteReplacement stops $ and \ in the value from being read by appendReplacement as
            // group references.
            matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(stringBuffer);
        return stringBuffer.toString().trim();
    }

}
