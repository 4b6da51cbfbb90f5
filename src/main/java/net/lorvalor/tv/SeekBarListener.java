/*
 * Seek bar listener for the player's own controls that maps bar progress, read on a 0 to 1000
 * scale, to a playback position.
 */
package net.lorvalor.tv;

import android.widget.SeekBar;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final PlayerActivity activity;

    public SeekBarListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic progress changes are ignored, so only user drags update the position label.
        if (!fromUser) return;
        long duration = activity.currentPlaybackDurationMs();
        if (duration > 0L) {
            // Progress is clamped to 0..1000 and scaled: 250 on a 200000 ms track gives 50000 ms.
            long seek = (duration * Math.max(0, Math.min(1000, progress))) / 1000L;
            activity.vlcPositionText.setText(activity.formatClock(seek));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        activity.vlcSeekingFromUser = true;
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        long duration = activity.currentPlaybackDurationMs();
        long position;
        // With no known duration the seek targets the current position, so the drag does not move
        // playback.
        if (duration <= 0L) {
            position = activity.currentPlaybackPositionMs();
        } else {
            position = (duration * seekBar.getProgress()) / 1000L;
        }
        activity.vlcSeekingFromUser = false;
        activity.seekVlcTo(position, "vlc_seekbar");
    }
}
