/*
 * Wraps one of four MainActivity actions as a Runnable, so it can be posted and run later with
 * arguments captured now. Each constructor's parameter types fix the mode, and its arguments go
 * into shared untyped slots. run() switches on the mode, casts the slots back to the types that
 * constructor took, and calls the matching static action with the activity.
 */
package net.lorvalor.tv;

import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Callable;

public final class DeferredActionRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    // Arguments are stored untyped and cast back according to the mode.
    public final Object primaryArg;
    public final TextView label;
    public final Object tertiaryArg;
    public final Object secondaryArg;
    public final Object quaternaryArg;
    /**
     * Mode 0 takes a button, a label, a string, a second text view and a follow-up Runnable, and
     * passes them to the first action in that order.
     */
    public DeferredActionRunnable(MainActivity activity, Button primaryArg, TextView label, String tertiaryArg, TextView secondaryArg, Runnable quaternaryArg) {
        this.mode = 0;
        this.activity = activity;
        this.primaryArg = primaryArg;
        this.label = label;
        this.tertiaryArg = tertiaryArg;
        this.secondaryArg = secondaryArg;
        this.quaternaryArg = quaternaryArg;
    }
    
    /**
     * Mode 3 uses the same slots as mode 0, except that the string slot holds a Callable. run()
     * reaches this mode through its default branch.
     */
    public DeferredActionRunnable(MainActivity activity, Callable<?> tertiaryArg, Button primaryArg, TextView label, TextView secondaryArg, Runnable quaternaryArg) {
        this.mode = 3;
        this.activity = activity;
        this.tertiaryArg = tertiaryArg;
        this.primaryArg = primaryArg;
        this.label = label;
        this.secondaryArg = secondaryArg;
        this.quaternaryArg = quaternaryArg;
    }

    /**
     * Mode 2: the secondary slot holds a ChatTarget and the quaternary slot holds
     * SharedPreferences, so slot names say nothing about the kind of value stored.
     */
    public DeferredActionRunnable(MainActivity activity, ChatTarget secondaryArg, SharedPreferences quaternaryArg, TextView label, Button primaryArg, String tertiaryArg) {
        this.mode = 2;
        this.activity = activity;
        this.secondaryArg = secondaryArg;
        this.quaternaryArg = quaternaryArg;
        this.label = label;
        this.primaryArg = primaryArg;
        this.tertiaryArg = tertiaryArg;
    }

    /**
     * Mode 1 takes a media entry, probe info, a list and a layout, and the list reaches the action
     * as a raw List.
     */
    public DeferredActionRunnable(MainActivity activity, MediaEntry primaryArg, ProbeInfo secondaryArg, List<?> tertiaryArg, TextView label, LinearLayout quaternaryArg) {
        this.mode = 1;
        this.activity = activity;
        this.primaryArg = primaryArg;
        this.secondaryArg = secondaryArg;
        this.tertiaryArg = tertiaryArg;
        this.label = label;
        this.quaternaryArg = quaternaryArg;
    }

    @Override
    public final void run() {
        // Each cast succeeds because the same constructor that stored those types also set the
        // mode. Adding a mode therefore needs a new constructor and a new case together.
        switch (mode) {
            case 0:
                MainActivity.runDeferredAction0(activity, (Button) primaryArg, label, (String) tertiaryArg, (TextView) secondaryArg, (Runnable) quaternaryArg);
                break;
            case 1:
                MainActivity.runDeferredAction1(activity, (MediaEntry) primaryArg, (ProbeInfo) secondaryArg, (List) tertiaryArg, label, (LinearLayout) quaternaryArg);
                break;
            case 2:
                MainActivity.runDeferredAction2(activity, (ChatTarget) secondaryArg, (SharedPreferences) quaternaryArg, label, (Button) primaryArg, (String) tertiaryArg);
                break;
            // Mode 3 is the only other value any constructor sets.
            default:
                MainActivity.runDeferredAction3(activity, (Callable) tertiaryArg, (Button) primaryArg, label, (TextView) secondaryArg, (Runnable) quaternaryArg);
        }
    }
}
