package net.lorvalor.tv;

import android.view.View;

/**
 * clickActionId 0 calls playOfflineDownload and 1 calls cancelOfflineDownload. Any other value
 * calls confirmRemoveDownload.
 */
public final class ActivityClickListener implements View.OnClickListener {
    public final int clickActionId;
    public final DownloadRecord record;
    public final MainActivity activity;

    public ActivityClickListener(MainActivity activity, DownloadRecord record, int clickActionId) {
        this.clickActionId = clickActionId;
        this.activity = activity;
        this.record = record;
    }

    // Inoltra il click al gestore di MainActivity scelto da clickActionId.
    @Override
    public final void onClick(View view) {
        // Each handler receives the activity, the record given at construction and the clicked
        // view.
        switch (this.clickActionId) {
            case 0:
                MainActivity.playOfflineDownload(this.activity, this.record, view);
                return;
            case 1:
                MainActivity.cancelOfflineDownload(this.activity, this.record, view);
                return;
            default:
                MainActivity.confirmRemoveDownload(this.activity, this.record, view);
        }
    }
}
