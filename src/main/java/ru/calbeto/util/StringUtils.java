/*
 * Static string helpers for ids, number formatting, truncation, splitting and a reversible newline
 * escaping scheme. Most helpers check the input with isBlank first and return null, empty or
 * whitespace-only input unchanged. The escaping pair works on the marker "#-#": encodeNewlines and
 * escapeSeparators turn line breaks into it, and unescapeNewlines and unescapeSeparators undo
 * those steps in reverse order.
 */
package ru.calbeto.util;

import android.text.TextUtils;

import java.util.UUID;
import java.util.Vector;

import ru.calbeto.maximaclient.util.DoubleUtils;

public final class StringUtils {

    /**
     * Removes every dash from a random UUID, leaving 32 hex characters; the loop ends when indexOf
     * returns -1.
     */
    public final static String generateUuid() {
        final StringBuilder uuidStr = new StringBuilder(UUID.randomUUID().toString());
        int idx = uuidStr.indexOf("-");
        while (idx > 0) {
            uuidStr.deleteCharAt(idx);
            idx = uuidStr.indexOf("-");
        }
        return uuidStr.toString();
    }

    /**
     * Whole values lose the fraction, so 3.0 gives "3". Other values are formatted with dec
     * places, or six places when dec is not positive, and a comma separator from the default
     * locale is swapped for decSep.
     */
    public static String formatDouble(double value, char decSep, int dec) {
        String defConfig = String.valueOf(value);
        if (DoubleUtils.isZero(value - (int) value)) {
            defConfig = String.valueOf((int) value);
        } else if (dec > 0) {
            defConfig = String.format("%." + dec + "f", value).replace(',', decSep);
        } else {
            defConfig = String.format("%f", value).replace(',', decSep);
        }
        return defConfig;
    }

    /**
     * Truncates rather than rounds: 3.14159 with dec 2 keeps "3.14". With 3.0 and dec 0 the cut
     * gives "3.", and the trailing dot is then dropped to give "3".
     */
    public static String formatDecimal(final double value, final int dec) {
        String v = String.valueOf(value).replace(',', '.');
        if (v.length() - v.indexOf('.') > dec + 1) {
            v = v.substring(0, v.indexOf('.') + dec + 1);
        }
        if (v.endsWith(".")) {
            v = v.substring(0, v.length() - 1);
        }
        return v;
    }

    public static String padTwoDigits(final int n) {
        // Values 0 to 9 get a leading zero, so 7 gives "07" while 12 stays "12".
        return n < 10 ? "0" + String.valueOf(n) : String.valueOf(n);
    }

    public static String ellipsize(int ellipsizeTo, String str) {
        if (!isBlank(str) && str.length() > ellipsizeTo) {
            // The result can be ellipsizeTo plus three characters long, because the dots are added
            // after the cut.
            str = str.substring(0, ellipsizeTo) + "...";
        }
        return str;
    }

    public static String formatLong(long n) {
        return n < 10 ? padTwoDigits((int) n) : String.valueOf(n);
    }

    public static String truncate(String str, int maxSize) {
        if (!isBlank(str) && str.length() > maxSize) {
            str = str.substring(0, maxSize);
        }
        return str;
    }

    /**
     * The unescape methods recognise only "#-#" and "#\#" as newline markers, so any other
     * newLineRepl cannot be turned back into line breaks by them.
     */
    public static String encodeNewlines(String str, String newLineRepl) {
        if (!isBlank(str)) {
            // escape existing markers first, then replace line breaks
            str = str.replace("#-#", "##--##");
            str = str.replace("\n", newLineRepl);
        }
        return str;
    }

    /**
     * With exceptEmpty, empty pieces are dropped: "a,,b" split on "," gives [a, b] rather than [a,
     * , b]. An empty input or regex yields an empty vector, never null.
     */
    public static Vector<String> split(String input, String regex, boolean exceptEmpty) {
        Vector<String> v = new Vector<>();
        if (!TextUtils.isEmpty(input) && !TextUtils.isEmpty(regex)) {
            for (String s : input.split(regex)) {
                if (exceptEmpty) {
                    if (!TextUtils.isEmpty(s)) {
                        v.add(s);
                    }
                } else {
                    v.add(s);
                }
            }
        }
        return v;
    }

    public static final boolean isEmptySequence(CharSequence sequence) {
        return isBlank("" + sequence);
    }

    public static final boolean isBlank(String s) {
        // True for null, for the empty string and for strings that trim to empty, such as "  \t".
        return (s == null) || (s.equalsIgnoreCase("")) || (s.trim().equalsIgnoreCase(""));
    }

    /**
     * The conjunction is added only when predicate holds, but s is always appended. The return
     * value tells whether the builder now holds non-blank text.
     */
    public static boolean appendIf(StringBuilder sb, String s, String conjunction, boolean predicate) {
        if (predicate) {
            sb.append(conjunction);
        }
        sb.append(s);
        return !isBlank(sb.toString());
    }

    public static String unescapeSeparators(String str) {
        if (!isBlank(str)) {
            // Both newline markers become spaces here. "##--##" contains no "#-#", so the earlier
            // replacements leave the doubled form intact until it is restored last.
            str = str.replace("#\\#", " ");
            str = str.replace("#-#", " ");
            str = str.replace("##--##", "#-#");
        }
        return str;
    }

    public static String unescapeNewlines(String str) {
        if (!isBlank(str)) {
            // Example: "a##--##b#-#c" becomes "a##--##b\nc" and then "a#-#b\nc", which is the
            // input encodeNewlines started from.
            str = str.replace("#\\#", "\n");
            str = str.replace("#-#", "\n");
            str = str.replace("##--##", "#-#");
        }
        return str;
    }

    public static String escapeSeparators(String str) {
        return encodeNewlines(str, "#-#");
    }
}
