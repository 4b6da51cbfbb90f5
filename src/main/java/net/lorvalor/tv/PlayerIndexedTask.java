/*
 * Runnable that passes a stored index to one of two PlayerActivity handlers. Kind 0 picks
 * runIndexedTask0 and every other value picks runIndexedTask1.
 */
package net.lorvalor.tv;

public final class PlayerIndexedTask implements Runnable {
    public final int kind;

    public final PlayerActivity activity;

    /**
     * Passed through unchanged, with no range check here.
     */
    public final int index;

    public PlayerIndexedTask(PlayerActivity activity, int index, int kind) {
        this.kind = kind;

        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                PlayerActivity.runIndexedTask0(activity, index);
                break;
            }
            default: {
                PlayerActivity.runIndexedTask1(activity, index);
                break;
            }
        }
    }
}
