/*
 * Builds JSON bytes in one growable array. Written content grows up from index 0, while the
 * closing byte of each open container is parked at the end of the array, so the tail holds pending
 * closers with the innermost first. Values, keys and openers are appended at front, and close
 * moves one closer from back to front. getJson joins the written prefix with the pending closers,
 * so an unfinished document still comes out closed. save copies front, back and the pending
 * closers so that restore can rewind to that point, even after the array has grown.
 */
package com.evtator.support.json;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * A JSON builder that incrementally emits JSON.
 * <p>
 * Note that this class does not validate provided input, i.e. it's possible to
 * make invalid JSON. But generally speaking, the usage determines the validity
 * of generated JSON.
 */
public class JsonBuilder implements JsonString {
    /**
     * Initial capacity and the smallest step by which ensureBuffer grows the array.
     */
    private static final int BUFFER_INCREMENT = 128;
    /**
     * Literal bytes copied by writeNull and writeBoolean; they go through writeRaw, so the usual
     * comma handling still applies.
     */
    private static final byte[] NULL = {110, 117, 108, 108};
    private static final byte[] TRUE = {116, 114, 117, 101};
    private static final byte[] FALSE = {102, 97, 108, 115, 101};
    /**
     * Bytes in [0, front) are written content and bytes in [back, length) are pending closers; the
     * gap between them is free space.
     */
    byte[] buffer = new byte[BUFFER_INCREMENT];
    // The current 'write' position.
    int front = 0;
    // The current 'commit' position. The buffer from back on is reserved to close
    // containers that have been opened. I.e. "[ true".
    int back = buffer.length;

    /**
     * Counts written bytes plus pending closers, which matches the length of getJson; e.g. after
     * openArray and writeBoolean(true) in the 128-byte array, front is 5 and back is 127, giving 6
     * for "[true]".
     */
    public int size() {
        return front + buffer.length - back;
    }

    /**
     * Creates a {@link JsonBuilderState} for the current state. This allows to restore this exact state later if
     * needed.
     */
    public JsonBuilderState save() {
        // The snapshot copies the pending closers, so later opens and closes cannot change what
        // restore brings back.
        return new JsonBuilderState();
    }

    public JsonBuilder writeNull() {
        writeRaw(NULL);
        return this;
    }

    public JsonBuilder writeBoolean(boolean value) {
        if (value) {
            writeRaw(TRUE);
        } else {
            writeRaw(FALSE);
        }
        return this;
    }

    /**
     * A null string becomes a JSON null rather than a quoted value; otherwise the separator is
     * handled first and the text is passed through JSONUtil.encodeJsonString, then copied as
     * UTF-8.
     */
    public JsonBuilder writeString(String value) {
        if (value == null) {
            writeNull();
        } else {
            ensureValueWrite();
            writeStringInternal(value);
        }
        return this;
    }

