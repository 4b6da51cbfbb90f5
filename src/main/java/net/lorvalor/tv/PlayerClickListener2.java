package net.lorvalor.tv;

import android.view.View;

/**
 * The action code picks PlayerActivity.onActionClick0, 1 or 2, passing the stored callback
 * through; every code other than 0 and 1 goes to handler 2.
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
                case 0: PlayerActivity.onActionClick0(activity, callback, view); break;
                case 1: PlayerActivity.onActionClick1(activity, callback, view); break;
                default: PlayerActivity.onActionClick2(activity, callback, view); break;
            }
        }
    }
