package org.apache.shenyu.plugin.idempotent.body;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Collects the bytes of an answer's body.
 */
public class IdempotentBodyWriter {

    /**
     * Holds the body of one response only, so each response needs a new writer.
     */
    private final ByteArrayOutputStream stream = new ByteArrayOutputStream();

    /**
     * Appends the buffer's remaining bytes.
     *
     * @param buffer the buffer
     */
    public void write(final ByteBuffer buffer) {
        // Copies the remaining bytes and advances the position of the buffer given, so callers
        // pass a duplicate.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        stream.write(bytes, 0, bytes.length);
    }

    /**
     * The collected body.
     *
     * @return the body as UTF-8 text
     */
    public String output() {
        // Decoding happens once at the end, so a character split across buffers is still read
        // correctly.
        return stream.toString(StandardCharsets.UTF_8);
    }
}
