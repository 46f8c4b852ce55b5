package org.apache.shenyu.plugin.idempotent.utils;

import java.util.Set;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * Helps collecting the answers that are recorded.
 */
public final class IdempotentCollectUtils {

    private static final Set<String> BINARY_TYPES = Set.of("image", "audio", "video");

    private IdempotentCollectUtils() {
    }

    /**
     * Whether the body the headers describe is not binary (image, audio, video, octet-stream).
     *
     * @param headers the headers
     * @return true when the body is not binary
     */
    public static boolean isNotBinaryType(final HttpHeaders headers) {
        MediaType type = headers.getContentType();
        return type == null || !BINARY_TYPES.contains(type.getType()) && !MediaType.APPLICATION_OCTET_STREAM.includes(type);
    }
}
