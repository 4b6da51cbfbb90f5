/*
 * Runnable that scrolls a ScrollView when run. Mode 0 goes to the top through
 * MainActivity.scrollToTop, and any other mode goes to the bottom.
 */
package net.lorvalor.tv;

import android.widget.ScrollView;

public final class ScrollTask implements Runnable {
    public final int mode;
    public final ScrollView view;

    public ScrollTask(ScrollView view, int mode) {
        this.view = view;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity.scrollToTop(view);
                break;
            default:
                MainActivity.scrollToBottom(view);
                break;
        }
    }
}
