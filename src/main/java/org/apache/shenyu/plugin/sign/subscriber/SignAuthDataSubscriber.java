/*
 * Mirrors synced app auth data into SignAuthDataCache's singleton: a subscribe stores the data
 * under its app key, replacing any earlier entry, and an unsubscribe drops that key.
 */
package org.apache.shenyu.plugin.sign.subscriber;

import org.apache.shenyu.common.dto.AppAuthData;
import org.apache.shenyu.plugin.sign.cache.SignAuthDataCache;
import org.apache.shenyu.sync.data.api.AuthDataSubscriber;

/**
 * Fills the sign plugin's app auth cache.
 */
public class SignAuthDataSubscriber implements AuthDataSubscriber {

    @Override
    public void onSubscribe(final AppAuthData appAuthData) {
        SignAuthDataCache.getInstance().cacheAuthData(appAuthData);
    }

    @Override
    public void unSubscribe(final AppAuthData appAuthData) {
        SignAuthDataCache.getInstance().removeAuthData(appAuthData);
    }
}
