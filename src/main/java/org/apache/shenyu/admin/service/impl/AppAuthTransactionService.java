/*
 * Manages the lifecycle of app auth grants keyed by a caller-scoped request id. Apply and revoke
 * each insert a candidate row into the request table and tolerate a duplicate-key failure. Each
 * then re-reads the row under a lock and compares its id with the candidate's to learn whether
 * this call made the reservation. That request row is the shared state that decides every outcome:
 * CREATED rows point at an auth id, and REVOKED rows are tombstones that make apply refuse the
 * key. The result method reads the same row without locking, while replacePaths finds it through
 * the auth id before locking it by caller key; each successful change publishes a DataChangedEvent
 * built from the rows it touched, and a failure to publish is only logged.
 */
package org.apache.shenyu.admin.service.impl;

import java.sql.Timestamp;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.shenyu.admin.exception.ShenyuAdminException;
import org.apache.shenyu.admin.listener.DataChangedEvent;
import org.apache.shenyu.admin.mapper.AppAuthMapper;
import org.apache.shenyu.admin.mapper.AppAuthRequestMapper;
import org.apache.shenyu.admin.mapper.AuthParamMapper;
import org.apache.shenyu.admin.mapper.AuthPathMapper;
import org.apache.shenyu.admin.model.dto.AppAuthApplyRequestDTO;
import org.apache.shenyu.admin.model.dto.AppAuthReplacePathsRequestDTO;
import org.apache.shenyu.admin.model.dto.AppAuthResultQueryDTO;
import org.apache.shenyu.admin.model.dto.AppAuthRevokeRequestDTO;
import org.apache.shenyu.admin.model.entity.AppAuthDO;
import org.apache.shenyu.admin.model.entity.AppAuthRequestDO;
import org.apache.shenyu.admin.model.entity.AuthParamDO;
import org.apache.shenyu.admin.model.entity.AuthPathDO;
import org.apache.shenyu.admin.model.vo.AppAuthResultVO;
import org.apache.shenyu.common.dto.AppAuthData;
import org.apache.shenyu.common.dto.AuthParamData;
import org.apache.shenyu.common.dto.AuthPathData;
import org.apache.shenyu.common.enums.ConfigGroupEnum;
import org.apache.shenyu.common.enums.DataEventTypeEnum;
import org.apache.shenyu.common.utils.SignUtils;
import org.apache.shenyu.common.utils.UUIDUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Transactional service for app auth apply, result, revoke and path replacement.
 * <p>
 * Every call is keyed by an idempotency record in {@code app_auth_request}
 * (callerKey + namespaceId + requestId). Changes to app auth data are published
 * as {@link DataChangedEvent} of group {@code APP_AUTH}.
 */
@Service
public class AppAuthTransactionService {

    /**
     * SLF4j log.
     */
    private static final Logger LOG = LoggerFactory.getLogger(AppAuthTransactionService.class);

    /**
     * State stored on a request row whose auth rows exist; it is also the state replacePaths
     * requires and the state reported for a live auth.
     */
    private static final String STATE_CREATED = "CREATED";

    /**
     * Tombstone state: once a row holds it, apply throws for that key and revoke returns without
     * deleting anything.
     */
    private static final String STATE_REVOKED = "REVOKED";

    /**
     * Access to the idempotency table: reservation, keyed lookups with and without a lock, linking
     * the auth id, and marking a row revoked.
     */
    private final AppAuthRequestMapper requestMapper;

    private final AppAuthMapper appAuthMapper;

    private final AuthParamMapper authParamMapper;

    private final AuthPathMapper authPathMapper;

    /**
     * Receives every DataChangedEvent built by the three private event builders.
     */
    private final ApplicationEventPublisher eventPublisher;

    public AppAuthTransactionService(final AppAuthRequestMapper requestMapper,
                                     final AppAuthMapper appAuthMapper,
                                     final AuthParamMapper authParamMapper,
                                     final AuthPathMapper authPathMapper,
                                     final ApplicationEventPublisher eventPublisher) {
        this.requestMapper = requestMapper;
        this.appAuthMapper = appAuthMapper;
        this.authParamMapper = authParamMapper;
        this.authPathMapper = authPathMapper;
        this.eventPublisher = eventPublisher;
    }

