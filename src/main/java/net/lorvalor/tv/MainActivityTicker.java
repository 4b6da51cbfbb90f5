/*
 * Bundles MainActivity's timed jobs into one Runnable whose mode picks the job: a download-row
 * refresh, animated dots on the launch overlay and the database status chip, album state polling,
 * and periodic database, APK and backup work. Repeating modes reschedule themselves on
 * activity.main with postDelayed and stop as soon as their guard fails, so restarting one means
 * posting the instance again.
 */
package net.lorvalor.tv;

import android.text.TextUtils;

public final class MainActivityTicker implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public MainActivityTicker(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // This mode runs once: it refreshes download rows only while surface 7 is shown
                // and both the download manager and the root view exist, and it never reposts
                // itself.
                if (activity.currentSurface == 7 && activity.localDownloadManager != null && activity.appRoot != null) {
                    activity.refreshDownloadRowsInPlace();
                }
                return;
            case 1:
                // The animation stops once the overlay is gone, detached from its parent, or
                // missing its text view.
                if (activity.playbackLaunchOverlay == null || activity.playbackLaunchOverlay.getParent() == null || activity.playbackLaunchText == null) {
                    return;
                }
                // The dot count cycles 0, 1, 2, 3, 0, and the text gets that many dots; at count 2
                // it shows the label followed by "..".
                activity.playbackLaunchDots = (activity.playbackLaunchDots + 1) % 4;
                Object tag = activity.playbackLaunchText.getTag();
                // A non-empty String tag on the text view replaces the default label.
                String label = (tag instanceof String && !TextUtils.isEmpty((String) tag))
                        ? (String) tag
                        : "Preparo la riproduzione";
                StringBuilder dots = new StringBuilder();
                for (int dot = 0; dot < activity.playbackLaunchDots; dot++) {
                    dots.append('.');
                }
                activity.playbackLaunchText.setText(label + dots);
                activity.main.postDelayed(this, 420L);
                return;
            case 2:
                // Rescheduling stops once the album is cleared or the album surface is left.
                if (activity.albumInlineAlbum == null || activity.currentSurface != MainActivity.SURFACE_ALBUM) {
                    return;
                }
                activity.refreshAlbumInlineState(false);
                activity.main.postDelayed(this, 650L);
                return;
            case 3:
                if (!activity.dbStatusVisible) {
                    return;
                }
                activity.dbStatusDots = (activity.dbStatusDots + 1) % 4;
                activity.updateDbStatusChip();
                activity.main.postDelayed(this, 550L);
                return;
            case 4:
                // Maintenance is checked before and after the work, so anything that pauses
                // maintenance during the check also ends the hourly loop.
                if (!activity.canRunBackgroundMaintenance()) {
                    return;
                }
                if (activity.autoDbUpdatesEnabled()) {
                    activity.checkRemoteDatabaseVersion(false);
                }
                if (activity.canRunBackgroundMaintenance()) {
                    activity.main.postDelayed(this, 3600000L);
                }
                return;
            case 5:
                if (!activity.canRunBackgroundMaintenance()) {
                    return;
                }
                if (activity.autoApkUpdatesEnabled()) {
                    activity.checkApkUpdate(false);
                }
                if (activity.canRunBackgroundMaintenance()) {
                    activity.main.postDelayed(this, activity.apkUpdateIntervalMs());
                }
                return;
            case 6:
                if (!activity.canRunBackgroundMaintenance()) {
                    return;
                }
                activity.backupAppToTelegram(null, null, true);
                if (activity.canRunBackgroundMaintenance()) {
                    activity.main.postDelayed(this, 3600000L);
                }
                return;
            default:
                if (!activity.canRunBackgroundMaintenance()) {
                    // While maintenance is paused, the backup is marked dirty instead of run, and
                    // the task is not reposted.
                    MainActivity.markUserStateBackupDirty(activity, "maintenance_paused");
                    return;
                }
                // While another backup is still running, this retries every 5 seconds instead of
                // starting a second one.
                if (activity.appBackupRunning) {
                    activity.main.postDelayed(this, 5000L);
                    return;
                } else {
                    activity.backupAppToTelegram(null, null, true);
                    return;
                }
        }
    }
}
