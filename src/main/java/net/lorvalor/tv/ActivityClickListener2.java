/*
 * Forwards each click, together with the clicked view and the owning MainActivity, to one of the
 * numbered static MainActivity click handlers. The handler is chosen by an action code fixed in
 * the constructor, so a single listener class can be attached to many buttons, each built with its
 * own code. The listener keeps no state beyond the activity reference and that code.
 */
package net.lorvalor.tv;

import android.view.View;

public final class ActivityClickListener2 implements View.OnClickListener {
        public final MainActivity activity;
        public final int action;
        /**
         * Both fields are final, so a listener instance can never be retargeted; attaching a
         * different behaviour means creating a new listener with another code.
         */
        public ActivityClickListener2(MainActivity owner, int actionType) {
            activity = owner;
            action = actionType;
        }
        @Override public void onClick(View view) {
            // Codes 0 through 21 each go to the handler with the same number. Any other value, for
            // example 22, 40 or -3, reaches onViewClick22 through the default branch, so an
            // out-of-range code still runs a handler instead of being ignored.
            switch (action) {
                case 21: MainActivity.onViewClick21(activity, view); break;
                case 20: MainActivity.onViewClick20(activity, view); break;
                case 19: MainActivity.onViewClick19(activity, view); break;
                case 18: MainActivity.onViewClick18(activity, view); break;
                case 17: MainActivity.onViewClick17(activity, view); break;
                case 16: MainActivity.onViewClick16(activity, view); break;
                case 15: MainActivity.onViewClick15(activity, view); break;
                case 14: MainActivity.onViewClick14(activity, view); break;
                case 13: MainActivity.onViewClick13(activity, view); break;
                case 12: MainActivity.onViewClick12(activity, view); break;
                case 11: MainActivity.onViewClick11(activity, view); break;
                case 10: MainActivity.onViewClick10(activity, view); break;
                case 9: MainActivity.onViewClick9(activity, view); break;
                case 8: MainActivity.onViewClick8(activity, view); break;
                case 7: MainActivity.onViewClick7(activity, view); break;
                case 6: MainActivity.onViewClick6(activity, view); break;
                case 5: MainActivity.onViewClick5(activity, view); break;
                case 4: MainActivity.onViewClick4(activity, view); break;
                case 3: MainActivity.onViewClick3(activity, view); break;
                case 2: MainActivity.onViewClick2(activity, view); break;
                case 1: MainActivity.onViewClick1(activity, view); break;
                case 0: MainActivity.onViewClick0(activity, view); break;
                default: MainActivity.onViewClick22(activity, view); break;
            }
        }
    }
