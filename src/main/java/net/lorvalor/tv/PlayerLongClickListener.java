/*
 * Long-click listener that returns the selected PlayerActivity handler's boolean. Android uses
 * that value to decide whether the long click was consumed.
 */
package net.lorvalor.tv;

import android.view.View;

public final class PlayerLongClickListener implements View.OnLongClickListener {
    public final int kind;

    public final PlayerActivity activity;

    public PlayerLongClickListener(PlayerActivity activity, int kind) {
        this.kind = kind;

        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View v) {
        // Kinds 0 to 2 have their own handlers. 3 and any other value use onPlayerLongClick3.
        switch (kind) {
            case 0: {
                return PlayerActivity.onPlayerLongClick0(activity, v);
            }
            case 1: {
                return PlayerActivity.onPlayerLongClick1(activity, v);
            }
            case 2: {
                return PlayerActivity.onPlayerLongClick2(activity, v);
            }
            default: {
                return PlayerActivity.onPlayerLongClick3(activity, v);
            }
        }
    }
}
