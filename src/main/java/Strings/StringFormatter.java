package Strings;

/**
 * Static string-building helper: joins its arguments in argument order.
 */
public final class StringFormatter {
    public static String concat(String a, String b) {
        return a + b;
    }
}
