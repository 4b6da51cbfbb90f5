/*
 * Runnable that binds a MainActivity to a long timestamp and calls one of three MainActivity
 * handlers with them.
 */
package net.lorvalor.tv;

public final class MainTimedTask implements Runnable {
    public final int kind;

    public final MainActivity activity;

    public final long timestamp;

    public MainTimedTask(MainActivity activity, long timestamp, int kind) {
        this.kind = kind;

        this.activity = activity;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        // Kinds 0 and 1 each have their own handler. 2 and every other value, negative ones
        // included, reach onTimedTask2.
        switch (kind) {
            case 0: {
                MainActivity.onTimedTask0(activity, timestamp);
                break;
            }
            case 1: {
                MainActivity.onTimedTask1(activity, timestamp);
                break;
            }
            default: {
                MainActivity.onTimedTask2(activity, timestamp);
                break;
            }
        }
    }
}
