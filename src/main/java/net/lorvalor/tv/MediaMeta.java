/*
 * An immutable media metadata holder. Negative times become 0, and every text field is trimmed
 * with its leading @ signs removed.
 */
package net.lorvalor.tv;

public final class MediaMeta {

    public static final MediaMeta EMPTY = new MediaMeta("", 0L, 0L, "", "");

    public final long startMs;

    public final long durationMs;

    public final String title;

    public final String originalTitle;

    public final String subtitle;

    public MediaMeta(String str, long start, long duration, String str2, String str3) {
        this.startMs = Math.max(0L, start);
        this.durationMs = Math.max(0L, duration);
        this.title = stripLeadingAt(str);
        this.originalTitle = stripLeadingAt(str2);
        this.subtitle = stripLeadingAt(str3);
    }

    public static String stripLeadingAt(String str) {
        String trim = str == null ? "" : str.trim();
        while (trim.startsWith("@")) {
            trim = trim.substring(1).trim();
        }
        return trim;
    }


}
