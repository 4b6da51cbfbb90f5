package strutil;

/**
 * Static string-building helpers: each joins its arguments in argument order, into a new
 * StringBuilder, onto a given one, or into a String.
 */
public final class StringConcat {
    public static StringBuilder builderWithLong(long n, String prefix, String suffix) {
        return new StringBuilder().append(prefix).append(n).append(suffix);
    }

    public static StringBuilder builderWithInt(int n, String prefix, String suffix) {
        return new StringBuilder().append(prefix).append(n).append(suffix);
    }

    public static String appendAndToString(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }
}
