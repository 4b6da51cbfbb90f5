package net.lorvalor.tv;

import android.app.AlertDialog;

/**
 * Carries the player and its dialog to the streaming benchmark's result (UiTaskRunnable kind 20)
 * and failure (ActivityState kind 26) tasks. The kind and flag the player passes are not read by
 * either task.
 */
public final class PlayerCallback {
    public final PlayerActivity activity;
    public final AlertDialog dialog;

    public PlayerCallback(PlayerActivity activity, AlertDialog dialog, int kind, boolean flag) {
        this.activity = activity;
        this.dialog = dialog;
    }
}
