/*
 * Runnable that passes a MainActivity, a MediaEntry, a FrameLayout and a TextView to one of two
 * MainActivity layout handlers.
 */
package net.lorvalor.tv;

import android.widget.FrameLayout;
import android.widget.TextView;

public final class MainLayoutTask implements Runnable {
    public final int kind;

    public final MainActivity activity;

    public final MediaEntry section;

    public final FrameLayout layout;

    public final TextView title;

    public MainLayoutTask(MainActivity activity, MediaEntry section, FrameLayout layout, TextView title, int kind) {
        this.kind = kind;

        this.activity = activity;
        this.section = section;
        this.layout = layout;
        this.title = title;
    }

    @Override
    public final void run() {
        // Kind 0 runs onLayoutTask0. Any other value runs onLayoutTask1, so an unexpected kind is
        // not rejected.
        switch (kind) {
            case 0: {
                MainActivity.onLayoutTask0(activity, section, layout, title);
                break;
            }
            default: {
                MainActivity.onLayoutTask1(activity, section, layout, title);
                break;
            }
        }
    }
}
