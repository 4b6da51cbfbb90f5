/*
 * Serves as one listener class for two unrelated jobs. Built with MainActivity views, it sends
 * results and status updates to one of five MainActivity status handlers picked by mode. Built
 * with a track selector, it stores that selector's arguments and hands them to
 * DefaultTrackSelector.a when create is called. The fields are typed Object so both constructors
 * can fill them.
 */
package net.lorvalor.tv;

import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.TrackGroup;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.util.List;

public final class StatusDispatcher implements ResultCallback, StatusListener, DefaultTrackSelector.TrackInfo.Factory {
    public final int mode;
    public final Object activity;
    public final Object progressBar;
    public final boolean flag;
    public final Object textView;

    public StatusDispatcher(MainActivity activity, ProgressBar progressBar, TextView textView, boolean flag, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.progressBar = progressBar;
        this.textView = textView;
        this.flag = flag;
    }

    @Override
    public void onResult(int firstArg, String secondArg) {
        // Valid only for instances from the first constructor. With mode 5 the call reaches the
        // default branch and the MainActivity cast fails.
        switch (mode) {
            case 0:
                MainActivity.applyStatusProgress((MainActivity) activity, (ProgressBar) progressBar, (TextView) textView, flag, firstArg, secondArg);
                return;
            case 1:
                MainActivity.applyStatusStep((MainActivity) activity, (ProgressBar) progressBar, (TextView) textView, flag, firstArg, secondArg);
                return;
            case 2:
                MainActivity.applyStatusMessage((MainActivity) activity, (ProgressBar) progressBar, (TextView) textView, flag, firstArg, secondArg);
                return;
            case 3:
                MainActivity.applyStatusResult((MainActivity) activity, (ProgressBar) progressBar, (TextView) textView, flag, firstArg, secondArg);
                return;
            default:
                MainActivity.applyStatusDefault((MainActivity) activity, (ProgressBar) progressBar, (TextView) textView, flag, firstArg, secondArg);
        }
    }

    @Override
    public void onStatus(int code, String text) {
        // Status updates take the same path as results, so both interfaces end in the same
        // handler.
        onResult(code, text);
    }

    public StatusDispatcher(DefaultTrackSelector trackSelector, DefaultTrackSelector.Parameters parameters, boolean labRestore, int[] supports) {
        // The fixed mode 5 marks a track-selector instance, and the shared fields now hold the
        // selector, its parameters and the support array.
        this.mode = 5;
        this.activity = trackSelector;
        this.progressBar = parameters;
        this.flag = labRestore;
        this.textView = supports;
    }

    @Override
    public List create(int mode, TrackGroup group, int[] support) {
        return DefaultTrackSelector.a((DefaultTrackSelector) activity, (DefaultTrackSelector.Parameters) progressBar, flag, (int[]) textView, mode, group, support);
    }
}
