/*
 * Runnable that, when run, passes an exception to one of two static PlayerActivity failure
 * handlers.
 */
package net.lorvalor.tv;

public final class PlayerErrorRunnable implements Runnable {
    public final PlayerActivity activity;
    public final Exception e;
    public final int kind;

    public PlayerErrorRunnable(PlayerActivity activity, Exception e, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.e = e;
    }

    @Override
    public final void run() {
        // Kind 0 dispatches the library bot request failure; any other kind goes to the
        // prepareVlcUrl failure handler.
        switch (kind) {
            case 0:
                PlayerActivity.dispatchRequestLibraryBotFailure(activity, e);
                break;
            default:
                PlayerActivity.dispatchPrepareVlcUrlFailure(activity, e);
                break;
        }
    }
}
