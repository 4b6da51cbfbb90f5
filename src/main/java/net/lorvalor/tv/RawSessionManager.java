package net.lorvalor.tv;

import android.app.Activity;

/**
 * Keeper of the process-wide raw MTProto session. When a stream needs the session and it is
 * missing or not connected, requestRecovery starts the preconnect, which reconnects a saved
 * session or marks that a login is needed.
 */
public final class RawSessionManager {
    public static final RawSessionManager shared = new RawSessionManager();

    public final void requestRecovery(Activity activity, String reason) {
        MediaDatabaseUtils.logInfoAndReport(activity, "LORVALOR_DOWNLOADER", "raw_session_recovery_requested",
                "reason=" + reason + " " + RawMtprotoPreconnect.INSTANCE.describeStatus());
        RawMtprotoPreconnect.INSTANCE.startPreconnect(activity, reason);
    }
}
