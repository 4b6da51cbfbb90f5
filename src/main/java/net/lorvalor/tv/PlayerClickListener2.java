package net.lorvalor.tv;

import android.view.View;

/**
 * The action code picks the fallback button of the raw MTProto phone (0), code (1) or password
 * (2) dialog, passing the stored callback through; every code other than 0 and 1 goes to 2.
 */
public final class PlayerClickListener2 implements View.OnClickListener {
        public final PlayerActivity activity;
        public final Runnable callback;
        public final int action;
        public PlayerClickListener2(PlayerActivity owner,
                             Runnable task,
                             int actionType) {
            activity = owner;
            callback = task;
            action = actionType;
        }
        @Override public void onClick(View view) {
            switch (action) {
                case 0: PlayerActivity.invokeRawMtprotoIntroButtonClick(activity, callback, view); break;
                case 1: PlayerActivity.invokeRawMtprotoCodeDialogButtonClick(activity, callback, view); break;
                default: PlayerActivity.relayRawMtprotoPasswordDialog(activity, callback, view); break;
            }
        }
    }
