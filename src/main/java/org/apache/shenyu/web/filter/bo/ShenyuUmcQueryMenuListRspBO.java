package org.apache.shenyu.web.filter.bo;

import java.util.List;

import lombok.Data;

/**
 * The answer of the page-number (menu list) query.
 */
@Data
public class ShenyuUmcQueryMenuListRspBO {

    private String respCode;

    private String respDesc;

    private MenuData data;

    /**
     * The user's menus.
     */
    @Data
    public static class MenuData {

        /**
         * The codes the filter checks the pn header against; null or empty means rejection.
         */
        private List<String> menuCodeList;
    }
}