    /**
     * Apply for app_auth and authorize paths.
     * <ol>
     *   <li>Try to reserve the idempotency record; a duplicate key means another request already reserved it;</li>
     *   <li>Lock the record with select-for-update and decide on its locked state;</li>
     *   <li>If the record belongs to an earlier request with the same hash, return its auth;</li>
     *   <li>Otherwise create auth/param/path and link the auth id to the record.</li>
     * </ol>
     * Any failure rolls back the whole transaction, including the reserved record.
     *
     * @param callerKey   callerKey
     * @param request     DTO
     * @param requestHash hash of the request parameters
     * @return apply result
     */
    @Transactional(rollbackFor = Exception.class)
    public AppAuthResultVO apply(final String callerKey, final AppAuthApplyRequestDTO request, final String requestHash) {
        // The candidate gets a fresh id so that, after the locked read, comparing ids tells
        // whether this call inserted the row or found one left by an earlier call.
        AppAuthRequestDO candidate = new AppAuthRequestDO();
        candidate.setId(UUIDUtils.getInstance().generateShortUuid());
        candidate.setCallerKey(callerKey);
        candidate.setNamespaceId(request.getNamespaceId());
        candidate.setRequestId(request.getRequestId());
        candidate.setRequestHash(requestHash);
        candidate.setState(STATE_CREATED);
        // A duplicate key is swallowed inside the helper, so execution continues either way and
        // the locked read below decides the outcome.
        reserveIfAbsent(candidate);
        AppAuthRequestDO locked = requestMapper.selectByKeyForUpdate(callerKey, request.getNamespaceId(), request.getRequestId());
        // Null means no row exists even after the reservation attempt, so the call aborts rather
        // than create an auth that no record links to.
        if (Objects.isNull(locked)) {
            throw new ShenyuAdminException("Apply failed: idempotency record not found");
        }
        // A revoke that ran first leaves a REVOKED tombstone, so for example revoke(r1) followed
        // by apply(r1) ends here and never creates credentials.
        if (STATE_REVOKED.equals(locked.getState())) {
            throw new ShenyuAdminException("The request has been revoked; no auth may be created for it");
        }
        // Different ids mean this call's insert was rejected as a duplicate and the row found
        // belongs to an earlier call.
        if (!candidate.getId().equals(locked.getId())) {
            // the record was reserved by an earlier request with the same requestId
            if (!Objects.equals(requestHash, locked.getRequestHash())) {
                throw new ShenyuAdminException("The same requestId already exists with different parameters; use a new requestId");
            }
            // A retry of a completed apply returns the same appKey, appSecret and stored paths
            // instead of creating a second auth.
            if (Objects.nonNull(locked.getAuthId())) {
                return loadExistingResult(request, locked.getAuthId());
            }
            throw new ShenyuAdminException("Idempotency record has no auth association (inconsistent state); inspect manually requestId=" + request.getRequestId());
        }
        // this call owns the reservation: create auth/param/path and link them to the record
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // A new auth starts open and disabled, with a generated appKey and appSecret; its
        // namespace comes from the request.
        AppAuthDO auth = AppAuthDO.builder()
                .id(UUIDUtils.getInstance().generateShortUuid())
                .userId(request.getUserId())
                .phone(request.getPhone())
                .extInfo(request.getExtInfo())
                .appKey(SignUtils.generateKey())
                .appSecret(SignUtils.generateKey())
                .open(Boolean.TRUE)
                .enabled(Boolean.FALSE)
                .namespaceId(request.getNamespaceId())
                .dateCreated(now)
                .dateUpdated(now)
                .build();
        appAuthMapper.insert(auth);
        // Each new auth gets one parameter row, and that row's appName is reused for its path rows
        // here and later by replacePaths.
        AuthParamDO authParamDO = AuthParamDO.create(auth.getId(), request.getAppName(), request.getAppParam());
        authParamMapper.save(authParamDO);
        // Paths are not deduplicated here, unlike in replacePaths, so each list entry becomes a
        // row linked to the new auth id.
        List<AuthPathDO> paths = request.getPathList().stream()
                .map(path -> AuthPathDO.create(path, auth.getId(), request.getAppName()))
                .collect(Collectors.toList());
        // An empty pathList skips the batch insert, leaving the auth with a parameter row and no
        // paths.
        if (!paths.isEmpty()) {
            authPathMapper.batchSave(paths);
        }
        // Links the new auth id to the reserved row, passing CREATED as the state to match; a
        // count other than one means the row did not match as expected.
        int completed = requestMapper.completeCreated(candidate.getId(), auth.getId(), STATE_CREATED);
        if (completed != 1) {
            // throwing rolls back the auth/param/path rows created above
            throw new ShenyuAdminException("Apply failed: association backfill matched no row");
        }
        // Publish failures are caught and logged by the helper, so they never undo the rows
        // created above.
        registerAfterCommitCreateEvent(auth, authParamDO, paths);
        // Only this first response and retries through loadExistingResult expose the credentials;
        // pathList echoes the request exactly as sent.
        return AppAuthResultVO.builder()
                .state(STATE_CREATED)
                .namespaceId(request.getNamespaceId())
                .requestId(request.getRequestId())
                .id(auth.getId())
                .appKey(auth.getAppKey())
                .appSecret(auth.getAppSecret())
                .enabled(auth.getEnabled())
                .open(auth.getOpen())
                .pathList(request.getPathList())
                .build();
    }

