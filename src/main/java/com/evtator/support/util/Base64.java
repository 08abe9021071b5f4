package com.evtator.support.util;

import java.io.UnsupportedEncodingException;

/**
 * Base64 (RFC 4648, standard alphabet with padding) for bytes and for text in a given charset.
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    /** Decodes, ignoring line breaks and other whitespace. */
    public static byte[] decode(byte[] data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }

    /** Encodes the UTF-8 bytes of a text. */
    public static String encode(String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Encodes the bytes of a text in the given charset. */
    public static String encode(String text, String charset) throws UnsupportedEncodingException {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(charset));
    }

    /** Decodes to bytes and reads them as text in the given charset. */
    public static String decode(String text, String charset) throws UnsupportedEncodingException {
        return new String(java.util.Base64.getMimeDecoder().decode(text), charset);
    }
}
