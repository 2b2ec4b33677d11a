package jp.talsafen.famimawifi.util;

import android.util.Patterns;

/**
 * 入力値のチェック
 */
public class ServerUtil {

    /**
     * True when the text holds a double-byte (full-width) character: any character outside ASCII
     * except the half-width katakana U+FF61-U+FF9F.
     */
    public static boolean isUseDoubleBytes(String str) {
        if (str == null) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c > 0x7f && !(c >= 0xff61 && c <= 0xff9f)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the whole text has the form of an e-mail address (Patterns.EMAIL_ADDRESS).
     */
    public static boolean checkEmailAddress(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
