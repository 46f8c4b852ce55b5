/*
 * Rule-level handle that XsgAuthPluginDataHandler deserializes from a rule's handle JSON and
 * caches for each rule. Its one map pairs the name of each request-body field to fill with the
 * user-info field whose value goes there, for example {"operator": "loginName"}.
 */
package org.apache.shenyu.plugin.xsgauth.handle;

import java.util.Map;
import java.util.Objects;

/**
 * XsgAuth 规则级别处理对象
 */
public class XsgAuthRuleHandle {

    /**
     * 注入用户信息到请求体的字段映射
     * key: 注入到请求体的字段名
     * value: 用户信息中的字段名
     */
    private Map<String, String> injectUserInfoToBody;

    public Map<String, String> getInjectUserInfoToBody() {
        return injectUserInfoToBody;
    }

    public void setInjectUserInfoToBody(final Map<String, String> injectUserInfoToBody) {
        this.injectUserInfoToBody = injectUserInfoToBody;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        XsgAuthRuleHandle that = (XsgAuthRuleHandle) o;
        // Equality and hash depend only on the map, so two rules with the same mapping compare
        // equal, and a null map equals only another null map.
        return Objects.equals(injectUserInfoToBody, that.injectUserInfoToBody);
    }

    @Override
    public int hashCode() {
        return Objects.hash(injectUserInfoToBody);
    }

    @Override
    public String toString() {
        return "XsgAuthRuleHandle{injectUserInfoToBody=" + injectUserInfoToBody + '}';
    }
}
