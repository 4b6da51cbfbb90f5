/*
 * Runnable that stores up to six untyped arguments plus a Serializable payload. When run, it casts
 * them to the types that a MainActivity or PlayerActivity handler expects. The caller must pair
 * kind with values of matching types, because nothing checks them before run.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MultiArgTask implements Runnable {
    public final int kind;

    public final Activity activity;

    public final Object first;

    public final Object second;

    public final Object third;

    public final Object fourth;

    public final Object fifth;

    public final Object sixth;

    public final Serializable payload;

    public MultiArgTask(Activity activity, Object first, Object second, Object third, Object fourth, Object fifth, Object sixth, Serializable payload, int kind) {
        this.kind = kind;

        this.activity = activity;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.sixth = sixth;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Kind 0 expects a MainActivity, a ProgressBar, a TextView, a LinearLayout, three Buttons
        // and a Runnable[] payload. Every other kind expects a PlayerActivity, an AtomicBoolean,
        // an ActivityState, an ArrayList, a MediaMeta, two Strings and a String payload. A
        // non-null value of the wrong type throws ClassCastException here.
        switch (kind) {
            case 0: {
                MainActivity.onProgressLayoutTask((MainActivity) activity, (ProgressBar) first, (TextView) second, (LinearLayout) third, (Button) fourth, (Button) fifth, (Button) sixth, (Runnable[]) payload);
                break;
            }
            default: {
                PlayerActivity.onPlayerTaskResult((PlayerActivity) activity, (AtomicBoolean) first, (ActivityState) second, (ArrayList) third, (MediaMeta) fourth, (String) fifth, (String) sixth, (String) payload);
                break;
            }
        }
    }
}
