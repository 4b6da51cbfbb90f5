package net.lorvalor.tv;

import android.view.View;

/**
 * clickActionId 0 calls b and 1 calls D5. Any other value calls C5.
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
                MainActivity.b(this.activity, this.record, view);
                return;
            case 1:
                MainActivity.D5(this.activity, this.record, view);
                return;
            default:
                MainActivity.C5(this.activity, this.record, view);
        }
    }
}
