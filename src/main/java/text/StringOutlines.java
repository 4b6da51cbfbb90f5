package text;

/**
 * Static string-building helpers: each joins its arguments in argument order, onto a given
 * StringBuilder or into a String.
 */
public final class StringOutlines {
    public static String concat(String a, String b) {
        return a + b;
    }

    public static void appendBetween(StringBuilder sb, String prefix, long n, String suffix) {
        sb.append(prefix).append(n).append(suffix);
    }

    public static String appendAndBuild(StringBuilder sb, long n, String suffix) {
        return sb.append(n).append(suffix).toString();
    }
}
