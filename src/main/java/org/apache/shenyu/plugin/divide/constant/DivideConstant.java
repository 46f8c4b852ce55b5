package org.apache.shenyu.plugin.divide.constant;

/**
 * DivideConstant
 *
 */
public class DivideConstant {

    /**
     * POST.
     */
    public static final String POST = "POST";

    /**
     * EXT_FIELD.
     */
    public static final String EXT_FIELD = "extFields";

    /**
     * RECORDS_TOTAL.
     */
    public static final String RECORDS_TOTAL = "recordsTotal";

    /**
     * TOTAL.
     */
    public static final String TOTAL = "total";

    /**
     * PAGE_NO.
     */
    public static final String PAGE_NO = "pageNo";

    /**
     * CODE.
     */
    public static final String CODE = "code";

    /**
     * MESSAGE.
     */
    public static final String MESSAGE = "message";

    /**
     * DATA.
     */
    public static final String DATA = "data";

    /**
     * SUCCESS_CODE.
     */
    public static final String SUCCESS_CODE = "0";

    /**
     * FAIL_CODE.
     */
    public static final String FAIL_CODE = "1";

    /**
     * SUCCESS_MESSAGE.
     */
    public static final String SUCCESS_MESSAGE = "SUCCESS";

    /**
     * FAIL_MESSAGE.
     */
    public static final String FAIL_MESSAGE = "FAIL";
}
