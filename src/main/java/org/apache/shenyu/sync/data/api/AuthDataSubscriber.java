package org.apache.shenyu.sync.data.api;

import org.apache.shenyu.common.dto.AppAuthData;

/**
 * Takes the synced app auth data.
 */
public interface AuthDataSubscriber {

    /**
     * App auth data was created or changed.
     *
     * @param appAuthData the app auth data
     */
    void onSubscribe(AppAuthData appAuthData);

    /**
     * App auth data was deleted.
     *
     * @param appAuthData the app auth data
     */
    void unSubscribe(AppAuthData appAuthData);
}
