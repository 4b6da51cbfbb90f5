/*
 * Runnable that forwards two callbacks, a tag and the player activity to one of three
 * PlayerActivity raw MTProto login steps: requesting a code, confirming a password or confirming a
 * code.
 */
package net.lorvalor.tv;

public final class PlayerTask implements Runnable {
    public final int kind;
    public final PlayerActivity activity;
    public final String tag;
    public final Runnable first;
    public final Runnable second;

    /**
     * This constructor always sets kind 0, so run() requests the code; its argument order puts
     * first, second and tag before the activity.
     */
    public PlayerTask(Runnable first, Runnable second, String tag, PlayerActivity activity) {
        this.kind = 0;
        this.activity = activity;
        this.first = first;
        this.tag = tag;
        this.second = second;
    }

    /**
     * Kind 1 confirms the password text; any value other than 0 and 1 confirms the code.
     */
    public PlayerTask(int kind, Runnable first, Runnable second, String tag, PlayerActivity activity) {
        this.kind = kind;
        this.activity = activity;
        this.tag = tag;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                PlayerActivity.requestRawMtprotoCodeLambda(first, second, tag, activity);
                return;
            case 1:
                PlayerActivity.confirmRawMtprotoPasswordTextLambda(first, second, tag, activity);
                return;
            default:
                PlayerActivity.confirmRawMtprotoCodeLambda(first, second, tag, activity);
                return;
        }
    }
}
