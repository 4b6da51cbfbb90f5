/*
 * Sends each focus change to one of two static MainActivity handlers, chosen by kind: kind 0 goes
 * to the first, and any other value goes to the default.
 */
package net.lorvalor.tv;

import android.view.View;

public final class FocusChangeHandler2 implements View.OnFocusChangeListener {
    public final int kind;
    public final MainActivity activity;

    public FocusChangeHandler2(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View v, boolean z) {
        // Any kind other than 0 takes the default handler.
        switch (kind) {
            case 0:
                MainActivity.handleFocusChangeKind0(v, this.activity, z);
                break;
            default:
                MainActivity.handleFocusChangeDefault(v, this.activity, z);
                break;
        }
    }
}
