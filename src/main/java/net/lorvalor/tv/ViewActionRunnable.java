/*
 * Runnable that, when run, applies one of three static MainActivity actions to a single view.
 */
package net.lorvalor.tv;

import android.view.View;

public final class ViewActionRunnable implements Runnable {
    public final MainActivity activity;
    public final View view;
    public final int kind;

    public ViewActionRunnable(int kind, View view, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void run() {
        // Kind 0 calls requestViewFocus, 1 calls scrollToView, and any other value calls
        // updateViewState.
        switch (kind) {
            case 0:
                MainActivity.requestViewFocus(activity, view);
                break;
            case 1:
                MainActivity.scrollToView(activity, view);
                break;
            default:
                MainActivity.updateViewState(activity, view);
                break;
        }
    }
}
