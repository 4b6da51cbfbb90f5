package net.lorvalor.tv;

/**
 * Static string-building helpers for labelled values: each joins its arguments in argument order,
 * into a new StringBuilder, onto a given one, or into a String.
 */
public final class TextFormat {
    public static StringBuilder labelled(String a, String b, String c) {
        return new StringBuilder().append(a).append(b).append(c);
    }

    public static StringBuilder labelledNumber(long n, String prefix, String suffix) {
        return new StringBuilder().append(prefix).append(n).append(suffix);
    }

    public static void appendLabelled(StringBuilder sb, String prefix, long n, String suffix) {
        sb.append(prefix).append(n).append(suffix);
    }

    public static void appendWithLabels(StringBuilder sb, String prefix, long n, String suffix) {
        sb.append(prefix).append(n).append(suffix);
    }

    public static String concat(String a, String b) {
        return a + b;
    }
}
