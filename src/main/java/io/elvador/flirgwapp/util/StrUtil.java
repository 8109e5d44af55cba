/*
 * Static string helpers: emptiness checks, truncation, a Wi-Fi password check, tiered number
 * formatting, UTF-8 decoding and date formatting in the default locale.
 */
package io.elvador.flirgwapp.util;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class StrUtil {
    public final static boolean isValid(String str){
        if (str == null) return false;
        return !str.isEmpty();
    }

    /**
     * Truncates to at most maxLen chars; a negative maxLen reaches substring and throws
     * StringIndexOutOfBoundsException.
     */
    public final static String cut(String str, int maxLen) {
        if (str == null) return null;
        if (str.length() <= maxLen) return str;
        return str.substring(0, maxLen);
    }

    public final static boolean isValidWiFiPassword(String password) {
        if (!isValid(password)) return false;
        // Accepts 8 to 62 characters, each printable ASCII from space to tilde.
        if (password.length() < 8) return false;
        if (password.length() >= 63) return false;

        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (c < 0x20 || c > 0x7e) return false;
        }
        return true;
    }

    public final static String toString(double value) {
        // Larger values get fewer decimals: 1234.7 gives "1234", 12.34 gives "12.3", 0.5 gives
        // "0.50" and 0.005 gives "0.0050". Zero and negatives fall through to String.valueOf, e.g.
        // "-5.0". String.format uses the default locale, so the separator may be a comma.
        String s;
        if (value > 1000.0) {
            s = String.format("%d", (int)value);
        }
        else if (value > 10.0) {
            s = String.format("%.01f", value);
        }
        else if (100*value > 1) {
            s = String.format("%.02f", value);
        }
        else if (10000*value > 1) {
            s = String.format("%.04f", value);
        }
        else {
            s = String.valueOf(value);
        }
        return s;
    }

    public final static String toUTF8String(byte[] bb) {
        String str;
        try {
            str = new String(bb, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            str = "";
        }

        return str;
    }

    public static String formatDate(Date d) {
        return DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(d);
    }

    public static String formatDateTime(Date d) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.getDefault()).format(d);
    }


}
