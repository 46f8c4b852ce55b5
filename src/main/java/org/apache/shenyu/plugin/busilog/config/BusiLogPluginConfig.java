package org.apache.shenyu.plugin.busilog.config;

import lombok.Data;

/**
 * The busi-log plugin's config (plugin data): where the call, business and button logs go,
 * over HTTP (logServiceType HTTP) or HSF (any other type).
 */
@Data
public class BusiLogPluginConfig {

    /**
     * "HTTP" in any case selects HTTP; any other value, null included, selects HSF.
     */
    private String logServiceType;

    private int asyncThreadPoolSize;

    private String httpCallLogUrl;

    private String httpBusiLogUrl;

    private String httpButtonLogUrl;

    private String hsfCallLogServiceInterface;

    /**
     * Versions and method names have defaults; groups and param types do not, and a blank group
     * falls back to the system property shenyu.hsf.default-group.
     */
    private String hsfCallLogServiceVersion = "1.0.0";

    private String hsfCallLogServiceGroup;

    private String hsfCallLogMethodName = "addCallLog";

    private String hsfCallLogParamType;

    private String hsfBusiLogServiceInterface;

    private String hsfBusiLogServiceVersion = "1.0.0";

    private String hsfBusiLogServiceGroup;

    private String hsfBusiLogMethodName = "addBusiLog";

    private String hsfBusiLogParamType;

    private String hsfButtonLogServiceInterface;

    private String hsfButtonLogServiceVersion = "1.0.0";

    private String hsfButtonLogServiceGroup;

    private String hsfButtonLogMethodName = "addButtonLog";

    private String hsfButtonLogParamType;
}
