package net.lorvalor.tv;

/**
 * Receives the outcome of a Trakt account call and reacts by mode: 0 is the foreground sync, any
 * other value the login resume.
 */
public final class TraktLoginCallback implements AuthListener, PlaybackListener {
    public final MainActivity activity;
    public final int mode;

    public TraktLoginCallback(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onResult(TraktAccount result) {
        switch (this.mode) {
            // Mode 0 posts MainTaskDispatcher with code 5 and ignores the account itself; other
            // modes post an ActivityState carrying this callback and the result, with code 16.
            case 0 -> this.activity.main.post(new MainTaskDispatcher(this.activity, 5));
            default -> this.activity.main.post(new ActivityState(this, result, 16));
        }
    }

    @Override
    public void onError(String errorMessage) {
        switch (this.mode) {
            case 0 -> android.util.Log.w("LorvalorTV", "Sync Trakt foreground non completato: " + this.activity.firstNonEmpty(errorMessage, "errore sconosciuto"));
            default -> android.util.Log.w("LorvalorTV", "Trakt login resume fallito: " + this.activity.firstNonEmpty(errorMessage, "errore sconosciuto"));
        }
    }

    @Override
    public void onProgress(String progressMessage) {
        // Logged under the login-resume label in every mode.
        android.util.Log.i("LorvalorTV", "Trakt login resume: " + this.activity.firstNonEmpty(progressMessage, "in attesa"));
    }

    @Override
    public void onMessage(String message) {
    }
}
