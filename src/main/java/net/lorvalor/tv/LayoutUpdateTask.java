/*
 * A Runnable that holds a layout, a text view, an activity and an entry, and passes them to one of
 * six MainActivity.onLayoutUpdate handlers chosen by mode. The two constructors take the layout
 * and the text view in opposite orders but store them in the same fields. Both give the same task
 * for the same values.
 */
package net.lorvalor.tv;

import android.widget.LinearLayout;
import android.widget.TextView;

public final class LayoutUpdateTask implements Runnable {
        public final int mode;

        public final MainActivity activity;

        public final MediaEntry item;

        public final LinearLayout layout;

        public final TextView textView;

        public LayoutUpdateTask(MainActivity activity, MediaEntry item, LinearLayout layout, TextView textView, int mode) {
            this.mode = mode; this.activity = activity; this.item = item; this.layout = layout; this.textView = textView;
        }

        @Override public final void run() {
            // Modes 0 to 4 run the handler with the matching number. Every other mode, negatives
            // included, runs onLayoutUpdate5.
            switch (mode) {
                case 0: MainActivity.onLayoutUpdate0(layout, textView, activity, item); break;
                case 1: MainActivity.onLayoutUpdate1(layout, textView, activity, item); break;
                case 2: MainActivity.onLayoutUpdate2(layout, textView, activity, item); break;
                case 3: MainActivity.onLayoutUpdate3(layout, textView, activity, item); break;
                case 4: MainActivity.onLayoutUpdate4(layout, textView, activity, item); break;
                default: MainActivity.onLayoutUpdate5(layout, textView, activity, item); break;
            }
        }

        /**
         * Differs from the first constructor only in parameter order. Because LinearLayout and
         * TextView are unrelated types, swapping the two view arguments cannot compile.
         */
        public LayoutUpdateTask(MainActivity activity, MediaEntry item, TextView textView, LinearLayout layout, int mode) {
            this.mode = mode; this.activity = activity; this.item = item; this.textView = textView; this.layout = layout;
        }
    }
