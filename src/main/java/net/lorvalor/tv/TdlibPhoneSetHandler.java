/*
 * BiConsumer completing a phone-number request's future with TDLib's reply. On failure it also
 * updates the session status, records a debug entry and notifies status listeners before failing
 * the future.
 */
package net.lorvalor.tv;

import android.content.Context;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import org.drinkless.tdlib.TdApi;

public final class TdlibPhoneSetHandler implements BiConsumer {
    public final AppSession owner;

    public final CompletableFuture future;

    public TdlibPhoneSetHandler(AppSession appSession, CompletableFuture completableFuture) {
        this.owner = appSession;
        this.future = completableFuture;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        AppSession telegramSession = this.owner;
        CompletableFuture completableFuture = this.future;
        TdApi.Object object = (TdApi.Object) obj;
        Throwable th = (Throwable) obj2;
        // Without a future there is nothing to complete, so the reply is dropped.
        if (completableFuture == null) {
            telegramSession.getClass();
            return;
        }
        // Clears the session's pending auth future only if it is still this one, so a newer
        // request started meanwhile is left in place.
        if (telegramSession.authFuture == completableFuture) {
            telegramSession.authFuture = null;
        }
        if (th != null) {
            String str = "Errore invio telefono Telegram: " + AppSession.statusText(th);
            telegramSession.statusMessage = str;
            Context context = telegramSession.appContext;
            if (context != null) {
                LorvalorSupport.appendDebugLog(context, "telegram_set_phone_failed", str, th);
            }
            telegramSession.notifyStatusListeners();
            // Listeners are notified before the future fails, so they see the new status message
            // first.
            completableFuture.completeExceptionally(th);
            return;
        }
        completableFuture.complete(object);
    }
}
