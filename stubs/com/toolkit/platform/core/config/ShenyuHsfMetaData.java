/*
 * Stand-in for the HSF toolkit's ShenyuHsfMetaData (company code beside Alibaba HSF, not in this tree):
 * a bean describing one HSF service to register. Only the members that HsfServiceBeanListener reads are here.
 */
package com.toolkit.platform.core.config;

import lombok.Getter;
import lombok.Setter;

/**
 * One HSF service's registration data.
 */
@Getter
@Setter
public class ShenyuHsfMetaData {

    private String appName;

    private String serviceInterface;

    private String version;

    private String group;

    private Integer timeout;
}