    /**
     * requestId read-back, scoped by callerKey.
     *
     * @param callerKey callerKey
     * @param query     requestId query DTO
     * @return NOT_FOUND, REVOKED or the created auth
     */
    @Transactional(readOnly = true)
    public AppAuthResultVO result(final String callerKey, final AppAuthResultQueryDTO query) {
        // A plain read without a lock, keyed by caller, namespace and requestId.
        AppAuthRequestDO record = requestMapper.selectByKey(callerKey, query.getNamespaceId(), query.getRequestId());
        if (Objects.isNull(record)) {
            // A NOT_FOUND response carries only the echoed namespace and requestId.
            return AppAuthResultVO.builder()
                    .state("NOT_FOUND")
                    .namespaceId(query.getNamespaceId())
                    .requestId(query.getRequestId())
                    .build();
        }
        // Tombstones left by revoke report REVOKED whether or not an auth ever existed for the
        // key.
        if (STATE_REVOKED.equals(record.getState())) {
            return AppAuthResultVO.builder()
                    .state(STATE_REVOKED)
                    .namespaceId(query.getNamespaceId())
                    .requestId(query.getRequestId())
                    .build();
        }
        // Apply links the auth id and creates the auth rows in the same transaction, so a CREATED
        // row without an auth id is reported as an inconsistency.
        if (Objects.isNull(record.getAuthId())) {
            throw new ShenyuAdminException("Request record has no auth association (inconsistent state); inspect manually requestId=" + query.getRequestId());
        }
        // Reuses the retry path of apply, so result returns the credentials and current paths just
        // as a repeated apply would.
        return loadExistingResult(query.getNamespaceId(), query.getRequestId(), record.getAuthId());
    }

