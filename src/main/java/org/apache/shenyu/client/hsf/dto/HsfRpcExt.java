/*
 * Holds a set of HSF RPC settings as a mutable, serializable bean: version, group, timeout, load
 * balancing, retries, protocol, service interface, an operation type and a sensitivity flag.
 * Values arrive through the full constructor, the individual setters, or the fluent Builder from
 * builder(). Each of these paths only stores what it is given, with no validation or defaults, so
 * any field left unset stays null.
 */
package org.apache.shenyu.client.hsf.dto;

import java.io.Serializable;

public class HsfRpcExt implements Serializable {

    /**
     * Fixed at 1L so that serialized forms stay readable across recompiles. Changing it makes Java
     * serialization reject previously written instances with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 版本
     */
    private String version;

    /**
     * 分组
     */
    private String group;

    /**
     * 超时时间
     */
    private Integer timeout;

    /**
     * 负载均衡
     */
    private String loadbalance;

    /**
     * 失败重试次数
     */
    private Integer retries;

    /**
     * 发布协议
     */
    private String protocol;

    /**
     * 服务接口
     */
    private String serviceInterface;

    /**
     * 接口类型
     */
    private String operatType;

    /**
     * 是否敏感
     */
    private String isSensitive;


    public HsfRpcExt() {
    }

    ;

    /**
     * Arguments are stored positionally. Several consecutive String parameters mean that swapping,
     * say, protocol and serviceInterface still compiles, so the Builder is the less error-prone
     * path.
     */
    public HsfRpcExt(final String version, final String group, final Integer timeout, final String loadbalance, final Integer retries, final String protocol, final String serviceInterface, final String operatType, final String isSensitive) {
        this.version = version;
        this.group = group;
        this.timeout = timeout;
        this.loadbalance = loadbalance;
        this.retries = retries;
        this.protocol = protocol;
        this.serviceInterface = serviceInterface;
        this.operatType = operatType;
        this.isSensitive = isSensitive;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(final String group) {
        this.group = group;
    }

    /**
     * Returns the boxed value, so null signals that no timeout was set, which is distinct from 0.
     * Unboxing a null result into an int throws NullPointerException.
     */
    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(final Integer timeout) {
        this.timeout = timeout;
    }

    public String getLoadbalance() {
        return loadbalance;
    }

    public void setLoadbalance(final String loadbalance) {
        this.loadbalance = loadbalance;
    }

    public Integer getRetries() {
        return retries;
    }

    public void setRetries(final Integer retries) {
        this.retries = retries;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(final String protocol) {
        this.protocol = protocol;
    }

    public String getServiceInterface() {
        return serviceInterface;
    }

    public void setServiceInterface(final String serviceInterface) {
        this.serviceInterface = serviceInterface;
    }

    public String getOperatType() {
        return operatType;
    }

    public void setOperatType(final String operatType) {
        this.operatType = operatType;
    }

    public String getIsSensitive() {
        return isSensitive;
    }

    public void setIsSensitive(final String isSensitive) {
        this.isSensitive = isSensitive;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and the Integer fields are not. For example,
        // version "1.0" with no timeout prints as version='1.0', timeout=null, and a null String
        // field prints as 'null'.
        return "HsfRpcExt{" +
                "version='" + version + '\'' +
                ", group='" + group + '\'' +
                ", timeout=" + timeout +
                ", loadbalance='" + loadbalance + '\'' +
                ", retries=" + retries +
                ", protocol='" + protocol + '\'' +
                ", serviceInterface='" + serviceInterface + '\'' +
                ", operatType='" + operatType + '\'' +
                ", isSensitive='" + isSensitive + '\'' +
                '}';
    }

    /**
     * Each call returns a fresh Builder, so values set on one builder never leak into another.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Keeps its own copy of every field, so no HsfRpcExt exists until build() is called.
     */
    public static final class Builder {
        private String version;
        private String group;
        private Integer timeout;
        private String loadbalance;
        private Integer retries;
        private String protocol;
        private String serviceInterface;
        private String operatType;
        private String isSensitive;

        /**
         * Private, so builder() is the only way to obtain an instance.
         */
        private Builder() {
        }

        /**
         * Like every setter here, it returns the same builder to allow chaining. Calling it twice
         * keeps only the last value.
         */
        public Builder version(final String version) {
            this.version = version;
            return this;
        }

        public Builder group(final String group) {
            this.group = group;
            return this;
        }

        public Builder timeout(final Integer timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder loadbalance(final String loadbalance) {
            this.loadbalance = loadbalance;
            return this;
        }

        public Builder retries(final Integer retries) {
            this.retries = retries;
            return this;
        }

        public Builder protocol(final String protocol) {
            this.protocol = protocol;
            return this;
        }

        public Builder serviceInterface(final String serviceInterface) {
            this.serviceInterface = serviceInterface;
            return this;
        }

        public Builder operatType(final String operatType) {
            this.operatType = operatType;
            return this;
        }

        public Builder isSensitive(final String isSensitive) {
            this.isSensitive = isSensitive;
            return this;
        }

        /**
         * Creates a new HsfRpcExt on every call and copies the current values in through the
         * setters. The builder stays usable afterwards, so two build() calls yield separate
         * objects with equal values, and a later setter call affects only objects built after it.
         */
        public HsfRpcExt build() {
            HsfRpcExt hsfRpcExt = new HsfRpcExt();
            hsfRpcExt.setVersion(version);
            hsfRpcExt.setGroup(group);
            hsfRpcExt.setTimeout(timeout);
            hsfRpcExt.setLoadbalance(loadbalance);
            hsfRpcExt.setRetries(retries);
            hsfRpcExt.setProtocol(protocol);
            hsfRpcExt.setServiceInterface(serviceInterface);
            hsfRpcExt.setOperatType(operatType);
            hsfRpcExt.setIsSensitive(isSensitive);
            return hsfRpcExt;
        }
    }

}
