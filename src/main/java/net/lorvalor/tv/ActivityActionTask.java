/*
 * Runs one of six static MainActivity layout routines on a stored layout, activity and media
 * entry, when it is posted or executed as a Runnable. All four fields are final, so the routine
 * and its arguments are fixed at construction. The four-argument constructor takes the action code
 * explicitly; the three-argument one takes its arguments in a different order.
 */
package net.lorvalor.tv;

import android.widget.LinearLayout;

public final class ActivityActionTask implements Runnable {
        public final MainActivity activity;
        public final MediaEntry item;
        public final LinearLayout layout;
        public final int action;
        // Shortcut constructor that always runs action 4.
        public ActivityActionTask(LinearLayout rootLayout,
                           MainActivity owner,
                           MediaEntry target) {
            action = 4;
            activity = owner;
            layout = rootLayout;
            item = target;
        }
        /**
         * Argument order differs from the shortcut constructor (activity, entry, layout, code here
         * versus layout, activity, entry there), so a swapped call will not compile rather than
         * silently mixing them.
         */
        public ActivityActionTask(MainActivity owner,
                           MediaEntry target,
                           LinearLayout rootLayout,
                           int actionType) {
            activity = owner;
            item = target;
            layout = rootLayout;
            action = actionType;
        }
        @Override
        public void run() {
            // Codes 0 to 4 call the routine with the same number; any other code, such as 5, 9 or
            // -1, falls through to runLayoutTask5.
            switch (action) {
                case 4:
                    MainActivity.runLayoutTask4(layout, activity, item);
                    break;
                case 3:
                    MainActivity.runLayoutTask3(layout, activity, item);
                    break;
                case 2:
                    MainActivity.runLayoutTask2(layout, activity, item);
                    break;
                case 1:
                    MainActivity.runLayoutTask1(layout, activity, item);
                    break;
                case 0:
                    MainActivity.runLayoutTask0(layout, activity, item);
                    break;
                default:
                    MainActivity.runLayoutTask5(layout, activity, item);
                    break;
            }
        }
    }
