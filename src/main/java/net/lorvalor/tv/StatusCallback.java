/*
 * A ResultCallback that passes the result code and message, together with the captured text view
 * and activity, to onStatusResult0 for mode 0 or onStatusResult1 for any other mode.
 */
package net.lorvalor.tv;

import android.widget.TextView;

public final class StatusCallback implements ResultCallback {
        public final int mode;

        public final MainActivity activity;

        public final TextView textView;

        public StatusCallback(MainActivity activity, TextView textView, int mode) {
            this.mode = mode; this.activity = activity; this.textView = textView;
        }

        @Override public final void onResult(int code, String message) {
            // The handler's argument order differs from the constructor's: code comes first and
            // activity last.
            if (mode == 0) MainActivity.onStatusResult0(code, textView, message, activity);
            else MainActivity.onStatusResult1(code, textView, message, activity);
        }
    }
