/*
 * Wraps one of three activity calls in a Runnable, with kind choosing the target and the generic
 * first, second and id fields cast to the types that target expects. The four-argument constructor
 * fixes kind to 1, so its callers reach showMediaActions without passing a kind.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Spinner;

import java.util.ArrayList;

public final class ActivityDialogTask implements Runnable {
    public final int kind;
    public final Activity activity;
    public final Object first;
    public final long id;
    public final Object second;

    public ActivityDialogTask(Activity activity, Object first, long id, Object second, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.first = first;
        this.id = id;
        this.second = second;
    }

    @Override
    public final void run() {
        // The casts are not checked at construction, so a task whose objects don't match its kind
        // fails with ClassCastException only when it runs.
        switch (this.kind) {
            case 0:
                MainActivity.fillPlaylistSpinner((MainActivity) this.activity, (Spinner) this.first, this.id, (ArrayList) this.second);
                return;
            case 1:
                MainActivity.showMediaActions((MainActivity) this.activity, this.id, (MediaEntry) this.first, (MediaEntry) this.second);
                return;
            default:
                // Kind 2 and any other value need a MusicPlayerActivity, unlike the MainActivity
                // cases above.
                MusicPlayerActivity.createPlaylistInRepository((MusicPlayerActivity) this.activity, (String) this.first, this.id, (AlertDialog) this.second);
                return;
        }
    }

    public ActivityDialogTask(MainActivity activity, long id, MediaEntry first, MediaEntry second) {
        this.kind = 1;
        this.activity = activity;
        this.id = id;
        this.first = first;
        this.second = second;
    }
}
