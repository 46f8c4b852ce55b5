package org.apache.shenyu.common.dto.convert.plugin;

import lombok.Data;

/**
 * The dubbo plugin's config: the registry address and the protocol.
 */
@Data
public class DubboRegisterConfig {

    /**
     * Through Lombok's equals, configs compare by register and protocol.
     */
    private String register;

    private String protocol;
}
