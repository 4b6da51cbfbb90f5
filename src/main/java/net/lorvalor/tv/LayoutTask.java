/*
 * Runnable that defers one of two MainActivity label-layout routines and holds the activity,
 * container, text view, media entry and text they need. Kind 0 styles a compact overlay label; any
 * other kind applies the compact label height.
 */
package net.lorvalor.tv;

import android.widget.FrameLayout;
import android.widget.TextView;

public final class LayoutTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final FrameLayout layout;
    public final TextView view;
    public final MediaEntry item;
    public final String text;

    public LayoutTask(MainActivity activity, FrameLayout layout, TextView view, MediaEntry item, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.layout = layout;
        this.view = view;
        this.item = item;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.styleCompactOverlayLabelLambda(activity, layout, view, item, text);
                return;
            default:
                MainActivity.applyCompactLabelHeightLambda(activity, layout, view, item, text);
                return;
        }
    }
}
