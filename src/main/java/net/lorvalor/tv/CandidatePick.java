package net.lorvalor.tv;

/**
 * The database file AppSession.selectDatabaseCandidate chose in a channel, with a summary of the
 * candidates it weighed (shown when the choice cannot be imported).
 */
public final class CandidatePick {
    public final TelegramFile candidate;
    public final String summary;

    public CandidatePick(TelegramFile candidate, String summary) {
        this.candidate = candidate;
        this.summary = summary;
    }
}
