/*
 * Forwards touches to a player screen: mode 0 goes to the music player's progress handler, any
 * other mode to the video player's UI handler, and that handler's result becomes the consumed
 * flag.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

public final class ActivityTouchListener implements View.OnTouchListener {
    public final int mode;
    public final Activity activity;

    public ActivityTouchListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    // Modo 0: tocco nel player musicale; altrimenti tocco nel player video.
    @Override
    public final boolean onTouch(View v, MotionEvent ev) {
        switch (this.mode) {
            case 0:
                // The stored activity is cast to match the mode, so pairing mode 0 with any other
                // activity type throws ClassCastException.
                return MusicPlayerActivity.onProgressTouch((MusicPlayerActivity) this.activity, v, ev);
            default:
                return PlayerActivity.onUiTouch((PlayerActivity) this.activity, v, ev);
        }
    }
}
