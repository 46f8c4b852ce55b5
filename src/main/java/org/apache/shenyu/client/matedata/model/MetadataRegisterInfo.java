package org.apache.shenyu.client.matedata.model;

import java.io.Serializable;
import java.util.List;

/**
 * Holder for the item list that doRegister walks. A null or empty list is rejected there.
 */
public class MetadataRegisterInfo implements Serializable {

    private static final long serialVersionUID = -5109522661746596694L;

    /**
     * List MetaData.
     */
    private List<MetadataItem> metadataInfos;

    /**
     * Gets the metadata infos.
     *
     * @return the metadata infos
     */
    public List<MetadataItem> getMetadataInfos() {
        // Returns the held list itself, so changes made by the caller affect this holder.
        return metadataInfos;
    }

    /**
     * Sets the metadata infos.
     *
     * @param metadataInfos the metadata Infos
     */
    public void setMetadataInfos(final List<MetadataItem> metadataInfos) {
        this.metadataInfos = metadataInfos;
    }

    @Override
    public String toString() {
        return "MetadataRegisterInfo{"
                + "metadataInfos=" + metadataInfos
                + '}';
    }
}
