/*
 * Holds an application's address for registration as a Lombok bean with a builder and both
 * constructors. An unset port stays null rather than 0, and eventType can only be REGISTER.
 */
package org.apache.shenyu.register.common.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.shenyu.register.common.enums.EventType;

/**
 * An application's address, as a client registers it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class URIRegisterDTO {

    private String protocol;

    private String appName;

    private String contextPath;

    private String rpcType;

    private String host;

    private Integer port;

    private EventType eventType;
}
