/*
 * BiConsumer for the completion of the TDLib parameters request on an AppSession. On failure it
 * builds an error status, stores it on the session, logs it, records a debug entry when a context
 * exists, fails authentication and notifies status listeners. On success it does nothing further.
 */
package net.lorvalor.tv;

import android.content.Context;
import android.util.Log;

import java.util.function.BiConsumer;

import org.drinkless.tdlib.TdApi;

public final class TdlibParametersErrorHandler implements BiConsumer {
    public final AppSession owner;

    public TdlibParametersErrorHandler(AppSession telegramSession) {
        this.owner = telegramSession;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        AppSession appSession = this.owner;
        TdApi.Object object = (TdApi.Object) obj;
        Throwable th = (Throwable) obj2;
        // A non-null throwable marks failure; the result object is ignored on both paths.
        if (th != null) {
            appSession.getClass();
            String str = "Errore configurazione TDLib: " + AppSession.statusText(th) + ". Verifica rete e configurazione Telegram dell'app.";
            appSession.statusMessage = str;
            Log.w("TelegramDirect", str, th);
            Context context = appSession.appContext;
            if (context != null) {
                LorvalorSupport.appendDebugLog(context, "telegram_tdlib_parameters_failed", str, th);
            }
            // failAuth runs before notifyStatusListeners, so listeners observe the already-failed
            // authentication state.
            appSession.failAuth(str, th);
            appSession.notifyStatusListeners();
            return;
        }
        // On success no session state changes here.
        appSession.getClass();
    }
}
