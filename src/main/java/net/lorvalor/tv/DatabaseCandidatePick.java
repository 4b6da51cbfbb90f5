package net.lorvalor.tv;

/**
 * The database file chosen among a channel's messages, with a one-line summary of the candidates
 * seen, for the messages shown when the import cannot use it.
 */
public final class DatabaseCandidatePick {
    public final TelegramFile candidate;
    public final String summary;

    public DatabaseCandidatePick(TelegramFile candidate, String summary) {
        this.candidate = candidate;
        this.summary = summary;
    }
}
