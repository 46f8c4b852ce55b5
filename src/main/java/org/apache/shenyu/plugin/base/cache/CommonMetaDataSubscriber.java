/*
 * Forwards metadata sync events to the shared MetaDataCache, storing or dropping by path; each
 * change also clears the cached path look-ups there.
 */
package org.apache.shenyu.plugin.base.cache;

import org.apache.shenyu.common.dto.MetaData;
import org.apache.shenyu.sync.data.api.MetaDataSubscriber;

/**
 * The gateway's metadata subscriber: fills the metadata cache.
 */
public class CommonMetaDataSubscriber implements MetaDataSubscriber {

    @Override
    public void onSubscribe(final MetaData metaData) {
        MetaDataCache.getInstance().cache(metaData);
    }

    @Override
    public void unSubscribe(final MetaData metaData) {
        MetaDataCache.getInstance().remove(metaData);
    }
}
