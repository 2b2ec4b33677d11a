package jp.quavalor.popinfo.sdk;

import android.util.Base64;

import java.io.IOException;

/**
 * Standard Base64, the encoding of the "message" text in push and polled messages.
 */
final class Base64Codec {
    /**
     * Malformed input is reported as an IOException.
     */
    static byte[] decode(String string) throws IOException {
        try {
            return Base64.decode(string, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Encodes on one line, without line breaks.
     */
    static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
