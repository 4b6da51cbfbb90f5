/*
 * Click listener that pairs a TextView with the activity. It hands both, plus the clicked view, to
 * one of eight static MainActivity handlers picked by the selector.
 */
package net.lorvalor.tv;

import android.view.View;
import android.widget.TextView;

public final class MainTextViewClickDispatcher implements View.OnClickListener {
    /**
     * 0–6 select explicit handlers. Any other value, such as 7 or a negative number, reaches
     * showDiagnostics.
     */
    public final int selector;
    public final MainActivity activity;
    public final TextView textView;

    public MainTextViewClickDispatcher(MainActivity mainActivity, TextView textView, int i) {
        this.selector = i;
        this.activity = mainActivity;
        this.textView =  textView;
    }

    @Override
    public final void onClick(View view) {
        // The same TextView goes to every handler, so the selector alone decides which value or
        // info that label ends up showing.
        switch (this.selector) {
            case 0:
                MainActivity.showPlaybackSpeed(this.activity, this.textView, view);
                return;
            case 1:
                MainActivity.showSubtitleSize(this.activity, this.textView, view);
                return;
            case 2:
                MainActivity.showAudioDelay(this.activity, this.textView, view);
                return;
            case 3:
                MainActivity.showAspectRatio(this.activity, this.textView, view);
                return;
            case 4:
                MainActivity.showDisplayMode(this.activity, this.textView, view);
                return;
            case 5:
                MainActivity.showQualityLabel(this.activity, this.textView, view);
                return;
            case 6:
                MainActivity.showStreamInfo(this.activity, this.textView, view);
                return;
            default:
                MainActivity.showDiagnostics(this.activity, this.textView, view);
        }
    }
}
