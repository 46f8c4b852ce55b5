/*
 * Holds the description of one exposed method as a mutable, serializable value with fourteen
 * fields, all of them reference types, so any field may be null. Instances come from three paths:
 * the positional constructor, the no-argument constructor followed by setters, or the nested
 * Builder, whose fluent calls fill its own copies of the fields until build() transfers them into
 * a new item. Nothing is validated or defaulted on any path, and no call order is required beyond
 * calling build() last.
 */
package org.apache.shenyu.client.matedata.model;

import java.io.Serializable;
import java.util.Map;

/**
 * Because it implements Serializable, each field value must itself be serializable when an item is
 * written; the maps put into userInfoMap are the only values here that are not always so.
 */
public class MetadataItem implements Serializable {

    /**
     * Fixed so that the serialized form stays compatible across recompiles; changing it makes
     * previously serialized items fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 3321305198968894838L;

    private String rpcType;
    
    /**
     * Boxed Long rather than long, so an item that was never given an id holds null, and unboxing
     * it into a primitive throws NullPointerException.
     */
    private Long generateId;

    private String group;

    private String version;

    private String service;

    private String method;

    private String route;

    private String responseParams;

    private String extendField;

    private String parameterTypes;
    
    private String outParaJson;

    private String registerIpPort;

    /**
     * Two-level map from an outer string key to an inner string-to-string map; every path that
     * sets it stores the caller's reference as is, so later changes to that map show through this
     * item.
     */
    private Map<String, Map<String, String>> userInfoMap;

    private String functionDesc;

    /**
     * Parameter order differs from field order: rpcType comes tenth, and registerIpPort precedes
     * outParaJson, so swapping two adjacent String arguments compiles silently and puts values
     * into the wrong fields.
     */
    public MetadataItem(Long generateId,
                        String group,
                        String version,
                        String service,
                        String method,
                        String route,
                        String responseParams,
                        String extendField,
                        String parameterTypes,
                        String rpcType,
                        String registerIpPort,
                        String outParaJson,
                        Map<String, Map<String, String>> userInfoMap,
                        String functionDesc) {
        this.rpcType = rpcType;
        this.generateId = generateId;
        this.group = group;
        this.version = version;
        this.service = service;
        this.method = method;
        this.route = route;
        this.responseParams = responseParams;
        this.extendField = extendField;
        this.parameterTypes = parameterTypes;
        this.outParaJson = outParaJson;
        this.registerIpPort = registerIpPort;
        this.userInfoMap = userInfoMap;
        this.functionDesc = functionDesc;
    }

    /**
     * Leaves all fields null; needed for serialization frameworks and setter-based filling.
     */
    public MetadataItem() {
    }
    
    /**
     * Copies every Builder field one by one, so a field added to both classes must also be added
     * here or build() will leave it null.
     */
    private MetadataItem(Builder builder) {
        this.rpcType = builder.rpcType;
        this.generateId = builder.generateId;
        this.group = builder.group;
        this.version = builder.version;
        this.service = builder.service;
        this.method = builder.method;
        this.route = builder.route;
        this.responseParams = builder.responseParams;
        this.extendField = builder.extendField;
        this.parameterTypes = builder.parameterTypes;
        this.registerIpPort = builder.registerIpPort;
        this.outParaJson = builder.outParaJson;
        this.userInfoMap = builder.userInfoMap;
        this.functionDesc = builder.functionDesc;
    }
    
    /**
     * Builder builder.
     *
     * @return the builder
     */
    public static Builder builder() {
        // Returns a fresh Builder on each call, so separate chains never share state.
        return new Builder();
    }

    /**
     * Builder.
     */
    public static final class Builder {
        private String rpcType;
        private Long generateId;
        private String group;
        private String version;
        private String service;
        private String method;
        private String route;
        private String responseParams;
        private String extendField;
        private String parameterTypes;
        private String outParaJson;
        private String registerIpPort;
        private Map<String, Map<String, String>> userInfoMap;
        private String functionDesc;
    
        /**
         * Private, so builder() is the only way to obtain an instance from outside this class.
         */
        private Builder() {
        }

        /**
         * Plain accessor pair alongside the fluent rpcType method; setRpcType returns void and
         * therefore cannot be chained.
         */
        public String getRpcType() {
            return rpcType;
        }

        public void setRpcType(String rpcType) {
            this.rpcType = rpcType;
        }

        /**
         * Fluent form: sets the value and returns this same Builder, as do all the other field
         * methods below.
         */
        public Builder rpcType(String rpcType) {
            this.rpcType = rpcType;
            return this;
        }
    
        /**
         * Id builder.
         *
         * @param generateId the id
         * @return the builder
         */
        public Builder generateId(Long generateId) {
            this.generateId = generateId;
            return this;
        }
        
        /**
         * Group builder.
         *
         * @param group the group
         * @return the builder
         */
        public Builder group(String group) {
            this.group = group;
            return this;
        }

        /**
         * Version builder.
         *
         * @param version the version
         * @return the builder
         */
        public Builder version(String version) {
            this.version = version;
            return this;
        }

