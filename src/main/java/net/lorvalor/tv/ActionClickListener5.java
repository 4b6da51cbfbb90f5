/*
 * Routes a click to one of thirty static MainActivity handlers, chosen by an integer fixed at
 * construction. Each instance holds the activity and one media entry, and onClick passes both,
 * plus the clicked view, to the chosen handler. One listener class can serve many buttons that
 * differ only in their mode number.
 */
package net.lorvalor.tv;

import android.view.View;

public final class ActionClickListener5 implements View.OnClickListener {
        /**
         * Picks the handler. Modes 0 through 28 map to the handler with the same number, and every
         * other value, negatives included, goes to onEntryActionClick29.
         */
        public final int mode;

        public final MainActivity activity;

        public final MediaEntry item;

        public ActionClickListener5(MainActivity activity, MediaEntry item, int mode) {
            // All three fields are final, so a listener stays bound to one activity and one entry.
            // A button for a different entry needs a new instance.
            this.mode = mode; this.activity = activity; this.item = item;
        }

        @Override public final void onClick(View view) {
            switch (mode) {
                case 0: MainActivity.onEntryActionClick0(activity, item, view); break;
                case 1: MainActivity.onEntryActionClick1(activity, item, view); break;
                case 2: MainActivity.onEntryActionClick2(activity, item, view); break;
                case 3: MainActivity.onEntryActionClick3(activity, item, view); break;
                case 4: MainActivity.onEntryActionClick4(activity, item, view); break;
                case 5: MainActivity.onEntryActionClick5(activity, item, view); break;
                case 6: MainActivity.onEntryActionClick6(activity, item, view); break;
                case 7: MainActivity.onEntryActionClick7(activity, item, view); break;
                case 8: MainActivity.onEntryActionClick8(activity, item, view); break;
                case 9: MainActivity.onEntryActionClick9(activity, item, view); break;
                case 10: MainActivity.onEntryActionClick10(activity, item, view); break;
                case 11: MainActivity.onEntryActionClick11(activity, item, view); break;
                case 12: MainActivity.onEntryActionClick12(activity, item, view); break;
                case 13: MainActivity.onEntryActionClick13(activity, item, view); break;
                case 14: MainActivity.onEntryActionClick14(activity, item, view); break;
                case 15: MainActivity.onEntryActionClick15(activity, item, view); break;
                case 16: MainActivity.onEntryActionClick16(activity, item, view); break;
                case 17: MainActivity.onEntryActionClick17(activity, item, view); break;
                case 18: MainActivity.onEntryActionClick18(activity, item, view); break;
                case 19: MainActivity.onEntryActionClick19(activity, item, view); break;
                case 20: MainActivity.onEntryActionClick20(activity, item, view); break;
                case 21: MainActivity.onEntryActionClick21(activity, item, view); break;
                case 22: MainActivity.onEntryActionClick22(activity, item, view); break;
                case 23: MainActivity.onEntryActionClick23(activity, item, view); break;
                case 24: MainActivity.onEntryActionClick24(activity, item, view); break;
                case 25: MainActivity.onEntryActionClick25(activity, item, view); break;
                case 26: MainActivity.onEntryActionClick26(activity, item, view); break;
                case 27: MainActivity.onEntryActionClick27(activity, item, view); break;
                case 28: MainActivity.onEntryActionClick28(activity, item, view); break;
                // The default branch covers every value not listed. For example, mode 29 and mode
                // -1 both run handler 29 instead of throwing.
                default: MainActivity.onEntryActionClick29(activity, item, view); break;
            }
        }
    }
