package net.lorvalor.tv;

/**
 * What the Trakt settings panel shows, read together off the UI thread: the account, the plan
 * limits and the sync job.
 */
public final class SyncResult {
    public final TraktAccount account;
    public final TraktLimits limits;
    public final TraktJobState job;

    public SyncResult(TraktAccount account, TraktLimits limits, TraktJobState job) {
        this.account = account;
        this.limits = limits;
        this.job = job;
    }
}
