/*
 * Runnable that hands a PlayerActivity, an int argument and two Runnable hooks to one of two
 * PlayerActivity handlers, chosen by kind.
 */
package net.lorvalor.tv;

public final class PlayerRunnable implements Runnable {
    public final int kind;

    public final PlayerActivity activity;

    public final int argument;

    /**
     * onStart and onEnd are passed through untouched. Whether and when they run is decided by the
     * handler that receives them.
     */
    public final Runnable onStart;

    public final Runnable onEnd;

    public PlayerRunnable(PlayerActivity activity, int argument, Runnable onStart, Runnable onEnd, int kind) {
        this.kind = kind;

        this.activity = activity;
        this.argument = argument;
        this.onStart = onStart;
        this.onEnd = onEnd;
    }

    @Override
    public final void run() {
        // Only 0 (code result) is tested. Negative or larger kinds all fall to the password result.
        switch (kind) {
            case 0: {
                PlayerActivity.runIndexedAction0(activity, argument, onStart, onEnd);
                break;
            }
            default: {
                PlayerActivity.invokeConfirmRawMtprotoPasswordStatus(activity, argument, onStart, onEnd);
                break;
            }
        }
    }
}
