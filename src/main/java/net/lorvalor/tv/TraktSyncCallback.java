package net.lorvalor.tv;

import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows a sync started from the Trakt settings panel: each message, the failure and the outcome
 * are posted to owner.main as UiActionTask kinds 10, 11 and 12 with the panel's views.
 */
public final class TraktSyncCallback implements AuthListener, PlaybackListener {
    public final MainActivity owner;
    public final TextView statusText;
    public final ProgressBar progressBar;
    public final TextView detailText;

    public TraktSyncCallback(MainActivity owner, TextView statusText, ProgressBar progressBar, TextView detailText) {
        this.owner = owner;
        this.statusText = statusText;
        this.progressBar = progressBar;
        this.detailText = detailText;
    }

    @Override
    public void onMessage(String message) {
        this.owner.main.post(new UiActionTask(this, message, "Sincronizzazione Trakt in corso...", this.statusText, this.detailText, 10));
    }

    @Override
    public void onProgress(String message) {
        onMessage(message);
    }

    @Override
    public void onError(String message) {
        this.owner.main.post(new UiActionTask(this, message, this.statusText, this.progressBar, this.detailText, 11));
    }

    @Override
    public void onResult(TraktAccount account) {
        this.owner.main.post(new UiActionTask(this, account, this.statusText, this.progressBar, this.detailText, 12));
    }
}
