package tangram.lib;

import java.text.Normalizer;

/**
 * Null-safe string helpers.
 */
public class Str {

    /**
     * Utility class.
     */
    private Str() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNonEmpty(String s) {
        return !isNullOrEmpty(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * null -> ""
     */
    public static String safe(String s) {
        return s == null ? "" : s;
    }

    /**
     * Oracle NVL, where an empty string counts as null.
     */
    public static String nvl(String s, String defaultValue) {
        return isNonEmpty(s) ? s : defaultValue;
    }

    /**
     * First n characters.
     */
    public static String take(String s, int n) {
        // s must not be null; n must not be negative.
        return s.length() <= n ? s : s.substring(0, n);
    }

    /**
     * Last n characters.
     */
    public static String takeLast(String s, int n) {
        return s.length() <= n ? s : s.substring(s.length() - n);
    }

    /**
     * Without the last n characters.
     */
    public static String dropLast(String s, int n) {
        // n at least the length gives "".
        return s.length() <= n ? "" : s.substring(0, s.length() - n);
    }

    /**
     * Exactly size characters: padded with spaces on the right, or cut.
     */
    public static String pad(String s, int size) {
        // format pads and take cuts: ("ab", 4) -> "ab  ", ("abcdef", 4) -> "abcd".
        return take(String.format("%-" + size + "s", safe(s)), size);
    }

    /**
     * a + separator + b, the separator only between two non-empty parts.
     */
    public static String join(String a, String separator, String b) {
        // A null or empty a gives b, with null turned into "".
        if (isNullOrEmpty(a)) return safe(b);
        if (isNullOrEmpty(b)) return a;
        return a + separator + b;
    }

    public static boolean oneOf(String s, String... values) {
        for (String v : values) {
            // Calls equals on the listed value, so a null s never matches.
            if (v.equals(s)) return true;
        }
        return false;
    }

    public static String upper(String s) {
        return safe(s).toUpperCase();
    }

    /**
     * Upper case without diacritics, "Žiar" -> "ZIAR".
     */
    public static String asciiUpper(String s) {
        // NFD splits each letter from its combining marks, and \p{M} removes the marks.
        return Normalizer.normalize(upper(s), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /**
     * s when the condition holds, else "".
     */
    public static String takeIf(boolean condition, String s) {
        return condition ? s : "";
    }

}
