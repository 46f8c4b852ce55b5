package org.apache.shenyu.register.common.config;

import java.util.Properties;

import lombok.Data;

/**
 * A client's registration settings (appName, contextPath, host, port, ...).
 */
@Data
public class PropertiesConfig {

    /**
     * Starts as an empty Properties object, so a new config can be read without a null check.
     */
    private Properties props = new Properties();
}
