package org.apache.shenyu.plugin.sign.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.shenyu.common.dto.AppAuthData;

/**
 * The synced app auth data, by app key.
 */
public final class SignAuthDataCache {

    /**
     * Eager singleton, so the subscriber that writes and the readers all share one map.
     */
    private static final SignAuthDataCache INSTANCE = new SignAuthDataCache();

    /**
     * ConcurrentHashMap lets sync threads write while request threads read; it rejects null keys.
     */
    private final Map<String, AppAuthData> authMap = new ConcurrentHashMap<>();

    private SignAuthDataCache() {
    }

    /**
     * The instance.
     *
     * @return the instance
     */
    public static SignAuthDataCache getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the app auth data under its app key.
     *
     * @param appAuthData the app auth data
     */
    public void cacheAuthData(final AppAuthData appAuthData) {
        // A later entry with the same app key replaces the earlier one; an entry with a null app
        // key throws.
        authMap.put(appAuthData.getAppKey(), appAuthData);
    }

    /**
     * Drops the app auth data of its app key.
     *
     * @param appAuthData the app auth data
     */
    public void removeAuthData(final AppAuthData appAuthData) {
        // Removal goes by the app key of the given data alone, whatever its other fields hold.
        authMap.remove(appAuthData.getAppKey());
    }

    /**
     * The app auth data of an app key.
     *
     * @param appKey the app key
     * @return the app auth data, or null
     */
    public AppAuthData obtainAuthData(final String appKey) {
        return authMap.get(appKey);
    }
}
