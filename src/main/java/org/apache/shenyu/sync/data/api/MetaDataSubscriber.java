package org.apache.shenyu.sync.data.api;

import org.apache.shenyu.common.dto.MetaData;

/**
 * Takes the synced metadata.
 */
public interface MetaDataSubscriber {

    /**
     * Metadata was created or changed.
     *
     * @param metaData the metadata
     */
    void onSubscribe(MetaData metaData);

    /**
     * Metadata was deleted.
     *
     * @param metaData the metadata
     */
    void unSubscribe(MetaData metaData);
}
