package org.apache.shenyu.common.dto;

import lombok.Data;

/**
 * App auth data: an app key and its secret.
 */
@Data
public class AppAuthData {

    private String appKey;

    private String appSecret;

    /**
     * A Boolean, so it is null when the synced data omits it, which differs from false.
     */
    private Boolean enabled;

    private Boolean open;
}
