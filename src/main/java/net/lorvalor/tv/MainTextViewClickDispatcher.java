package net.lorvalor.tv;

import android.view.View;
import android.widget.TextView;

/**
 * Click listener that passes one shared TextView to the MainActivity display handler chosen by
 * selector.
 */
public final class MainTextViewClickDispatcher implements View.OnClickListener {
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
        // Selectors 0 to 6 are explicit; any other value shows diagnostics. Each handler gets the
        // stored TextView, not the clicked view, as the target.
        switch (this.selector) {
            case 0:
                TextView textView2 = this.textView;
                MainActivity.showPlaybackSpeed(this.activity, textView2, view);
                return;
            case 1:
                TextView textView3 = this.textView;
                MainActivity.showSubtitleSize(this.activity, textView3, view);
                return;
            case 2:
                TextView textView4 = this.textView;
                MainActivity.showAudioDelay(this.activity, textView4, view);
                return;
            case 3:
                TextView textView5 = this.textView;
                MainActivity.showAspectRatio(this.activity, textView5, view);
                return;
            case 4:
                TextView textView6 = this.textView;
                MainActivity.showDisplayMode(this.activity, textView6, view);
                return;
            case 5:
                TextView textView7 = this.textView;
                MainActivity.showQualityLabel(this.activity, textView7, view);
                return;
            case 6:
                TextView textView8 = this.textView;
                MainActivity.showStreamInfo(this.activity, textView8, view);
                return;
            default:
                TextView textView9 = this.textView;
                MainActivity.showDiagnostics(this.activity, textView9, view);
        }
    }
}
