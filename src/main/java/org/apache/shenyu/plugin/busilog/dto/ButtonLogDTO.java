package org.apache.shenyu.plugin.busilog.dto;

import lombok.Data;

/**
 * A button log record: which user pressed which button.
 */
@Data
public class ButtonLogDTO {

    private String buttonCode;

    /**
     * Long wrapper like BusiLogDTO.operater, so an unset operater reads as null.
     */
    private Long operater;
}
