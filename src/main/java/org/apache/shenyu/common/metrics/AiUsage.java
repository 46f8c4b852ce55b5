package org.apache.shenyu.common.metrics;

/**
 * Metadata-only token observation from a provider usage block.
 */
public record AiUsage(Long promptTokens, Long completionTokens, Long totalTokens, Status status) {

    /**
     * Shared value for when no usage was observed: every token count is null.
     */
    public static final AiUsage UNKNOWN = new AiUsage(null, null, null, Status.UNKNOWN);

    public enum Status {
        UNKNOWN,
        REPORTED,
        INVALID,
        LIMIT_EXCEEDED,
        UNSUPPORTED
    }
}
