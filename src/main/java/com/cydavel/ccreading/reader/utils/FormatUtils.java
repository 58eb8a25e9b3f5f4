/*
 * Formats a millisecond duration as a clock string and trims leading and trailing spaces from
 * text.
 */
package com.cydavel.ccreading.reader.utils;

public class FormatUtils {
    /**
     * Splits milliseconds into hours, minutes and seconds and drops leftover milliseconds; the
     * hour field appears only when nonzero, e.g. 65000 gives 01:05 and 3725000 gives 01:02:05.
     */
    public static String formatDuration(int duration) {
        int h = duration / (1000 * 60 * 60);
        int min = duration % (1000 * 60 * 60) / (1000 * 60);
        int s = duration % (1000 * 60) / 1000;

        if (h == 0) {
            return String.format("%02d:%02d", min, s);
        } else {
            return String.format("%02d:%02d:%02d", h, min, s);
        }
    }

    public static String trimSpaces(String text) {
        // Inside the brackets '*' and '|' are literal, so runs of those characters, full-width
        // spaces and whitespace are stripped at both ends; null or empty input returns an empty
        // string.
        String leadingSpaces = "^[　*| *| *|\\s*]*";
        String trailingSpaces = "[　*| *| *|\\s*]*$";
        String result = "";
        if (text != null && !"".equals(text)) {
            result = text.replaceAll(leadingSpaces, "");
            result = result.replaceAll(trailingSpaces, "");
        }
        return result;
    }
}
