/*
 * Holds the rule-level portal-auth setting, which is parsed from a rule's handle JSON and cached
 * per rule by the data handler. Equality and hashing depend only on injectUserInfoToBody.
 */
package org.apache.shenyu.plugin.portalauth.handle;

import java.util.Objects;

import org.apache.shenyu.common.dto.convert.rule.RuleHandle;

/**
 * PortalAuth rule handle configuration.
 */
public class PortalAuthRuleHandle implements RuleHandle {

    /**
     * Stored as a string rather than a boolean. It is null when the handle JSON omits the key.
     */
    private String injectUserInfoToBody;

    public String getInjectUserInfoToBody() {
        return injectUserInfoToBody;
    }

    public void setInjectUserInfoToBody(final String injectUserInfoToBody) {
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
        PortalAuthRuleHandle that = (PortalAuthRuleHandle) o;
        return Objects.equals(injectUserInfoToBody, that.injectUserInfoToBody);
    }

    @Override
    public int hashCode() {
        return Objects.hash(injectUserInfoToBody);
    }

    @Override
    public String toString() {
        return "PortalAuthRuleHandle{"
                + "injectUserInfoToBody=" + injectUserInfoToBody
                + '}';
    }
}
