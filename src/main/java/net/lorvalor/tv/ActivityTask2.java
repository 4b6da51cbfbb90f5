/*
 * Runnable that forwards its captured flags and timestamp to one of two static MainActivity
 * refresh methods, chosen by kind when it runs.
 */
package net.lorvalor.tv;

public final class ActivityTask2 implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final boolean enabled;
    public final long timestamp;
    public final boolean force;
    public final boolean quiet;
    public ActivityTask2(MainActivity activity, boolean enabled, long timestamp, boolean force, boolean quiet, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.enabled = enabled;
        this.timestamp = timestamp;
        this.force = force;
        this.quiet = quiet;
    }
    @Override
    public final void run() {
        // Kind 0 runs runRefreshTask. Every other value, negatives included, falls to the default
        // and runs runRefreshFollowUp with the same arguments.
        switch (kind) {
            default:
                MainActivity.runRefreshFollowUp(activity, enabled, timestamp, force, quiet);
                break;
            case 0:
                MainActivity.runRefreshTask(activity, enabled, timestamp, force, quiet);
                break;
        }
    }
}
