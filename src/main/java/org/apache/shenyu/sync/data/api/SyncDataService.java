package org.apache.shenyu.sync.data.api;

/**
 * Brings the admin side's data to the gateway's subscribers.
 */
public interface SyncDataService {
}
