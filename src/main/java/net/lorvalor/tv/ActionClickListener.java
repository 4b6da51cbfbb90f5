/*
 * Routes a button click to one of four MainActivity handlers, chosen by the kind fixed at
 * construction, passing along the activity, the bound button and the clicked view.
 */
package net.lorvalor.tv;

import android.view.View;
import android.widget.Button;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Button button;

    public ActionClickListener(MainActivity mainActivity, Button button, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 goes to onPlayClicked, 1 to onDeleteClicked and 2 to onShareClicked; every other
        // value, negative ones included, goes to onMenuClicked.
        switch (this.kind) {
            case 0:
                MainActivity.onPlayClicked(this.activity, this.button, view);
                return;
            case 1:
                MainActivity.onDeleteClicked(this.activity, this.button, view);
                return;
            case 2:
                MainActivity.onShareClicked(this.activity, this.button, view);
                return;
            default:
                MainActivity.onMenuClicked(this.activity, this.button, view);
                return;
        }
    }
}
