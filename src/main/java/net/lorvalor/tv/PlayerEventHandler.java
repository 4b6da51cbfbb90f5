package net.lorvalor.tv;

import androidx.media3.ui.PlayerView;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;

/**
 * One object serves as VLC event listener, result callback and controller-visibility listener for
 * a PlayerActivity.
 */
public final class PlayerEventHandler implements MediaPlayer.EventListener, ResultCallback, PlayerView.ControllerVisibilityListener {

    public final PlayerActivity activity;

    public PlayerEventHandler(PlayerActivity playerActivity) {
        this.activity = playerActivity;
    }

    @Override
    public void onResult(int i, String str) {
        PlayerActivity.invokeLibraryBotPlay(i, str, this.activity);
    }

    @Override
    public void onEvent(AbstractVLCEvent abstractVLCEvent) {
        // Assumes every VLC event delivered is a MediaPlayer.Event.
        PlayerActivity.dispatchStartLibVlcWithUrl(this.activity, (MediaPlayer.Event) abstractVLCEvent);
    }

    @Override
    public void onVisibilityChanged(int i) {
        // Passes the new controller visibility value through unchanged.
        PlayerActivity.dispatchBuildUi(this.activity, i);
    }
}
