/*
 * View click listener that forwards the wrapped Runnable and the clicked view to one of three
 * MainActivity handlers, chosen by kind.
 */
package net.lorvalor.tv;

import android.view.View;

public final class MainClickListener2 implements View.OnClickListener {
    public final int kind;
    public final Runnable action;

    public MainClickListener2(int kind, Runnable action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        // Kinds 0 and 1 have their own handlers. Every other value falls to onRunnableClick2.
        switch (kind) {
            case 0: {
                MainActivity.onRunnableClick0(action, v);
                break;
            }
            case 1: {
                MainActivity.onRunnableClick1(action, v);
                break;
            }
            default: {
                MainActivity.onRunnableClick2(action, v);
                break;
            }
        }
    }
}
