/*
 * A Runnable that holds six values and passes them to one of two MainActivity list-refresh
 * handlers. The handler depends on which constructor built the task, not on a value the caller
 * passes. The constructor with the TextView second sets mode 1 and runs onListRefresh1. The
 * constructor with the MediaEntry second sets mode 0 and runs onListRefresh0.
 */
package net.lorvalor.tv;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public final class ListRefreshTask implements Runnable {
        public final int mode;

        public final MainActivity activity;

        public final TextView textView;

        public final List items;

        public final MediaEntry item;

        public final long token;

        public final LinearLayout container;

        public ListRefreshTask(MainActivity activity, TextView textView, List items, MediaEntry item, long token, LinearLayout container) {
            this.mode = 1; this.activity = activity; this.textView = textView; this.items = items; this.item = item; this.token = token; this.container = container;
        }

        @Override public void run() {
            // Both handlers get the arguments in the same order, whichever constructor set the
            // fields.
            if (mode == 0) MainActivity.onListRefresh0(activity, textView, items, item, token, container);
            else MainActivity.onListRefresh1(activity, textView, items, item, token, container);
        }

        public ListRefreshTask(MainActivity activity, MediaEntry item, TextView textView, LinearLayout container, List items, long token) {
            this.mode = 0; this.activity = activity; this.item = item; this.textView = textView; this.container = container; this.items = items; this.token = token;
        }
    }