    /**
     * Revoke app_auth and tombstone the idempotency record.
     * <ul>
     *   <li>record reserved by this call: it is stored as REVOKED, nothing to delete;</li>
     *   <li>record already REVOKED: no-op;</li>
     *   <li>record CREATED: delete the linked auth/param/path and mark the record REVOKED.</li>
     * </ul>
     *
     * @param callerKey     callerKey
     * @param request       revocation DTO
     * @return REVOKED result
     */
    @Transactional(rollbackFor = Exception.class)
    public AppAuthResultVO revoke(final String callerKey, final AppAuthRevokeRequestDTO request) {
        // Revoke reserves with state REVOKED and no hash or auth id. A revoke that arrives before
        // any apply therefore leaves a tombstone that blocks later applies of that requestId.
        AppAuthRequestDO candidate = new AppAuthRequestDO();
        candidate.setId(UUIDUtils.getInstance().generateShortUuid());
        candidate.setCallerKey(callerKey);
        candidate.setNamespaceId(request.getNamespaceId());
        candidate.setRequestId(request.getRequestId());
        candidate.setRequestHash(null);
        candidate.setAuthId(null);
        candidate.setState(STATE_REVOKED);
        reserveIfAbsent(candidate);
        AppAuthRequestDO locked = requestMapper.selectByKeyForUpdate(callerKey, request.getNamespaceId(), request.getRequestId());
        if (Objects.isNull(locked)) {
            throw new ShenyuAdminException("Revoke failed: idempotency record not found");
        }
        // Matching ids mean no apply had reserved this key, so there are no auth rows to remove.
        if (candidate.getId().equals(locked.getId())) {
            // this call reserved a REVOKED tombstone: nothing to delete
            return revokedResult(request);
        }
        // A repeated revoke returns REVOKED without touching any table.
        if (STATE_REVOKED.equals(locked.getState())) { return revokedResult(request); }
        String authId = locked.getAuthId();
        if (Objects.isNull(authId)) {
            throw new ShenyuAdminException("Revoke failed: CREATED record has no auth association (inconsistent state); inspect manually");
        }
        // The select and delete mappers take lists, so the single auth id is wrapped once and
        // reused for every table.
        List<String> ids = List.of(authId);
        // Rows are read before deletion so that the DELETE event can carry the appKey and
        // namespace of the auth being removed.
        List<AppAuthDO> deletedAuths = appAuthMapper.selectByIds(ids);
        int affectCount = appAuthMapper.deleteByIds(ids);
        // Zero deleted rows means the linked auth was already gone; throwing here leaves the
        // record unmarked once the transaction rolls back.
        if (affectCount <= 0) {
            throw new ShenyuAdminException("Revoke failed: auth no longer exists (inconsistent state); inspect manually");
        }
        // Parameters and paths are removed by auth id after the auth row, within the same
        // transaction.
        authParamMapper.deleteByAuthIds(ids);
        authPathMapper.deleteByAuthIds(ids);
        // The record keeps its row but becomes a tombstone, storing the reason from the request;
        // later applies with this requestId are refused and result reports REVOKED.
        requestMapper.markRevoked(locked.getId(), request.getReason(), STATE_REVOKED);
        // The event is built from the rows read before the delete.
        registerAfterCommitDeleteEvent(deletedAuths);
        return revokedResult(request);
    }

