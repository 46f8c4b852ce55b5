/*
 * Stand-in for Alibaba HSF's HSFSpringProviderBean (HSF is not on any registry here): a Spring bean that
 * publishes a service implementation under its interface, version and group. Only the members that
 * HsfServiceBeanListener reads are here.
 */
package com.taobao.hsf.app.spring.util;

import lombok.Getter;
import lombok.Setter;

/**
 * An HSF service provider: the implementation (target) and what it is published as.
 */
@Getter
@Setter
public class HSFSpringProviderBean {

    private Object target;

    private String serviceInterface;

    private String serviceVersion;

    private String serviceGroup;

    private Integer clientTimeout;
}
