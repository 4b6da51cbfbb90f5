package app.strings;

/**
 * Static string-building helpers: each joins its arguments in argument order, into a new
 * StringBuilder or into a String (the number after its prefix).
 */
public final class StringFormatter {
    public static StringBuilder concat(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }

    public static String prefixed(int n, String prefix) {
        return prefix + n;
    }
}