    /**
     * Replace the paths of an app_auth.
     * <p>
     * Ownership is checked through the idempotency record linked to the auth: it must belong to the caller
     * and namespace and be CREATED, and the auth must be in the same namespace with {@code open = true}.
     *
     * @param callerKey callerKey
     * @param request   path replacement DTO
     * @return current state and path snapshot
     */
    @Transactional(rollbackFor = Exception.class)
    public AppAuthResultVO replacePaths(final String callerKey, final AppAuthReplacePathsRequestDTO request) {
        // Null is rejected, while an empty list is allowed and clears every path.
        if (Objects.isNull(request.getPathList())) {
            throw new ShenyuAdminException("pathList must not be null (empty array means clearing all paths)");
        }
        // The auth id leads to its request row, whose requestId is then used to lock the row under
        // this caller's key.
        AppAuthRequestDO byAuth = requestMapper.selectByAuthId(request.getAuthId());
        if (Objects.isNull(byAuth)) {
            throw new ShenyuAdminException("App auth ownership check failed");
        }
        // Locking by the caller's own key means a caller who does not own the auth finds either no
        // row or a row linked to another auth, and both cases are rejected below.
        AppAuthRequestDO locked = requestMapper.selectByKeyForUpdate(callerKey, request.getNamespaceId(), byAuth.getRequestId());
        // Rows that are already REVOKED are rejected here too.
        if (Objects.isNull(locked) || !request.getAuthId().equals(locked.getAuthId()) || !STATE_CREATED.equals(locked.getState())) {
            throw new ShenyuAdminException("App auth ownership check failed");
        }
        AppAuthDO auth = appAuthMapper.selectById(request.getAuthId());
        // The auth row itself must match the namespace and be open; a closed auth is refused even
        // when the record checks pass.
        if (Objects.isNull(auth) || !request.getNamespaceId().equals(auth.getNamespaceId()) || !Boolean.TRUE.equals(auth.getOpen())) {
            throw new ShenyuAdminException("App auth ownership check failed (auth with open=false does not accept path replacement)");
        }
        // An auth with no parameter row cannot supply an appName for the new path rows.
        List<AuthParamDO> params = authParamMapper.findByAuthId(request.getAuthId());
        if (params.isEmpty()) {
            throw new ShenyuAdminException("Auth has no app parameters (inconsistent state); inspect manually");
        }
        // new paths take the appName of the existing app param
        String appName = params.get(0).getAppName();
        // Old paths are deleted before the insert, so the result is a full replacement, not a
        // merge.
        authPathMapper.deleteByAuthId(request.getAuthId());
        // distinct drops repeated entries: ["/a", "/b", "/a"] becomes rows for "/a" and "/b", in
        // first-seen order.
        List<AuthPathDO> newPaths = request.getPathList().stream()
                .distinct()
                .map(path -> AuthPathDO.create(path, request.getAuthId(), appName))
                .collect(Collectors.toList());
        if (!newPaths.isEmpty()) {
            authPathMapper.batchSave(newPaths);
        }
        // The update event lists every parameter row and the new paths, and carries the appKey and
        // appSecret read from the auth row.
        registerAfterCommitUpdateEvent(auth, params, newPaths);
        // The response reports the deduplicated paths that were saved, not the raw request list.
        List<String> pathList = newPaths.stream().map(AuthPathDO::getPath).collect(Collectors.toList());
        // appKey and appSecret are set to null so that path replacement never returns credentials;
        // the requestId comes from the locked record.
        return AppAuthResultVO.builder()
                .state(STATE_CREATED)
                .namespaceId(request.getNamespaceId())
                .requestId(locked.getRequestId())
                .id(auth.getId())
                .appKey(null)
                .appSecret(null)
                .enabled(auth.getEnabled())
                .open(auth.getOpen())
                .pathList(pathList)
                .build();
    }

    /**
     * Builds one UPDATE AppAuthData with all parameters and the replacement paths, each path
     * keeping its own appName and enabled flag.
     */
    private void registerAfterCommitUpdateEvent(final AppAuthDO auth,
                                                final List<AuthParamDO> params,
                                                final List<AuthPathDO> paths) {
        try {
            AppAuthData data = AppAuthData.builder()
                    .appKey(auth.getAppKey())
                    .appSecret(auth.getAppSecret())
                    .open(auth.getOpen())
                    .enabled(auth.getEnabled())
                    .namespaceId(auth.getNamespaceId())
                    .paramDataList(params.stream()
                            .map(param -> new AuthParamData(param.getAppName(), param.getAppParam()))
                            .collect(Collectors.toList()))
                    .pathDataList(paths.stream()
                            .map(path -> AuthPathData.builder().appName(path.getAppName()).path(path.getPath()).enabled(path.getEnabled()).build())
                            .collect(Collectors.toList()))
                    .build();
            eventPublisher.publishEvent(new DataChangedEvent(ConfigGroupEnum.APP_AUTH, DataEventTypeEnum.UPDATE, List.of(data)));
        } catch (Exception e) {
            // log the auth id only; the event data carries appKey/appSecret
            LOG.error("APP_AUTH_SYNC_FAILED: update event authId={}, errorType={}", auth.getId(), e.getClass().getName());
        }
    }

    /**
     * Attempts the insert and treats a duplicate key as an expected outcome; any other exception
     * propagates and rolls back the calling transaction.
     */
    private void reserveIfAbsent(final AppAuthRequestDO candidate) {
        try {
            requestMapper.reserveIfAbsent(candidate);
        } catch (DuplicateKeyException ex) {
            // the key is already reserved; the caller locks and reads the existing record
            LOG.debug("APP_AUTH_RESERVE: unique key already inserted, callerKey={}, namespaceId={}, requestId={}",
                    candidate.getCallerKey(), candidate.getNamespaceId(), candidate.getRequestId());
        }
    }

