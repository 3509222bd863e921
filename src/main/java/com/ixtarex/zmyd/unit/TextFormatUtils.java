/*
 * Static helpers that turn server values into display text and check form input against fixed
 * patterns. Every check returns false for null.
 */
package com.ixtarex.zmyd.unit;

import android.text.TextUtils;
import android.util.Patterns;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Money and time texts, and checks of what the user typed into forms.
 */
public class TextFormatUtils {
    private static final String DEFAULT_TIME_PATTERN = "yyyy-MM-dd HH:mm";

    /**
     * "¥ " and two decimals, e.g. 0 gives "¥ 0.00" (the confirm screens look for "0.00" to tell a
     * zero amount due).
     */
    public static String formatCurrency(float amount) {
        return "¥ " + DecimalFormatter.format(amount, "##0.00");
    }

    /**
     * Turns the server's Unix seconds into a date text in the given pattern; an empty pattern
     * means "yyyy-MM-dd HH:mm". A value that is not a number is returned as it came.
     */
    public static String formatUnixSeconds(String unixSeconds, String pattern) {
        try {
            // Seconds are multiplied by 1000 because Date takes milliseconds; "0" formats as the
            // epoch in the device's time zone.
            Date date = new Date(Long.parseLong(unixSeconds) * 1000L);
            return new SimpleDateFormat(TextUtils.isEmpty(pattern) ? DEFAULT_TIME_PATTERN : pattern, Locale.CHINA).format(date);
        } catch (NumberFormatException e) {
            return unixSeconds;
        }
    }

    public static String formatUnixTime(String unixSeconds, String pattern) {
        return formatUnixSeconds(unixSeconds, pattern);
    }

    /**
     * 11 digits starting with 1, e.g. 13812345678.
     */
    public static boolean isMobileNumber(String text) {
        // The second digit must be 3 to 9, so 12812345678 fails.
        return matches(text, "1[3-9]\\d{9}");
    }

    public static boolean isBankCard(String text) {
        return matches(text, "\\d{16,19}");
    }

    /**
     * The 18-character ID number (last one a digit or X) or the old 15-digit one.
     */
    public static boolean isIdCard(String text) {
        // String.matches needs the whole text to match one of the two alternatives, so 16 digits
        // fail both.
        return matches(text, "\\d{17}[\\dXx]|\\d{15}");
    }

    public static boolean isChineseOrLetters(String text) {
        // Only the basic CJK ideograph block and ASCII letters pass; spaces and digits fail.
        return matches(text, "[\\u4e00-\\u9fa5a-zA-Z]+");
    }

    public static boolean isEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /**
     * Six digits, not starting with 0.
     */
    public static boolean isPostalCode(String text) {
        return matches(text, "[1-9]\\d{5}");
    }

    private static boolean matches(String text, String regex) {
        // String.matches anchors the regex at both ends, so a partial match is not enough.
        return text != null && text.matches(regex);
    }
}
