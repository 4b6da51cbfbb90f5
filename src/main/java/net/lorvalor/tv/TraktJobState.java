package net.lorvalor.tv;

/**
 * The Trakt sync job as stored in the trakt_job_* settings.
 */
public final class TraktJobState {
    public String message;
    public String status;
    public boolean active;
    public boolean paused;
    public boolean stopRequested;
    public int current;
    public int total;
}
