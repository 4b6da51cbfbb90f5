/*
 * Deferred call into MainActivity carrying a long value and two flags captured at construction.
 * Mode 0 runs onScheduledAction0 and every other mode runs onScheduledAction1; both receive the
 * same four arguments. The fields are final, so run uses the values from creation time, not
 * current ones.
 */
package net.lorvalor.tv;

public final class ActionRunnable        implements Runnable {
        public final int mode;
        public final MainActivity activity;
        public final long value;
        public final boolean enabled;
        public final boolean force;

        public ActionRunnable(MainActivity mainActivity, long value, boolean enabled, boolean force, int mode) {
            this.mode = mode;
            this.activity = mainActivity;
            this.value = value;
            this.enabled = enabled;
            this.force = force;
        }

        @Override
        public final void run() {
            switch (this.mode) {
                default: {
                    MainActivity.onScheduledAction1(this.activity, this.value, this.enabled, this.force);
                    break;
                }
                case 0: {
                    MainActivity.onScheduledAction0(this.activity, this.value, this.enabled, this.force);
                }
            }
        }
    }
