/*
 * A Runnable that holds the arguments of one of two static MainActivity calls and makes that call
 * when run. Mode 0 passes the three values as Strings to runDeferredTextCall. Any other mode
 * passes them as a Uri, a ProgressBar and a TextView to runDeferredUriCall.
 */
package net.lorvalor.tv;

import android.net.Uri;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class DeferredCall implements Runnable {
        public final int mode;

        public final MainActivity activity;

        public final Comparable first;

        public final Object second;

        public final Object third;

        public final boolean flag;

        public DeferredCall(MainActivity activity, Comparable first, Object second, Object third, boolean flag, int mode) {
            this.mode = mode; this.activity = activity; this.first = first; this.second = second; this.third = third; this.flag = flag;
        }

        @Override public final void run() {
            // The casts happen only in run. If the argument types do not match the mode, a
            // ClassCastException is thrown at that point, not at construction.
            if (mode == 0) MainActivity.runDeferredTextCall(activity, (String) first, (String) second, (String) third, flag);
            else MainActivity.runDeferredUriCall(activity, (Uri) first, (ProgressBar) second, (TextView) third, flag);
        }
    }
