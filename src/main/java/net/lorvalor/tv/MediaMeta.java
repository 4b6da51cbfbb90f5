/*
 * How a library bot delivers an entry: the bot, the source item and library ids, the /file
 * command and how the match was made. Negative ids become 0, and every text field is trimmed with
 * its leading @ signs removed.
 */
package net.lorvalor.tv;

public final class MediaMeta {

    public static final MediaMeta EMPTY = new MediaMeta("", 0L, 0L, "", "");

    public final long sourceItemId;

    public final long libraryId;

    public final String botUsername;

    public final String botCommand;

    public final String matchSource;

    public MediaMeta(String botUsername, long sourceItemId, long libraryId, String botCommand, String matchSource) {
        this.sourceItemId = Math.max(0L, sourceItemId);
        this.libraryId = Math.max(0L, libraryId);
        this.botUsername = stripLeadingAt(botUsername);
        this.botCommand = stripLeadingAt(botCommand);
        this.matchSource = stripLeadingAt(matchSource);
    }

    public static String stripLeadingAt(String str) {
        String trim = str == null ? "" : str.trim();
        while (trim.startsWith("@")) {
            trim = trim.substring(1).trim();
        }
        return trim;
    }


}
