/*
 * Runnable that closes the shared progress dialog and then opens a stream for the stored
 * CastTarget in the stored Activity, both through static TvStreamingSupport calls. The dialog is
 * dismissed first, so it is gone before the stream screen opens.
 */
package net.lorvalor.tv;

import android.app.Activity;

public final class ActivityTaskDispatcher implements Runnable {
    public final int selector;
    public final Activity activity;
    public final CastTarget workItem;

    public ActivityTaskDispatcher(Activity activity2, CastTarget castTarget, int i) {
        this.selector = i;
        this.activity = activity2;
        this.workItem = castTarget;
    }

    @Override
    public final void run() {
        // Case 0 and the default branch make the same two calls in the same order, so every
        // selector value behaves alike.
        switch (this.selector) {
            case 0:
                TvStreamingSupport.dismissProgressDialog();
                TvStreamingSupport.openStreamFromInfo(this.activity, this.workItem);
                return;
            default:
                TvStreamingSupport.dismissProgressDialog();
                TvStreamingSupport.openStreamFromInfo(this.activity, this.workItem);
                return;
        }
    }
}