    private AppAuthResultVO revokedResult(final AppAuthRevokeRequestDTO request) {
        return AppAuthResultVO.builder()
                .state(STATE_REVOKED)
                .namespaceId(request.getNamespaceId())
                .requestId(request.getRequestId())
                .build();
    }

    /**
     * Adapter for apply that passes the request's namespace and requestId.
     */
    private AppAuthResultVO loadExistingResult(final AppAuthApplyRequestDTO request, final String authId) {
        return loadExistingResult(request.getNamespaceId(), request.getRequestId(), authId);
    }

    /**
     * Rebuilds a CREATED response from stored rows: the auth supplies the credentials and flags,
     * and the path table supplies the current paths.
     */
    private AppAuthResultVO loadExistingResult(final String namespaceId, final String requestId, final String authId) {
        AppAuthDO auth = appAuthMapper.selectById(authId);
        if (Objects.isNull(auth)) {
            throw new ShenyuAdminException("Auth associated with the idempotency record does not exist (inconsistent state); inspect manually");
        }
        List<AuthPathDO> pathRecords = authPathMapper.findByAuthId(authId);
        // A null path list from the mapper is treated as no paths.
        List<String> pathList = Objects.isNull(pathRecords)
                ? List.of()
                : pathRecords.stream().map(AuthPathDO::getPath).collect(Collectors.toList());
        return AppAuthResultVO.builder()
                .state(STATE_CREATED)
                .namespaceId(namespaceId)
                .requestId(requestId)
                .id(auth.getId())
                .appKey(auth.getAppKey())
                .appSecret(auth.getAppSecret())
                .enabled(auth.getEnabled())
                .open(auth.getOpen())
                .pathList(pathList)
                .build();
    }

    /**
     * DELETE events carry only the credentials, flags and namespace of each removed auth, with no
     * parameters or paths.
     */
    private void registerAfterCommitDeleteEvent(final List<AppAuthDO> deletedAuths) {
        try {
            List<AppAuthData> dataList = deletedAuths.stream()
                    .map(auth -> AppAuthData.builder()
                            .appKey(auth.getAppKey())
                            .appSecret(auth.getAppSecret())
                            .open(auth.getOpen())
                            .enabled(auth.getEnabled())
                            .namespaceId(auth.getNamespaceId())
                            .build())
                    .collect(Collectors.toList());
            eventPublisher.publishEvent(new DataChangedEvent(ConfigGroupEnum.APP_AUTH, DataEventTypeEnum.DELETE, dataList));
        } catch (Exception e) {
            // Logs only the number of auths, which keeps the credentials out of the log.
            LOG.error("APP_AUTH_SYNC_FAILED: delete event authCount={}, errorType={}", deletedAuths.size(), e.getClass().getName());
        }
    }

    /**
     * The CREATE event mirrors the rows just inserted: one parameter entry and every path.
     */
    private void registerAfterCommitCreateEvent(final AppAuthDO auth,
                                                final AuthParamDO authParamDO,
                                                final List<AuthPathDO> paths) {
        try {
            AppAuthData data = AppAuthData.builder()
                    .appKey(auth.getAppKey())
                    .appSecret(auth.getAppSecret())
                    .open(auth.getOpen())
                    .enabled(auth.getEnabled())
                    .namespaceId(auth.getNamespaceId())
                    .paramDataList(List.of(new AuthParamData(authParamDO.getAppName(), authParamDO.getAppParam())))
                    .pathDataList(paths.stream()
                            .map(path -> AuthPathData.builder().appName(path.getAppName()).path(path.getPath()).enabled(path.getEnabled()).build())
                            .collect(Collectors.toList()))
                    .build();
            eventPublisher.publishEvent(new DataChangedEvent(ConfigGroupEnum.APP_AUTH, DataEventTypeEnum.CREATE, List.of(data)));
        } catch (Exception e) {
            // Logs the auth id and namespace but not the credentials carried in the event.
            LOG.error("APP_AUTH_SYNC_FAILED: authId={}, namespaceId={}, errorType={}",
                    auth.getId(), auth.getNamespaceId(), e.getClass().getName());
        }
    }
}
