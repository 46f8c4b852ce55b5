package org.apache.shenyu.plugin.api.result;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The gateway's answer body: code, message and data.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CustomizeShenyuEntity {

    /**
     * A string: DefaultShenyuResult stores the int code as its decimal text.
     */
    private String code;

    private String message;

    private Object data;
}
