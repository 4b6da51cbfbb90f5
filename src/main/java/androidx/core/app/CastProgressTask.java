package androidx.core.app;

import android.app.Activity;

import net.lorvalor.tv.TvStreamingSupport;

/**
 * UI steps of the cast and external-player flows, posted to the UI thread. step picks the step: 1 the
 * external player is being prepared, 2 casting was stopped, 3 devices are being searched, 4 the
 * stream to cast is being prepared. The progress dialogs are closed by whatever runs next.
 */
public final class CastProgressTask implements Runnable {
    public final Activity activity;
    public final int step;

    public CastProgressTask(Activity activity, int step) {
        this.activity = activity;
        this.step = step;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.step) {
            case 1:
                TvStreamingSupport.showProgressDialog(this.activity, "Player esterno", "Preparo lo stream per il player esterno...");
                break;
            case 2:
                TvStreamingSupport.showToast(this.activity, "Trasmissione interrotta.");
                break;
            case 3:
                TvStreamingSupport.showProgressDialog(this.activity, "Trasmetti", "Cerco TV e dispositivi DLNA/Google Cast sulla rete...");
                break;
            default:
                TvStreamingSupport.showProgressDialog(this.activity, "Trasmetti", "Preparo lo stream da trasmettere...");
                break;
        }
    }
}
