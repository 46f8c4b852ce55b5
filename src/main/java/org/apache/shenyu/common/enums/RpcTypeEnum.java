package org.apache.shenyu.common.enums;

/**
 * The rpc types a request may be routed by.
 */
public enum RpcTypeEnum {

    HTTP("http"),

    HSF("hsf");

    /**
     * Lower case, unlike the constant's name(): HSF gives "hsf".
     */
    private final String name;

    RpcTypeEnum(final String name) {
        this.name = name;
    }

    /**
     * The rpc type's name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }
}
