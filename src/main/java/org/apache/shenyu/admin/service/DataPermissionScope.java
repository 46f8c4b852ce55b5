package org.apache.shenyu.admin.service;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Normalized result of a data permission lookup.
 */
public final class DataPermissionScope {

    /**
     * A single shared instance. Its list is empty but isNone stays false because unrestricted is
     * true.
     */
    private static final DataPermissionScope UNRESTRICTED = new DataPermissionScope(true, Collections.emptyList());

    private final boolean unrestricted;

    private final List<String> dataIds;

    private DataPermissionScope(final boolean unrestricted, final List<String> dataIds) {
        this.unrestricted = unrestricted;
        this.dataIds = dataIds;
    }

    /**
     * Creates an unrestricted scope.
     *
     * @return unrestricted scope
     */
    public static DataPermissionScope unrestricted() {
        return UNRESTRICTED;
    }

    /**
     * Creates a scope from permitted identifiers.
     *
     * @param dataIds permitted identifiers
     * @return permission scope
     */
    public static DataPermissionScope of(final List<String> dataIds) {
        if (Objects.isNull(dataIds)) {
            // A null list means restricted with no ids, which is no access, not unrestricted.
            return new DataPermissionScope(false, Collections.emptyList());
        }
        // Null entries are dropped and the copy is unmodifiable. A list holding only nulls
        // therefore becomes empty and isNone returns true.
        return new DataPermissionScope(false, dataIds.stream().filter(Objects::nonNull).collect(Collectors.toUnmodifiableList()));
    }

    /**
     * Checks whether the scope has no restrictions.
     *
     * @return true when unrestricted
     */
    public boolean isUnrestricted() {
        return unrestricted;
    }

    /**
     * Checks whether the scope grants no access.
     *
     * @return true when empty
     */
    public boolean isNone() {
        return !unrestricted && dataIds.isEmpty();
    }

    /**
     * Returns permitted identifiers.
     *
     * @return identifiers
     */
    public List<String> getDataIds() {
        // Empty for an unrestricted scope, so check isUnrestricted before treating this list as
        // the allowed set.
        return dataIds;
    }
}
