package org.apache.shenyu.common.dto.convert.rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * PiiDetectionHandle — handle DTO for the PII detection rule entry.
 */
public class PiiDetectionHandle {

    /** Default value when no scope is configured — scan request body only. */
    public static final String DEFAULT_SCOPE = "request";

    /**
     * Default enforcement action applied to a detector whose specific action has
     * not been configured in {@link #actions}.
     */
    public static final String DEFAULT_ACTION = "REDACT";

    /** Per-detector configured action — empty for actions still using the default. */
    private String actions = "";

    /** Default action applied to a detector whose specific action is absent. */
    private String defaultAction = DEFAULT_ACTION;

    /** Body scanning scope — "request", "response", or "request,response". */
    private String scope = DEFAULT_SCOPE;

    /** Maximum request body size that may be buffered for inspection. */
    private long maxBodySize = DEFAULT_MAX_BODY_SIZE;

    /** Time budget for detectors in milliseconds. */
    private long detectorTimeoutMs = DEFAULT_DETECTOR_TIMEOUT_MS;

    /** Comma-separated list of detectors. */
    private String detectors = "";

    /** Custom patterns, one {@code name=pattern} entry per line. */
    private String customPatterns = "";

    /** Whether detection failures should close the request. */
    private boolean failClosed;

    /**
     * 1024 * 1024 = 1,048,576 bytes, so bodies up to 1 MiB are buffered by default.
     */
    public static final long DEFAULT_MAX_BODY_SIZE = 1024 * 1024;
    public static final long DEFAULT_DETECTOR_TIMEOUT_MS = 500;

    /**
     * Returns an instance with scope "request", action REDACT, no detectors, no custom patterns
     * and fail-open.
     */
    public static PiiDetectionHandle newDefaultInstance() {
        return new PiiDetectionHandle();
    }

    /** Distinct, trimmed detector names. */
    public List<String> parsedDetectors() {
        // For example, " email, phone ,email,," gives [email, phone].
        return splitToList(detectors);
    }

    /** Parse {@code name=pattern} lines, skipping entries without a name or value. */
    public Map<String, String> parsedCustomPatterns() {
        // Null or blank input yields an immutable empty map; a non-empty input yields a new
        // LinkedHashMap.
        if (Objects.isNull(customPatterns) || customPatterns.trim().isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, String> parsed = new LinkedHashMap<>();
        // Lines ending in "\r" still parse because both halves are trimmed.
        for (String line : customPatterns.split("\\n")) {
            int separator = line.indexOf('=');
            // The first '=' splits the line, so "card=\d{4}=x" maps "card" to "\d{4}=x"; "=x" and
            // "card=" are skipped.
            if (separator > 0 && separator < line.length() - 1) {
                // A repeated name keeps its first position, but the later pattern replaces the
                // earlier one.
                parsed.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
            }
        }
        return parsed;
    }

    /** Parse comma-separated {@code detector=action} mappings. */
    public Map<String, String> parsedActions() {
        Map<String, String> parsed = new LinkedHashMap<>();
        // Entries are split on commas, so an action can never contain one; exact repeats are
        // already dropped.
        for (String action : splitToList(actions)) {
            int separator = action.indexOf('=');
            // Same split rule as custom patterns: "email=BLOCK" maps email to BLOCK. A detector
            // listed twice with different actions keeps the last action.
            if (separator > 0 && separator < action.length() - 1) {
                parsed.put(action.substring(0, separator).trim(), action.substring(separator + 1).trim());
            }
        }
        return parsed;
    }

    /** Whether the request body should be inspected. */
    public boolean scansRequest() {
        return scopeContains("request");
    }

    /** Whether the response body should be inspected. */
    public boolean scansResponse() {
        return scopeContains("response");
    }

    private boolean scopeContains(final String direction) {
        // A null or blank scope means request-only, the same as DEFAULT_SCOPE.
        if (Objects.isNull(scope) || scope.trim().isEmpty()) {
            return DEFAULT_SCOPE.equals(direction);
        }
        // Matching ignores case and spaces, so " Response " counts; unknown words are ignored.
        for (String part : scope.split(",")) {
            if (direction.equalsIgnoreCase(part.trim())) {
                return true;
            }
        }
        return false;
    }

    private static List<String> splitToList(final String value) {
        if (Objects.isNull(value) || value.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> parsed = new ArrayList<>();
        for (String part : value.split(",")) {
            String trimmed = part.trim();
            // Keeps first-seen order and drops empty parts and repeats.
            if (!trimmed.isEmpty() && !parsed.contains(trimmed)) {
                parsed.add(trimmed);
            }
        }
        return parsed;
    }

    public String getDetectors() { return detectors; }

    public void setDetectors(final String detectors) { this.detectors = detectors; }

    public String getCustomPatterns() { return customPatterns; }

    public void setCustomPatterns(final String customPatterns) { this.customPatterns = customPatterns; }

    public String getActions() { return actions; }

    public void setActions(final String actions) { this.actions = actions; }

    public String getDefaultAction() { return defaultAction; }

    public void setDefaultAction(final String defaultAction) { this.defaultAction = defaultAction; }

    public String getScope() { return scope; }

    public void setScope(final String scope) { this.scope = scope; }

    public long getMaxBodySize() { return maxBodySize; }

    public void setMaxBodySize(final long maxBodySize) { this.maxBodySize = maxBodySize; }

    public boolean isFailClosed() { return failClosed; }

    public void setFailClosed(final boolean failClosed) { this.failClosed = failClosed; }

    public long getDetectorTimeoutMs() { return detectorTimeoutMs; }

    public void setDetectorTimeoutMs(final long detectorTimeoutMs) {
        this.detectorTimeoutMs = detectorTimeoutMs;
    }
}