        /**
         * Service builder.
         *
         * @param service the service
         * @return the builder
         */
        public Builder service(String service) {
            this.service = service;
            return this;
        }

        /**
         * Method builder.
         *
         * @param method the method
         * @return the builder
         */
        public Builder method(String method) {
            this.method = method;
            return this;
        }

        /**
         * Route builder.
         *
         * @param route the route
         * @return the builder
         */
        public Builder route(String route) {
            this.route = route;
            return this;
        }
        
        /**
         * Response Params builder.
         *
         * @param responseParams the responseParams
         * @return the builder
         */
        public Builder responseParams(String responseParams) {
            this.responseParams = responseParams;
            return this;
        }
        
        /**
         * Extend field builder.
         *
         * @param extendField the extend field
         * @return the builder
         */
        public Builder extendField(String extendField) {
            this.extendField = extendField;
            return this;
        }
        
        /**
         * Parameter types builder.
         *
         * @param parameterTypes the parameter types
         * @return the builder
         */
        public Builder parameterTypes(String parameterTypes) {
            this.parameterTypes = parameterTypes;
            return this;
        }

        /**
         * Same pattern as the other fluent setters; a later call simply overwrites the earlier
         * value.
         */
        public Builder outParaJson(String outParaJson) {
            this.outParaJson = outParaJson;
            return this;
        }
        
        /**
         * Register Ip Port.
         *
         * @param registerIpPort the registerIpPort
         * @return the builder
         */
        public Builder registerIpPort(String registerIpPort) {
            this.registerIpPort = registerIpPort;
            return this;
        }

        /**
         * User Info map.
         *
         * @param userInfoMap the userInfoMap
         * @return the builder
         */
        public Builder userInfoMap(Map<String, Map<String, String>> userInfoMap) {
            // Stores the reference only, so every item built afterwards from this Builder points
            // at the same map object.
            this.userInfoMap = userInfoMap;
            return this;
        }

        /**
         * Function desc builder.
         *
         * @param functionDesc the functionDesc
         * @return the builder
         */
        public Builder functionDesc(String functionDesc) {
            this.functionDesc = functionDesc;
            return this;
        }
        
        /**
         * Build metadata item.
         *
         * @return the metadata item
         */
        public MetadataItem build() {
            // Can be called repeatedly; each call yields a new item with the current values, e.g.
            // building, then calling version("2"), then building again gives two items differing
            // only in version.
            return new MetadataItem(this);
        }
    }

    /**
     * Plain accessor; the setters below assign without checks, so an item can be changed after it
     * was built.
     */
    public String getRpcType() {
        return rpcType;
    }

    public void setRpcType(String rpcType) {
        this.rpcType = rpcType;
    }

    public String getGroup() {
        return group;
    }

    /**
     * Returns the boxed value, which is null when no id was set.
     */
    public Long getGenerateId() {
        return generateId;
    }

    public void setGenerateId(Long generateId) {
        this.generateId = generateId;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public String getResponseParams() {
        return responseParams;
    }

    public void setResponseParams(String responseParams) {
        this.responseParams = responseParams;
    }

    public String getExtendField() {
        return extendField;
    }

    public void setExtendField(String extendField) {
        this.extendField = extendField;
    }

    public String getParameterTypes() {
        return parameterTypes;
    }

    public void setParameterTypes(String parameterTypes) {
        this.parameterTypes = parameterTypes;
    }

    public String getOutParaJson() {
        return outParaJson;
    }

    public void setOutParaJson(String outParaJson) {
        this.outParaJson = outParaJson;
    }

    public String getRegisterIpPort() {
        return registerIpPort;
    }

    public void setRegisterIpPort(String registerIpPort) {
        this.registerIpPort = registerIpPort;
    }

    /**
     * Returns the stored map itself, not a copy, so callers that modify it change this item.
     */
    public Map<String, Map<String, String>> getUserInfoMap() {
        return userInfoMap;
    }

    public void setUserInfoMap(Map<String, Map<String, String>> userInfoMap) {
        this.userInfoMap = userInfoMap;
    }

    public String getFunctionDesc() {
        return functionDesc;
    }

    public void setFunctionDesc(String functionDesc) {
        this.functionDesc = functionDesc;
    }

    @Override
    public String toString() {
        // Quotes every String field, so a null field prints as 'null' in quotes while generateId
        // prints unquoted; userInfoMap is not included in the output.
        return "MetadataItem{" +
                "rpcType='" + rpcType + '\'' +
                ", generateId=" + generateId +
                ", group='" + group + '\'' +
                ", version='" + version + '\'' +
                ", service='" + service + '\'' +
                ", method='" + method + '\'' +
                ", route='" + route + '\'' +
                ", responseParams='" + responseParams + '\'' +
                ", extendField='" + extendField + '\'' +
                ", parameterTypes='" + parameterTypes + '\'' +
                ", outParaJson='" + outParaJson + '\'' +
                ", registerIpPort='" + registerIpPort + '\'' +
                ", functionDesc='" + functionDesc + '\'' +
                '}';
    }
}
