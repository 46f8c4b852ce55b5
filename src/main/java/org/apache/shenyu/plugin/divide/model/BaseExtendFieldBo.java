package org.apache.shenyu.plugin.divide.model;

import lombok.Data;

/**
 * An extend field taken from a request's parameters.
 */
@Data
public class BaseExtendFieldBo {

    /**
     * Set by flatAndFilter to the flattened path, e.g. "a.b".
     */
    private String fieldCode;

    private String fieldValue;

    private String fieldName;
}
