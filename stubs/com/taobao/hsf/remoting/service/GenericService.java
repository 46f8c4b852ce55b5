/*
 * Stand-in for Alibaba HSF's GenericService (HSF is not on any registry here): only the member the
 * gateway calls. Calls go over HTTP to the backend stand-in, see HSFApiConsumerBean.
 */
package com.taobao.hsf.remoting.service;

/**
 * A generic HSF service: calls a method by name.
 */
public interface GenericService {

    /**
     * Calls a method of the service.
     *
     * @param methodName     the method
     * @param parameterTypes the parameters' types
     * @param args           the arguments
     * @return the result
     */
    Object $invoke(String methodName, String[] parameterTypes, Object[] args);
}
