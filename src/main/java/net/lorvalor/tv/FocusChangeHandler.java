/*
 * Focus listener that forwards each focus change to one of two static MainActivity handlers,
 * passing the view, the new focus flag and the group captured at construction.
 */
package net.lorvalor.tv;

import android.view.View;
import android.view.ViewGroup;

public final class FocusChangeHandler implements View.OnFocusChangeListener {
    public final int mode;
    public final MainActivity activity;
    public final ViewGroup group;

    public FocusChangeHandler(MainActivity activity, ViewGroup group, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.group = group;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // Mode 0 selects the group handler; any other value selects the child handler.
        switch (mode) {
            case 0:
                MainActivity.handleGroupFocusChange(activity, group, view, hasFocus);
                break;
            default:
                MainActivity.handleGroupChildFocusChange(activity, group, view, hasFocus);
                break;
        }
    }
}
