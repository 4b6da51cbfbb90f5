package net.lorvalor.tv;

/**
 * The catalogue database a channel offers (AppSession.findDatabaseCandidate): its message, size,
 * file name and caption, whether it is encrypted, and the summary of the candidates seen.
 */
public final class DatabaseCandidateInfo {
    public final long messageId;
    public final long size;
    public final String name;
    public final String summary;
    public final String caption;
    public final boolean encrypted;

    public DatabaseCandidateInfo(long messageId, long size, String name, String summary, String caption, boolean encrypted) {
        this.messageId = messageId;
        this.size = size;
        this.name = name;
        this.summary = summary;
        this.caption = caption;
        this.encrypted = encrypted;
    }
}
