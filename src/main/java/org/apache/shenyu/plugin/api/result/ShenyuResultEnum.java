/*
 * Lists the result codes and messages the gateway answers with, each constant pairing a status
 * number with a fixed message that getCode and getMsg read back.
 */
package org.apache.shenyu.plugin.api.result;

/**
 * The gateway's answer codes.
 */
public enum ShenyuResultEnum {

    ILLEGAL_REQUEST(400, "illegal request"),

    SIGN_IS_NOT_PASS(401, "sign is not pass"),

    PN_IS_NOT_PASS(403, "pn is not pass"),

    /**
     * 429 is the HTTP status for too many requests, reused here for a repeated request.
     */
    REQUEST_REPEAT(429, "request repeat, please try again later"),

    API_SWITCH_CLOSED(503, "the api is closed"),

    HANDLING(102, "handling");

    private final int code;

    private final String msg;

    ShenyuResultEnum(final int code, final String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * The code.
     *
     * @return the code
     */
    public int getCode() {
        return code;
    }

    /**
     * The message.
     *
     * @return the message
     */
    public String getMsg() {
        return msg;
    }
}
