/*
 * Single adapter that receives libVLC player events, bot-wait result callbacks and media3
 * controller visibility changes for one PlayerActivity. It forwards each to a matching static
 * PlayerActivity dispatch method with the activity, so one instance can be registered with all
 * three sources.
 */
package net.lorvalor.tv;

import androidx.media3.ui.PlayerView;

import org.videolan.libvlc.MediaPlayer;

public final class PlayerEventHandler implements MediaPlayer.EventListener, ResultCallback, PlayerView.ControllerVisibilityListener {

    public final PlayerActivity activity;

    public PlayerEventHandler(PlayerActivity playerActivity) {
        this.activity = playerActivity;
    }

    @Override
    public void onResult(int i, String str) {
        PlayerActivity.dispatchLibraryBotWaitFailure(i, str, this.activity);
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        PlayerActivity.dispatchVlcEvent(this.activity, event);
    }

    @Override
    public void onVisibilityChanged(int i) {
        PlayerActivity.dispatchControllerVisibility(this.activity, i);
    }
}
