/*
 * Runs one of many small deferred jobs, picked by taskId, against an owner object and a payload
 * whose types depend on that id. Most ids cast both and forward them to a static helper on
 * PlayerActivity, MainActivity, MusicPlayerActivity or MusicPlaybackService; the rest do their
 * work inline. Two branches each serve one HTTP request on an accepted socket, one for
 * LocalStreamServer and one for HttpRangeServer. Another times out a pending Telegram
 * authorization on an AppSession, and one runs AES benchmarks and logs a summary. Every branch
 * casts without checking, so callers must pair each id with the matching owner and payload types
 * or run throws ClassCastException.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.videolan.libvlc.MediaPlayer;

public final class ActivityState implements Runnable {
    /**
     * Selects the branch in run. Every value without its own case, including negative values and
     * anything above 28, runs the default authorization-timeout branch.
     */
    public final int taskId;
    /**
     * Per-id argument whose runtime type is fixed by taskId. For example, it is a Socket for ids 3
     * and 4 and a CompletableFuture for the default branch.
     */
    public final Object payload;
    /**
     * Object the job acts on or through, such as an activity, a server or a session. Ids 9 and 15
     * put a Button here.
     */
    public final Object owner;

    /**
     * Mind the argument order: the first argument becomes payload and the Context becomes owner.
     * Java picks this overload whenever the second argument's static type is a Context. Id 20
     * matches this order, reading its PlayerActivity from payload and its Context from owner.
     */
    public ActivityState(Object obj, Context context, int i) {
        this.taskId = i;
        this.owner = context;
        this.payload = obj;
    }

    /**
     * Here the first argument is owner and the second is payload, the reverse of the Context
     * overload. Switching overloads therefore swaps the roles of the two objects.
     */
    public ActivityState(Object owner, Object obj, int i) {
        this.taskId = i;
        this.owner = owner;
        this.payload = obj;
    }

    @Override
    public final void run() {
        long startedAt;
        String cbcSmall;
        String cbcLarge;
        switch (this.taskId) {
            default:
                AppSession appSession = (AppSession) this.owner;
                CompletableFuture completableFuture = (CompletableFuture) this.payload;
                // The timeout acts only if the future is still pending and is still the session's
                // current authFuture. A timer left over from an earlier request that has since
                // been replaced or completed does nothing.
                if (!completableFuture.isDone() && appSession.authFuture == completableFuture) {
                    String message = "Timeout richiesta codice Telegram. Stato TDLib: " + appSession.statusMessage + ". Se resta su 'Configuro TDLib', controlla rete e configurazione app.";
                    appSession.statusMessage = message;
                    Log.w("TelegramDirect", message);
                    Context appContext = appSession.appContext;
                    // The debug log entry needs the session's application context and is skipped
                    // without it. The warning log, failAuth and listener notification happen
                    // either way.
                    if (appContext != null) {
                        LorvalorSupport.appendDebugLog(appContext, "telegram_phone_request_timeout", message, null);
                    }
                    appSession.failAuth(message, null);
                    // Listeners are notified only after statusMessage is set and
                    // failAuth has run.
                    appSession.notifyStatusListeners();
                    return;
                }
                return;
            case 28:
                // Unlike most ids, the session comes from payload and the Context from owner.
                AppSession session = (AppSession) this.payload;
                Context sessionContext = (Context) this.owner;
                // The check runs under session.lock, but ensureStarted runs after the lock
                // is released.
                synchronized (session.lock) {
                    // The task does nothing once a client exists or shutdown has begun.
                    if (session.client != null || session.closing) {
                        return;
                    }
                }
                session.ensureStarted(sessionContext);
                return;
            case 27:
                InputMethodManager inputMethodManager = (InputMethodManager) ((MainActivity) this.owner).getSystemService(Context.INPUT_METHOD_SERVICE);
                // If the input method service is missing, the keyboard request is skipped.
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput((EditText) this.payload, 1);
                    return;
                }
                return;
            case 26:
                // The owner is a PlayerCallback, and the activity is reached through its activity
                // field.
                PlayerActivity ctx = ((PlayerCallback) this.owner).activity;
                ctx.overlay.setVisibility(View.GONE);
                Exception exception = (Exception) this.payload;
                // A null exception is logged and shown with an empty message. The overlay view is
                // hidden before showOverlay is called with the failure text.
                MediaDatabaseUtils.logWarnAndReport(ctx, "LORVALOR_STREAM", "stream_benchmark_failed", ctx.safe(exception == null ? "" : exception.getMessage()), exception);
                ctx.showOverlay("Benchmark non riuscito:\n" + ctx.safe(exception != null ? exception.getMessage() : ""));
                return;
            case 25:
                PlayerActivity.dispatchAccessCheckTimeout((PlayerActivity) this.owner, (MultiArgTask) this.payload);
                return;
            case 24:
                PlayerActivity.dispatchShowStreamOpening((PlayerActivity) this.owner, (AtomicBoolean) this.payload);
                return;
            case 23:
                PlayerActivity.runUnlessFinishing((PlayerActivity) this.owner, (Runnable) this.payload);
                return;
            case 22:
                PlayerActivity.applyChapter((PlayerActivity) this.owner, (ValueLabel) this.payload);
                return;
            case 21:
                PlayerActivity.onMediaPlayerEvent((PlayerActivity) this.owner, (MediaPlayer.Event) this.payload);
                return;
            case 20:
                // Roles are reversed here: the PlayerActivity is the payload and the Context is
                // the owner.
                PlayerActivity.postPlaybackCleanup((PlayerActivity) this.payload, (Context) this.owner);
                return;
            case 19:
                MusicPlayerActivity.togglePlaybackIfPlaying((MusicPlayerActivity) this.owner, (SharedPreferences) this.payload);
                return;
            case 18:
                MusicPlayerActivity.showAddedToast((MusicPlayerActivity) this.owner, (String) this.payload);
                return;
            case 17:
                MusicPlaybackService.refreshDlnaTransportFromTask((MusicPlaybackService) this.owner, (String) this.payload);
                return;
            case 16:
                TraktLoginCallback traktLoginCallback = (TraktLoginCallback) this.owner;
                TraktAccount traktToken = (TraktAccount) this.payload;
                // After a successful Trakt link, a long toast names the account and the callback's
                // MainActivity switches to its settings surface.
                String toastText = "Trakt collegato: " + traktToken.getDisplayLabel();
                MainActivity mainActivity = traktLoginCallback.activity;
                Toast.makeText(mainActivity, toastText, Toast.LENGTH_LONG).show();
                mainActivity.showSettingsSurface();
                return;
            case 15:
                // Both owner and payload are Buttons and are passed in that order to
                // transferFocus.
                MainActivity.transferFocus((Button) this.owner, (Button) this.payload);
                return;
            case 14:
                MainActivity.applyBrowseItem((MainActivity) this.owner, (BrowseItem) this.payload);
                return;
            case 13:
                MainActivity.applyUpdateInfo((MainActivity) this.owner, (UpdateInfo) this.payload);
                return;
            case 12:
                MainActivity.openUri((MainActivity) this.owner, (Uri) this.payload);
                return;
            case 11:
                MainActivity.applyPreferences((MainActivity) this.owner, (SharedPreferences) this.payload);
                return;
            case 10:
                MainActivity.focusButton((MainActivity) this.owner, (Button) this.payload);
                return;
            case 9:
                // The owner here is a Button, not an activity.
                MainActivity.setButtonText((Button) this.owner, (CharSequence) this.payload);
                return;
            case 8:
                MainActivity.applySyncResult((MainActivity) this.owner, (SyncResult) this.payload);
                return;
            case 7:
                MainActivity.applyChannelSnapshot((MainActivity) this.owner, (ChannelSnapshot) this.payload);
                return;
            case 6:
                MainActivity.applyLibraryState((MainActivity) this.owner, (LibraryState) this.payload);
                return;
            case 5:
                MainActivity.applyContentPage((MainActivity) this.owner, (ContentPage) this.payload);
                return;
            case 4:
                // Serves one HTTP request for the local stream server. Try-with-resources closes
                // the accepted socket whether the request is served, rejected or throws.
                Socket streamSocket = (Socket) this.payload;
                LocalStreamServer streamServer = (LocalStreamServer) this.owner;
                try (Socket client = streamSocket) {
                    // Each blocking read waits at most 45 seconds. After that a
                    // SocketTimeoutException ends the request in the catch below.
                    client.setSoTimeout(45000);
                    InetAddress inetAddress = client.getInetAddress();
                    // Only loopback, private, link-local and unique-local IPv6 clients are served
                    if (inetAddress == null || !inetAddress.isAnyLocalAddress()
                            && !inetAddress.isLoopbackAddress() && !inetAddress.isSiteLocalAddress()
                            && !inetAddress.isLinkLocalAddress()
                            && (!(inetAddress instanceof Inet6Address)
                            || inetAddress.getHostAddress() == null
                            || !inetAddress.getHostAddress().startsWith("fd"))) {
                        // Reached for a null address or one outside every accepted range. The
                        // unique-local test is only a text check, so any IPv6 address whose host
                        // text begins with fd passes.
                        LocalStreamServer.sendError(client, 403, "Forbidden", "Solo dispositivi sulla rete locale");
                    } else {
                        // A null result from readRequest is answered with 400 before any path
                        // handling.
                        RequestInfo request = LocalStreamServer.readRequest(new BufferedInputStream(client.getInputStream()));
                        if (request == null) {
                            LocalStreamServer.sendError(client, 400, "Bad Request", "Richiesta non valida");
                        } else if (!"GET".equals(request.method) && !"HEAD".equals(request.method)) {
                            LocalStreamServer.sendError(client, 405, "Method Not Allowed", "Metodo non supportato");
                        } else {
                            String path = request.url;
                            if (path == null) {
                                path = "";
                            }
                            String streamId;
                            try {
                                // The query string is dropped before splitting. Example:
                                // /stream/a%20b?t=1 becomes /stream/a%20b, splits into an empty
                                // part, stream and a%20b, and decodes to the id a b. Any further
                                // segments, as in /stream/x/name.mkv, are ignored. Any other
                                // shape, or a decoding failure, falls back to an empty id.
                                int queryStart = path.indexOf('?');
                                String[] segments = (queryStart >= 0 ? path.substring(0, queryStart) : path).split("/");
                                if (segments.length >= 3 && "stream".equals(segments[1])) {
                                    streamId = URLDecoder.decode(segments[2], "UTF-8");
                                } else {
                                    streamId = "";
                                }
                            } catch (Exception e) {
                                streamId = "";
                            }
                            ConcurrentHashMap streams = streamServer.sessions;
                            StreamSession2 entry = (StreamSession2) streams.get(streamId);
                            // Streams expire after four hours without access
                            if (entry != null && System.currentTimeMillis() - entry.createdAt <= 14400000L) {
                                // Each served request resets createdAt, so the four-hour window
                                // restarts from the latest access rather than from creation.
                                entry.createdAt = System.currentTimeMillis();
                                String range = (String) request.headers.get("range");
                                // parseRange gets the raw range header value, possibly null,
                                // together with the stream length, and its result decides the span
                                // that serveRange sends.
                                streamServer.serveRange(client, request, entry, LocalStreamServer.parseRange(entry.length, range));
                            } else {
                                // Expired or unknown ids are removed and answered with 404, and
                                // then the other expired streams are pruned as well.
                                streams.remove(streamId);
                                LocalStreamServer.sendError(client, 404, "Not Found", "Stream scaduto");
                                streamServer.pruneExpiredStreams();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including read timeouts and I/O errors while serving, is only
                    // logged. A missing message becomes an empty detail, and no response is sent
                    // from here.
                    Log.w("LorvalorLocalStream", "stream request failed", e);
                    String message = e.getMessage();
                    String detail = message != null ? message : "";
                    LorvalorSupport.appendDebugLog(streamServer.appContext, "local_stream_request_failed", detail, e);
                }
                return;
            case 3:
                // This range-server variant is stricter than id 4. It accepts only loopback
                // clients, allows 90 seconds per read and also rejects streams marked closed.
                HttpRangeServer routeHost = (HttpRangeServer) this.owner;
                Socket rangeSocket = (Socket) this.payload;
                try (Socket client = rangeSocket) {
                    client.setSoTimeout(90000);
                    if (client.getInetAddress() != null && client.getInetAddress().isLoopbackAddress()) {
                        RequestInfo request = HttpRangeServer.readRequest(new BufferedInputStream(client.getInputStream()));
                        if (request == null) {
                            HttpRangeServer.sendTextResponse(client, 400, "Bad Request", "Richiesta non valida");
                        } else if (!"GET".equals(request.method) && !"HEAD".equals(request.method)) {
                            HttpRangeServer.sendTextResponse(client, 405, "Method Not Allowed", "Metodo non supportato");
                        } else {
                            String path = request.url;
                            String streamId = "";
                            if (path == null) {
                                path = "";
                            }
                            // The query is stripped and then the whole path is decoded, so an
                            // encoded slash turns into a separator before the id is split off. For
                            // example, /stream/a%2Fb yields the id a.
                            int queryStart = path.indexOf('?');
                            if (queryStart >= 0) {
                                path = path.substring(0, queryStart);
                            }
                            // A decoding failure keeps the raw path instead of clearing the id.
                            try {
                                path = URLDecoder.decode(path, "UTF-8");
                            } catch (Exception ignored) {
                            }
                            // The id is everything after the eight-character /stream/ prefix up to
                            // the next slash. Paths without that prefix keep the empty id.
                            if (path.startsWith("/stream/")) {
                                String rest = path.substring(8);
                                int slash = rest.indexOf('/');
                                streamId = slash >= 0 ? rest.substring(0, slash) : rest;
                            }
                            StreamSession entry = routeHost.streams.get(streamId);
                            // Closed streams and streams idle for more than four hours are rejected
                            if (entry != null && !entry.closed && System.currentTimeMillis() - entry.lastAccess <= 14400000L) {
                                // lastAccess is refreshed on every served request, which keeps an
                                // actively read stream from expiring.
                                entry.lastAccess = System.currentTimeMillis();
                                String range = (String) request.headers.get("range");
                                routeHost.serveRange(client, request, entry, HttpRangeServer.parseRange(entry.totalLength, range));
                            } else {
                                // Unlike id 4, no sweep of other expired streams follows this
                                // removal.
                                routeHost.streams.remove(streamId);
                                HttpRangeServer.sendTextResponse(client, 404, "Not Found", "Stream scaduto");
                            }
                        }
                    } else {
                        // A non-loopback or null address is refused without the request being
                        // read.
                        HttpRangeServer.sendTextResponse(client, 403, "Forbidden", "Loopback only");
                    }
                } catch (Exception e) {
                    // The exception message passes through sanitizeLogText before it is logged and
                    // reported.
                    MediaDatabaseUtils.logWarnAndReport(routeHost.context, "LORVALOR_HTTP_RANGE", "http_range_request_failed",
                            MediaDatabaseUtils.sanitizeLogText(e.getMessage()), e);
                }
                return;
            case 2:
                // The progress dialog is dismissed first, on both paths below.
                TvStreamingSupport.dismissProgressDialog();
                Activity activity = (Activity) this.owner;
                InternalStreamHandle playableStream = (InternalStreamHandle) this.payload;
                // A null payload shows an info dialog instead of launching. Otherwise the stream's
                // URL, MIME type and title go to the external player launcher.
                if (playableStream == null) {
                    TvStreamingSupport.showInfoDialog(activity, "Nessuno stream disponibile per il player esterno.");
                    return;
                } else {
                    TvStreamingSupport.launchExternalPlayer(activity, playableStream.url, playableStream.mimeType, playableStream.title);
                    return;
                }
            case 1:
                Activity hostActivity = (Activity) this.owner;
                Runnable runnable = (Runnable) this.payload;
                // The payload runs only while the host activity is not finishing; otherwise it is
                // dropped.
                if (!hostActivity.isFinishing()) {
                    runnable.run();
                    return;
                }
                return;
            case 0:
                CpuInfo cpuInfo = (CpuInfo) this.payload;
                // Timing covers all five benchmark calls, which run back to back on the calling
                // thread and block it for their whole duration.
                startedAt = SystemClock.elapsedRealtime();
                cbcSmall = CpuCryptoDiagnostics.aesCbcDecryptBenchmarkSummary(16384, 4096);
                cbcLarge = CpuCryptoDiagnostics.aesCbcDecryptBenchmarkSummary(1048576, 96);
                String ctrBenchmark = CpuCryptoDiagnostics.evpAesBenchmarkSummary(1, 1048576, 96);
                String evpCbcEncrypt = CpuCryptoDiagnostics.evpAesBenchmarkSummary(2, 1048576, 96);
                String evpCbcDecrypt = CpuCryptoDiagnostics.evpAesBenchmarkSummary(3, 16384, 4096);
                long elapsed = SystemClock.elapsedRealtime() - startedAt;
                // Only the ABI string is sanitized; the boolean flags and the benchmark summaries
                // are concatenated as returned.
                String summary = "abi=" + MediaDatabaseUtils.sanitizeLogText(cpuInfo.abi)
                        + " process64=" + cpuInfo.is64BitProcess
                        + " cpuAes=" + cpuInfo.hasAesHardware
                        + " cpuPmull=" + cpuInfo.hasPmull
                        + " lowLevelCbcSmall={" + cbcSmall + "}"
                        + " lowLevelCbcLarge={" + cbcLarge + "}"
                        + " evpCtr={" + ctrBenchmark + "}"
                        + " evpCbc={" + evpCbcEncrypt + "}"
                        + " evpBlockDecrypt={" + evpCbcDecrypt + "}"
                        + " elapsedMs=" + elapsed;
                // The owner must be a Context here, and it is used only for logging and reporting.
                MediaDatabaseUtils.logInfoAndReport((Context) this.owner, "LORVALOR_TDLIB", "tdlib_crypto_benchmark", summary);
                return;
        }
    }
}