    /**
     * The number's toString form is written raw and is not checked; "ASCII" is a charset every
     * Java platform supports, so the wrapped exception is not expected in practice.
     */
    public JsonBuilder writeNumber(Number value) {
        if (value == null) {
            writeNull();
        } else {
            try {
                writeRaw(value.toString().getBytes("ASCII"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        return this;
    }

    public JsonBuilder openArray() {
        ensureValueWrite();
        // Two bytes are needed: one for the opener at front and one for the closer reserved at
        // back.
        ensureBuffer(2);
        buffer[front++] = '[';
        // Reserve space for ']'
        buffer[--back] = ']';
        return this;
    }

    public JsonBuilder openObject() {
        ensureValueWrite();
        ensureBuffer(2);
        buffer[front++] = '{';
        // Reserve space for '}'
        buffer[--back] = '}';
        return this;
    }

    public JsonBuilder writePropertyKey(String key) {
        // Keys are allowed only while the innermost pending closer is '}'; back at the array end
        // means no container is open at all.
        if (back >= buffer.length || buffer[back] != '}') {
            throw new RuntimeException("Not in object");
        }
        // The byte before front picks the separator: no comma right after '{', an error while a
        // key still lacks its value, otherwise a comma; the key is written with
        // writeStringInternal because ensureValueWrite would reject a bare value inside an object.
        switch (buffer[front - 1]) {
            case '{':
                break;
            case ':':
                throw new RuntimeException("Incomplete property key");
            default:
                ensureBuffer(1);
                buffer[front++] = ',';
                break;
        }
        writeStringInternal(key);
        ensureBuffer(1);
        buffer[front++] = ':';
        return this;
    }

    public JsonBuilder close() {
        if (back >= buffer.length) {
            throw new RuntimeException("Not in container");
        }
        // Closing an object directly after a key would leave that key without a value.
        if (buffer[back] == '}' && buffer[front-1] == ':') {
            throw new RuntimeException("Incomplete property key");
        }
        // No growth is needed here, because the closer's byte was reserved when the container was
        // opened.
        buffer[front++] = buffer[back];
        ++back;
        return this;
    }

    public JsonBuilder writeRaw(byte[] data) {
        // Raw data gets the same separator handling as any value, but its content is copied
        // without checks.
        ensureValueWrite();
        ensureBuffer(data.length);
        System.arraycopy(data, 0, buffer, front, data.length);
        front += data.length;
        return this;
    }

    public JsonBuilder writeRaw(String data) {
        writeRaw(data.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    public byte[] getJson() {
        // Written prefix followed by the pending closers; e.g. "[true" plus the pending "]" gives
        // "[true]" even though close was never called.
        int size = front + (buffer.length - back);
        byte[] result = new byte[size];
        System.arraycopy(buffer, 0, result, 0, front);
        if (back < buffer.length) {
            System.arraycopy(buffer, back, result, front, buffer.length - back);
        }
        return result;
    }

    /**
     * Only the positions are reset; the array keeps its grown size and old bytes are overwritten
     * by later writes.
     */
    public void clear() {
        front = 0;
        back = buffer.length;
    }

    /**
     * Grows only when the free gap is smaller than required, by the largest of required, 128 and
     * half the current length (capped at 1500000); e.g. a full 128-byte array needing 3 more bytes
     * grows by 128 to 256.
     */
    private void ensureBuffer(int required) {
        if (back - front >= required) {
            return;
        }
        if (required < BUFFER_INCREMENT) {
            required = BUFFER_INCREMENT;
        }
        int growCand = Math.min(buffer.length/2, 1500000);
        if (growCand > required) {
            required = growCand;
        }
        byte[] newBuffer = new byte[buffer.length + required];
        System.arraycopy(buffer, 0, newBuffer, 0, front);
        if (back < buffer.length) {
            // Pending closers move up by exactly the growth amount, which keeps them at the
            // array's end and the free gap contiguous.
            System.arraycopy(buffer, back, newBuffer, back + required, buffer.length - back);
        }
        buffer = newBuffer;
        back += required;
    }

    /**
     * Outside any container, a value is allowed only while nothing has been written, so a second
     * top-level value throws. Inside a container, a value right after ':' or '[' needs no
     * separator; otherwise a comma is added, except that in an object a value must follow a key.
     */
    private void ensureValueWrite() {

        if (back >= buffer.length) {
            if (front > 0) {
                throw new RuntimeException("Not in container");
            } else {
                return;
            }
        }
        switch (buffer[front-1]) {
            case ':':
            case '[':
                break;
            default:
                if (buffer[back] == '}') {
                    throw new RuntimeException("Missing property key");
                }
                ensureBuffer(1);
                buffer[front++] = ',';
        }
    }

    /**
     * Writes no separator; each caller handles commas before calling it.
     */
    private void writeStringInternal(String value) {
        String encoded = JSONUtil.encodeJsonString(value);
        byte[] bytes = encoded.getBytes(StandardCharsets.UTF_8);
        ensureBuffer(bytes.length);
        System.arraycopy(bytes, 0, buffer, front, bytes.length);
        front += bytes.length;
    }

    @Override
    public String toString() {
        // Includes the pending closers, just as getJson does.
        return new String(getJson(), StandardCharsets.UTF_8);
    }

    /**
     * A {@link JsonBuilder} state that records the current buffer length.
     * This can be used to restore to the exact previous state of a {@link JsonBuilder}.
     */
    public class JsonBuilderState {
        /**
         * Array length at save time, compared in restore to detect growth.
         */
        private int length;
        private int front;
        private int back;
        /**
         * Copy of the pending closers, since later opens overwrite the tail of the array.
         */
        private byte[] closers;

        private JsonBuilderState() {
            this.length = buffer.length;
            this.front = JsonBuilder.this.front;
            this.back = JsonBuilder.this.back;
            this.closers = new byte[this.length - this.back];
            System.arraycopy(buffer, this.back, this.closers, 0, this.closers.length);
        }

        /**
         * Regains the state of the {@link JsonBuilder} from the time when {@link #save()} was called.
         */
        public void restore() {
            // Growth shifts the closer region up by the length difference, so the saved back is
            // offset by delta; e.g. saved at length 128 with back 127, and grown to 256, back
            // becomes 255 before the saved closers are written back.
            int delta = buffer.length - this.length;
            JsonBuilder.this.front = this.front;
            JsonBuilder.this.back = this.back + delta;
            System.arraycopy(closers, 0, buffer, JsonBuilder.this.back, closers.length);
        }
    }
}
