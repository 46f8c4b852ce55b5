/*
 * Runs the AppAuth lifecycle operations synchronously: each one first passes the access policy and
 * then hands off to AppAuthTransactionService. Each call resolves the caller key with its own
 * action permission and checks namespace membership; replacePaths also requires ownership of the
 * auth. apply also computes a SHA-256 hash of a canonical form of the request and passes it to the
 * transaction service. The three write operations run inside a retry loop for database lock
 * contention, while result runs once.
 */
package org.apache.shenyu.admin.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.shenyu.admin.exception.ShenyuAdminException;
import org.apache.shenyu.admin.model.dto.AppAuthApplyRequestDTO;
import org.apache.shenyu.admin.model.dto.AppAuthReplacePathsRequestDTO;
import org.apache.shenyu.admin.model.dto.AppAuthResultQueryDTO;
import org.apache.shenyu.admin.model.dto.AppAuthRevokeRequestDTO;
import org.apache.shenyu.admin.model.result.ShenyuAdminResult;
import org.apache.shenyu.admin.service.AppAuthAccessPolicy;
import org.apache.shenyu.admin.service.AppAuthLifecycleService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.dao.DeadlockLoserDataAccessException;
import org.springframework.stereotype.Service;

/**
 * Synchronous facade for app auth lifecycle operations.
 */
@Service
public class AppAuthLifecycleServiceImpl implements AppAuthLifecycleService {

    private static final Logger LOG = LoggerFactory.getLogger(AppAuthLifecycleServiceImpl.class);

    /**
     * Counts the first attempt, so a call runs at most three times before the contention error is
     * thrown.
     */
    private static final int MAX_RETRY_ATTEMPTS = 3;

    /**
     * Default mapper shared by all calls; because it is given a TreeMap, keys are written in
     * sorted order and equal requests give identical JSON bytes.
     */
    private static final ObjectMapper CANONICAL_MAPPER = new ObjectMapper();

    private final AppAuthAccessPolicy accessPolicy;

    private final AppAuthTransactionService transactionService;

    public AppAuthLifecycleServiceImpl(final AppAuthAccessPolicy accessPolicy,
                                       final AppAuthTransactionService transactionService) {
        this.accessPolicy = accessPolicy;
        this.transactionService = transactionService;
    }

    @Override
    public ShenyuAdminResult apply(final AppAuthApplyRequestDTO request) {
        // The identity and namespace checks run before hashing or any database work, so a rejected
        // caller never reaches the transaction service.
        String callerKey = accessPolicy.requireServiceCaller("system:authen:lifecycleApply");
        accessPolicy.requireNamespace(callerKey, request.getNamespaceId());
        // Computed once outside the retry loop, so every attempt passes the same hash.
        String requestHash = canonicalRequestHash(request);
        return withDeadlockRetry("apply", request.getRequestId(),
                () -> ShenyuAdminResult.success(transactionService.apply(callerKey, request, requestHash)));
    }

    @Override
    public ShenyuAdminResult result(final AppAuthResultQueryDTO query) {
        String callerKey = accessPolicy.requireServiceCaller("system:authen:lifecycleResult");
        accessPolicy.requireNamespace(callerKey, query.getNamespaceId());
        // Read-only and not retried; a lock exception here goes straight to the caller.
        return ShenyuAdminResult.success(transactionService.result(callerKey, query));
    }

    @Override
    public ShenyuAdminResult revoke(final AppAuthRevokeRequestDTO request) {
        String callerKey = accessPolicy.requireServiceCaller("system:authen:lifecycleRevoke");
        accessPolicy.requireNamespace(callerKey, request.getNamespaceId());
        return withDeadlockRetry("revoke", request.getRequestId(),
                () -> ShenyuAdminResult.success(transactionService.revoke(callerKey, request)));
    }

    @Override
    public ShenyuAdminResult replacePaths(final AppAuthReplacePathsRequestDTO request) {
        String callerKey = accessPolicy.requireServiceCaller("system:authen:lifecycleReplacePaths");
        accessPolicy.requireNamespace(callerKey, request.getNamespaceId());
        // Ownership is checked once before the retry loop and is not checked again on retries; the
        // returned record is not used.
        accessPolicy.requireOwnedAuth(callerKey, request.getNamespaceId(), request.getAuthId());
        // The auth id takes the place of the request id in the retry log lines.
        return withDeadlockRetry("replacePaths", request.getAuthId(),
                () -> ShenyuAdminResult.success(transactionService.replacePaths(callerKey, request)));
    }

    /**
     * Build the canonical representation of an apply request.
     *
     * <p>The lifecycle fields are fixed in the canonical form:
     * {@code open=true} and {@code enabled=false}.</p>
     *
     * @return lowercase SHA-256 hex of the canonical JSON
     */
    static String canonicalRequestHash(final AppAuthApplyRequestDTO request) {
        // The TreeMap fixes the key order alphabetically, whatever order the puts happen in.
        Map<String, Object> canonical = new TreeMap<>();
        // Only appName is normalised: " demo " and "demo" hash the same, and a blank name becomes
        // null; the other strings are used as given.
        canonical.put("appName", trimToNull(request.getAppName()));
        canonical.put("appParam", request.getAppParam());
        // enabled and open are constants, so whatever the request carries for them never changes
        // the hash.
        canonical.put("enabled", false);
        canonical.put("extInfo", request.getExtInfo());
        canonical.put("namespaceId", request.getNamespaceId());
        canonical.put("open", true);
        // Null becomes an empty list, and paths are deduplicated and sorted, so ["/b","/a","/a"]
        // and ["/a","/b"] both hash as ["/a","/b"].
        canonical.put("pathList", Objects.isNull(request.getPathList()) ? List.of()
                : request.getPathList().stream().distinct().sorted().collect(Collectors.toList()));
        canonical.put("phone", request.getPhone());
        canonical.put("userId", request.getUserId());
        try {
            return sha256Hex(CANONICAL_MAPPER.writeValueAsBytes(canonical));
        } catch (JsonProcessingException e) {
            throw new ShenyuAdminException("Failed to normalize the request");
        }
    }

    private static String sha256Hex(final byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(data);
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // The & 0xf masks the sign bits that >> 4 extends from a negative byte: for 0xAB
                // (-85), -85 >> 4 is -6 and -6 & 0xf is 10, giving 'a', then the low nibble gives
                // 'b'; forDigit yields lowercase.
                sb.append(Character.forDigit(b >> 4 & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    private static String trimToNull(final String value) {
        if (Objects.isNull(value)) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Run the call, retrying on deadlock or lock acquisition failures,
     * for at most {@value #MAX_RETRY_ATTEMPTS} attempts.
     */
    private ShenyuAdminResult withDeadlockRetry(final String action,
                                                final String requestId,
                                                final Supplier<ShenyuAdminResult> call) {
        // Set in every caught attempt, so it is not null by the time the loop ends without
        // returning.
        ShenyuAdminException last = null;
        for (int attempt = 1; attempt <= MAX_RETRY_ATTEMPTS; attempt++) {
            try {
                // Only the two lock exceptions are caught; any other failure leaves at once
                // without a retry.
                return call.get();
            } catch (DeadlockLoserDataAccessException | CannotAcquireLockException e) {
                last = new ShenyuAdminException("Operation failed due to database lock contention, please retry");
                LOG.warn("APP_AUTH_RETRY: action={}, requestId={}, attempt={}/{}",
                        action, requestId, attempt, MAX_RETRY_ATTEMPTS);
            }
        }
        // Reached only when all three attempts hit lock contention; the caller gets the generic
        // retry message, not the database exception.
        throw last;
    }
}
