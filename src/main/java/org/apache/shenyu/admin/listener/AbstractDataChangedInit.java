package org.apache.shenyu.admin.listener;

/**
 * A listener whose target may need the admin side's full data once.
 */
public abstract class AbstractDataChangedInit {

    /**
     * Whether the target holds no data yet; marks it as holding it.
     *
     * @return true when the full data should be pushed
     */
    protected abstract boolean notExist();
}
