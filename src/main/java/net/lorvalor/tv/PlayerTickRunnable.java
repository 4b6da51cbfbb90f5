/*
 * Runnable for three self-timed player tasks chosen by kind. Kind 0 is a one-second tick that
 * saves progress and refreshes the player UI. Kind 1 counts down to the next episode once a
 * second. Any other kind hides the compatibility-mode controls unless focus is inside them.
 */
package net.lorvalor.tv;

public final class PlayerTickRunnable implements Runnable {
    public final PlayerActivity activity;
    public final int kind;

    public PlayerTickRunnable(PlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {

        switch (kind) {
            case 0:
                long now = System.currentTimeMillis();
                long position = Math.max(0, activity.currentPlaybackPositionMs());
                // With no save recorded (lastProgressSaveMs at or below 0) the gap check passes at
                // once, so the first save comes as soon as position reaches 5000 ms and later
                // saves are at least 5000 ms apart; at position 12000 ms with the last save 3000
                // ms ago nothing is saved.
                long interval = activity.lastProgressSaveMs <= 0L ? 1000L : 5000L;
                if (position >= 5000L && now -activity.lastProgressSaveMs >= interval) {
                    activity.lastProgressSaveMs = now;
                    activity.saveProgress(false);
                }
                activity.updateNextEpisodeCountdown();
                activity.updatePlayerHeaderProgress();
                activity.updateVlcControls();
                activity.forceExoSeekUiDuration();
                activity.updateDiagnosticsOverlay();
                activity.updateAdaptiveRawCacheGuard();
                activity.progressHandler.postDelayed(this, 1000L);
                break;
            case 1:
                // If any of these holds, the overlay hides and returning without a repost ends the
                // countdown.
                if (!activity.isPlaybackEngineActive() || activity.nextEpisode == null || activity.nextCanceled || activity.nextStarted) {
                    activity.hideNextOverlay();
                    return;
                }
                if (activity.nextOverlay == null || activity.nextPanel == null) activity.bindNextEpisodePanel();
                if (activity.nextOverlay == null) return;
                if (activity.playerView != null && !activity.compatibilityModeActive) activity.playerView.hideController();
                else if (activity.compatibilityModeActive) activity.setVlcControlsVisible(false);
                activity.nextOverlay.setText("Il prossimo episodio verra' riprodotto entro " + activity.nextCountdown + "s\n" + activity.nextEpisodeLabel(activity.nextEpisode) + "  ·  Annulla");
                if (activity.nextProgress != null) {
                    int total = Math.max(1, activity.nextCountdownTotal);
                    int left = Math.max(0, total - activity.nextCountdown);
                    // The bar shows elapsed seconds in thousandths: total 10 with 4 left gives 6
                    // elapsed and 600; total is at least 1 so the division never hits zero.
                    activity.nextProgress.setProgress(Math.min(1000, (int) (1000L * left / total)));
                }
                activity.showNextPanel();
                // At zero the next episode starts and nothing is reposted; otherwise one second is
                // taken off and the tick runs again in 1000 ms.
                if (activity.nextCountdown <= 0) activity.startNextEpisode();
                else {
                    --activity.nextCountdown;
                    activity.nextHandler.postDelayed(this, 1000L);
                }
                break;
            default:
                if (activity.vlcControls != null && activity.compatibilityModeActive && !activity.diagnosticsOverlayVisible) {
                    // keep the controls visible while focus stays inside them
                    if (PlayerActivity.isFocusInside(activity, activity.getCurrentFocus(), activity.vlcControls))
                        activity.progressHandler.postDelayed(this, 3000L);
                    else activity.setVlcControlsVisible(false);
                }
                break;
        }
    }
}
