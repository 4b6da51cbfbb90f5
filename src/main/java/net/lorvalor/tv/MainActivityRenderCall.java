/*
 * Captures the arguments of one of two static MainActivity calls, showInfo or renderEntries, so it
 * can run later as a Runnable. The fields typed Object are shared by both modes and hold different
 * types in each. run() casts them back by mode, so each constructor and its switch case must agree
 * on which field carries which argument.
 */
package net.lorvalor.tv;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

// Runs one of two MainActivity callbacks, chosen by the constructor used.
public final class MainActivityRenderCall implements Runnable {
    public final MainActivity activity;
    public final int mode;
    /**
     * A LinearLayout in mode 1, but the header string in mode 0.
     */
    public final Object layout;
    public final boolean flag;
    /**
     * A List in mode 1, but the option string in mode 0.
     */
    public final Object items;
    public final int count;
    /**
     * A TextView in mode 1, but the charge string in mode 0.
     */
    public final Object titleView;
    public final int index;
    /**
     * A MediaEntry in mode 1, but the version string in mode 0.
     */
    public final Object option;
    public final long timestamp;

    public MainActivityRenderCall(MainActivity activity, boolean flag, int count, int index, long timestamp, String header, String option, String charge, String version) {
        this.mode = 0;
        this.activity = activity;
        this.flag = flag;
        this.count = count;
        this.index = index;
        this.timestamp = timestamp;
        // In this mode the four Object fields carry the four strings, whatever their names say,
        // and run() casts each back to String.
        this.layout = header;
        this.items = option;
        this.titleView = charge;
        this.option = version;
    }

    public MainActivityRenderCall(MainActivity activity, boolean flag, LinearLayout layout, List items, int count, TextView titleView, int index, MediaEntry option, long timestamp) {
        this.mode = 1;
        this.activity = activity;
        this.flag = flag;
        this.layout = layout;
        this.items = items;
        this.count = count;
        this.titleView = titleView;
        this.index = index;
        this.option = option;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        // Mode 0 goes to showInfo; default sends any other value to renderEntries.
        switch (mode) {
            case 0:
                MainActivity.showInfo(activity, flag, count, index, timestamp, (String) layout, (String) items, (String) titleView, (String) option);
                break;
            case 1:
            default:
                MainActivity.renderEntries(activity, flag, (LinearLayout) layout, (List) items, count, (TextView) titleView, index, (MediaEntry) option, timestamp);
                break;
        }
    }
}
