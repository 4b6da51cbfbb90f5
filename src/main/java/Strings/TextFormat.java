/*
 * Builds text by joining values in argument order, either straight into a String or through a
 * StringBuilder. The builder helpers fit together: startBuilder, builderOf, builder, startFields,
 * builderWithLong and formatPartArgs return a builder. appendAll extends a builder in place, and
 * finish, appendAndBuild, build and appendWrapped append their last pieces and return the
 * builder's whole text. readText trims an EditText's content.
 */
package Strings;

import android.widget.EditText;

/**
 * Static string-building helpers: each joins its arguments in argument order, either into a new
 * StringBuilder, onto a given one, or into a String. readText reads an input field.
 */
public final class TextFormat {
    public static String concat(String a, String b) {
        // Java string concatenation writes a null argument as the text null, so concat(null, "x")
        // gives "nullx".
        return a + b;
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    /**
     * With no parts the builder starts empty; a null array throws NullPointerException in the
     * loop.
     */
    public static StringBuilder startBuilder(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) sb.append(part);
        return sb;
    }

    public static void appendAll(StringBuilder sb, String a, String b, String c, String d) {
        // Changes the caller's builder in place and returns nothing, so the caller keeps using the
        // same builder.
        sb.append(a).append(b).append(c).append(d);
    }

    public static String finish(StringBuilder sb, String a, String b) {
        // The result includes what sb already held: sb with "a", then "b" and "c", gives "abc",
        // and sb keeps that text.
        return sb.append(a).append(b).toString();
    }

    public static StringBuilder builderWithLong(long n, String prefix, String suffix) {
        // The long is written in decimal: n = -5, prefix "[", suffix "]" gives "[-5]".
        return new StringBuilder().append(prefix).append(n).append(suffix);
    }

    public static String concatInt(int n, String prefix) {
        // The prefix comes first whatever the parameter order: concatInt(7, "id=") gives "id=7".
        return prefix + n;
    }

    public static String prefixNumber(int n, String prefix) {
        return prefix + n;
    }

    public static StringBuilder builderOf(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }

    public static String wrapNumber(int n, String prefix, String suffix) {
        return prefix + n + suffix;
    }

    public static String appendAndBuild(StringBuilder sb, String a, String suffix) {
        return sb.append(a).append(suffix).toString();
    }

    public static String appendAndBuild(StringBuilder sb, int n, String suffix) {
        return sb.append(n).append(suffix).toString();
    }

    public static StringBuilder builder(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }

    public static String build(StringBuilder sb, long n, String suffix) {
        return sb.append(n).append(suffix).toString();
    }

    public static String surround(int n, String prefix, String suffix) {
        return prefix + n + suffix;
    }

    public static String surround(String a, String b, String c) {
        return a + b + c;
    }

    public static String appendWrapped(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    public static StringBuilder formatPartArgs(int n, String prefix, String suffix) {
        // Returns the builder unfinished, so more can be appended before toString.
        return new StringBuilder().append(prefix).append(n).append(suffix);
    }

    public static String formatPartReason(int n, String prefix, String suffix) {
        return prefix + n + suffix;
    }

    public static String statusLine(String a, String b) {
        return a + b;
    }

    public static String format(String a, String b) {
        return a + b;
    }

    public static String concatPair(String a, String b) {
        return a + b;
    }

    public static String joinFields(String a, String b, String c) {
        return a + b + c;
    }

    public static StringBuilder startFields(String a, String b, String c) {
        return new StringBuilder().append(a).append(b).append(c);
    }

    // The field's text without surrounding blanks, so a blank entry reads as empty.
    public static String readText(EditText e) {
        return e.getText().toString().trim();
    }
}
