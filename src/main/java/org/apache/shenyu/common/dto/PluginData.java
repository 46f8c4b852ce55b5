package org.apache.shenyu.common.dto;

import lombok.Data;

/**
 * Plugin data, as the admin side publishes it.
 */
@Data
public class PluginData {

    private String id;

    private String name;

    private String config;

    private Boolean enabled;

    /**
     * An Integer that is null when not sent, so unboxing it can throw.
     */
    private Integer sort;
}
