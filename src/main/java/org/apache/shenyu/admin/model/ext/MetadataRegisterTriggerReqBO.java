/*
 * Holds a metadata-registration trigger request as a mutable serializable bean: two strings and
 * two boxed Boolean flags, each read and written through plain accessors.
 */
package org.apache.shenyu.admin.model.ext;

import java.io.Serializable;

/**
 * MetadataRegisterTriggerReq.
 */
public class MetadataRegisterTriggerReqBO implements Serializable {
    
    private static final long serialVersionUID = 7708585632753255208L;
    
    private String bindingId;
    
    private String router;
    
    /**
     * Boxed, so it stays null until set, and unboxing it without a check would throw a
     * NullPointerException.
     */
    private Boolean full;
    
    private Boolean notProcessed;

    public String getBindingId() {
        return bindingId;
    }

    public void setBindingId(String bindingId) {
        this.bindingId = bindingId;
    }

    public String getRouter() {
        return router;
    }

    public void setRouter(String router) {
        this.router = router;
    }

    public Boolean getFull() {
        return full;
    }

    public void setFull(Boolean full) {
        this.full = full;
    }

    public Boolean getNotProcessed() {
        return notProcessed;
    }

    public void setNotProcessed(Boolean notProcessed) {
        this.notProcessed = notProcessed;
    }
    
    @Override
    public String toString() {
        // Strings are single-quoted and flags are not, so a null router prints as 'null' and a
        // null flag as null.
        return "MetadataRegisterTriggerReqBO{"
                + "bindingId='" + bindingId + '\''
                + ", router='" + router + '\''
                + ", full=" + full
                + ", notProcessed=" + notProcessed
                + '}';
    }
}
