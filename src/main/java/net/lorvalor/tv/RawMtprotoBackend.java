/*
 * Serves byte ranges of a file split into parts through a native MTProto bridge, and decides once,
 * at construction, whether that path is usable at all. The constructor walks a chain of gates:
 * config flags, a stored temporary disable, file size, per-part metadata, native library load,
 * session configure and restore, and a check that the native session's user id equals the TDLib
 * user id. It then opens one native handle per part, and the first failing gate leaves its message
 * in reason with ready false. readBytes looks up the part's handle and, on a file-reference error,
 * refreshes the reference and swaps the handle, while close cancels and closes every handle and
 * releases the bridge.
 */
package net.lorvalor.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.drinkless.tdlib.TdApi;

public final class RawMtprotoBackend implements ReadableSource {
    public final Context appContext;
    public final RawMtprotoFlags config;
    /**
     * True only when reason stayed empty through every constructor gate; isReady additionally
     * requires that close has not been called.
     */
    public final boolean ready;
    /**
     * Empty when the backend is usable, otherwise the message of the first gate that failed;
     * getKey returns it and readBytes throws it when not ready.
     */
    public final String reason;
    /**
     * Written by close and read without locking by isReady on any reading thread, hence volatile.
     */
    public volatile boolean closed;
    /**
     * Keyed by object identity, so a read only finds a handle when the caller passes the same
     * RemoteFileInfo instance that was opened; every access synchronizes on the map itself.
     */
    public final IdentityHashMap<RemoteFileInfo, Long> openHandles = new IdentityHashMap<>();
    /**
     * One monitor per refresh key, created on demand, so concurrent reads of the same file
     * serialize their reference refresh while reads of other files proceed.
     */
    public final ConcurrentHashMap<Long, Object> refreshLocks = new ConcurrentHashMap<>();
    /**
     * Last refresh outcome per key: a token with a positive handle that other readers can reuse,
     * or -1 after a failed refresh, whose createdAtMs drives the 60 s cooldown.
     */
    public final ConcurrentHashMap<Long, TimeoutToken> refreshStates = new ConcurrentHashMap<>();
    /**
     * Time of the last throughput sample written to prefs; shared by all reading threads so writes
     * happen at most once per 1.5 s.
     */
    public volatile long lastReadTime;

    public RawMtprotoBackend(Context context, ArrayList<RemoteFileInfo> parts, long totalSize) {
        // Keeps the application context rather than the caller's; a null context stays null and is
        // passed on to every helper as is.
        appContext = context == null ? null : context.getApplicationContext();
        config = RawMtprotoFlags.load(appContext);
        // Each later gate only runs while this is still empty, so the first failure wins and the
        // remaining checks and native work are skipped.
        String disableReason = "";
        if (config.forceTdlibFallback) {
            disableReason = "RAW_BACKEND_DISABLED: raw_mtproto_force_tdlib_fallback";
        } else if (config.rawMtprotoForceDisabled) {
            disableReason = "RAW_BACKEND_DISABLED: raw_mtproto_force_disabled";
        } else if (!config.rawMtprotoEnabled) {
            disableReason = "RAW_BACKEND_DISABLED: raw_mtproto_enabled=false";
        } else {
            android.content.SharedPreferences raw = TvStreamingSupport.getRawPrefs(appContext);
            long disabledUntil = raw == null ? 0L : raw.getLong("raw_disabled_until", 0L);
            // A stored temporary disable still in force blocks this attempt unless its reason
            // mentions FILE_REFERENCE or starts with one of the two slow-raw prefixes; those kinds
            // are removed from prefs instead, so this attempt proceeds.
            if (disabledUntil > System.currentTimeMillis()) {
                String missedRawReason = raw.getString("raw_disabled_reason", "");
                if (missedRawReason != null && missedRawReason.contains("FILE_REFERENCE")) {
                    raw.edit().remove("raw_disabled_until").remove("raw_disabled_reason").apply();
                } else if (missedRawReason == null
                        || (!missedRawReason.startsWith("raw probe lento")
                        && !missedRawReason.startsWith("raw lento persistente"))) {
                    // Rereads prefs and checks the expiry again, so the stored reason text is only
                    // used while the disable is still in force; otherwise the message ends with an
                    // empty reason.
                    SharedPreferences current = TvStreamingSupport.getRawPrefs(appContext);
                    disableReason = "RAW_BACKEND_DISABLED: " + (current != null
                            && current.getLong("raw_disabled_until", 0L) > System.currentTimeMillis()
                            ? current.getString("raw_disabled_reason", "") : "");
                } else {
                    raw.edit().remove("raw_disabled_until").remove("raw_disabled_reason").apply();
                }
            }
            // Files smaller than config.minFileSize skip the raw path, e.g. totalSize=1000 with
            // min=2000 yields file_below_min_size and no native call is made.
            if (disableReason.isEmpty() && totalSize < config.minFileSize) {
                disableReason = "RAW_BACKEND_DISABLED: file_below_min_size totalSize=" + totalSize + " min=" + config.minFileSize;
            }
            if (disableReason.isEmpty() && (parts == null || parts.isEmpty())) {
                disableReason = "RAW_MISSING_DOCUMENT_ID: no_parts";
            }
            if (disableReason.isEmpty() && parts != null) {
                // Every part must carry a document id, access hash, non-empty file reference and
                // positive DC id; the first part missing one is logged under that gate's code and
                // stops the loop, after earlier parts have each logged RAW_AVAILABLE.
                for (RemoteFileInfo part : parts) {
                    if (part == null) {
                        disableReason = "RAW_MISSING_DOCUMENT_ID: null_part";
                        break;
                    }
                    if (part.documentId == 0L) {
                        logPartFailure(part, "RAW_MISSING_DOCUMENT_ID");
                        disableReason = "RAW_MISSING_DOCUMENT_ID part=" + part.partNumber;
                        break;
                    }
                    if (part.documentAccessHash == 0L) {
                        logPartFailure(part, "RAW_MISSING_ACCESS_HASH");
                        disableReason = "RAW_MISSING_ACCESS_HASH part=" + part.partNumber;
                        break;
                    }
                    if (part.fileReference == null || part.fileReference.length == 0) {
                        logPartFailure(part, "RAW_MISSING_FILE_REFERENCE");
                        disableReason = "RAW_MISSING_FILE_REFERENCE part=" + part.partNumber;
                        break;
                    }
                    if (part.dcId <= 0) {
                        logPartFailure(part, "RAW_MISSING_DC_ID");
                        disableReason = "RAW_MISSING_DC_ID part=" + part.partNumber;
                        break;
                    }
                    MediaDatabaseUtils.logInfoAndReport(appContext, "LORVALOR_DOWNLOADER", "RAW_AVAILABLE", part.describe());
                }
            }
        }

        if (disableReason.isEmpty()) {
            // Native setup runs in a fixed order: load the library, init the core, configure with
            // API id, hash and stored session, then restore that session; each step's failure ends
            // the chain with the bridge's last error detail.
            NativeRawMtprotoBridge.loadLibrary();
            if (!NativeRawMtprotoBridge.libraryLoaded) {
                disableReason = "RAW_BACKEND_DISABLED: native library unavailable: " + NativeRawMtprotoBridge.lastErrorDetail();
            } else if (!NativeRawMtprotoBridge.initCore()) {
                disableReason = "RAW_BACKEND_ERROR: initCore failed: " + NativeRawMtprotoBridge.lastErrorDetail();
            } else {
                byte[] sessionBlob = TvStreamingSupport.loadRawSession(appContext);
                int code = NativeRawMtprotoBridge.configure(
                        TvStreamingSupport.getTelegramApiId(appContext),
                        TvStreamingSupport.getTelegramApiHash(appContext),
                        sessionBlob
                );

                if (code >= 0) {
                    code = NativeRawMtprotoBridge.restoreSession(sessionBlob);
                    if (code >= 0) {
                        // Compares the account behind the native session with the TDLib account;
                        // GetMe waits up to 12 s, and a session not ready, a timeout, an error or
                        // a non-User reply leave tdlibUserId at 0.
                        long telegramId = NativeRawMtprotoBridge.sessionUserId();
                        long tdlibUserId = 0;

                        AppSession session = AppSession.instance;

                        if (session.ready) {
                            try {
                                if (session.sendRequest(new TdApi.GetMe()).get(12, TimeUnit.SECONDS) instanceof TdApi.User me) {
                                    tdlibUserId = me.id;
                                }
                            } catch (Exception ignored) {
                            }
                        }

                        // The raw MTProto session must belong to the same account as TDLib
                        final String identityReason;
                        // Unknown ids on either side are treated like a mismatch: all three of
                        // those outcomes disable the backend and only two equal positive ids pass.
                        if (telegramId <= 0L) {
                            identityReason = "RAW_SESSION_ACCOUNT_UNKNOWN";
                            MediaDatabaseUtils.logInfoAndReport(appContext, "LORVALOR_DOWNLOADER", "raw_session_account_check", "status=raw_unknown reasonCode=" + identityReason);
                        } else if (tdlibUserId <= 0) {
                            identityReason = "TDLIB_ACCOUNT_UNKNOWN";
                            MediaDatabaseUtils.logInfoAndReport(appContext, "LORVALOR_DOWNLOADER", "raw_session_account_check", "status=tdlib_unknown reasonCode=" + identityReason);
                        } else if (telegramId != tdlibUserId) {
                            identityReason = "RAW_SESSION_ACCOUNT_MISMATCH";
                            MediaDatabaseUtils.logInfoAndReport(appContext, "LORVALOR_DOWNLOADER", "raw_session_account_check", "status=mismatch reasonCode=" + identityReason);
                        } else {
                            identityReason = "";
                            MediaDatabaseUtils.logInfoAndReport(appContext, "LORVALOR_DOWNLOADER", "raw_session_account_check", "status=ok reasonCode=RAW_SESSION_ACCOUNT_MATCH");
                        }

                        if (!identityReason.isEmpty()) {
                            TvStreamingSupport.saveConnectResult(appContext, identityReason, false);
                            disableReason = "RAW_BACKEND_DISABLED: " + identityReason;
                        } else {
                            TvStreamingSupport.saveConnectResult(appContext, "sessione autorizzata", true);

                            // Persists the bridge's exported session once identity is confirmed,
                            // so loadRawSession on the next construction restores it.
                            TvStreamingSupport.saveRawSession(appContext, NativeRawMtprotoBridge.exportSession());

                            if (parts != null) {

                                for (RemoteFileInfo part : parts) {
                                    if (part == null) {
                                        continue;
                                    }
                                    // Opens one native handle per part, passing the origin peer
                                    // and message ids along with the document data.
                                    long handle = NativeRawMtprotoBridge.openFile(
                                            part.documentId,
                                            part.documentAccessHash,
                                            part.fileReference,
                                            part.dcId,
                                            part.size,
                                            part.originPeerId,
                                            part.originMessageId
                                    );

                                    // A non-positive handle aborts: close cancels and closes
                                    // handles already opened for earlier parts, marks the backend
                                    // closed and releases the bridge, so later parts are never
                                    // opened.
                                    if (handle <= 0L) {
                                        close();
                                        disableReason = "RAW_BACKEND_ERROR: openFile failed part=" + part.partNumber + " detail=" + NativeRawMtprotoBridge.lastErrorDetail();
                                        break;
                                    }
                                    synchronized (openHandles) {
                                        openHandles.put(part, handle);
                                    }
                                    // Prefetch starts on each freshly opened handle only when
                                    // config enables it.
                                    if (config.prefetchEnabled) {
                                        NativeRawMtprotoBridge.prefetch(handle);
                                    }
                                }
                            }

                            if (disableReason.isEmpty()) {
                                Context ctx = appContext;
                                // partCount counts opened handles, while the size sum covers every
                                // non-null part with negative sizes counted as 0; both go to prefs
                                // as the last stream summary.
                                int partCount = openHandles.size();
                                long totalSizebyteRAW = 0L;

                                if (parts != null) {
                                    for (RemoteFileInfo part : parts) {
                                        totalSizebyteRAW += part == null ? 0L : Math.max(0L, part.size);
                                    }
                                }

                                SharedPreferences prefs = TvStreamingSupport.getRawPrefs(ctx);
                                if (prefs != null) {
                                    prefs.edit()
                                            .putString("last_stream_mode", TvStreamingSupport.truncateDetail("RAW_MTPROTO"))
                                            .putLong("last_stream_at", System.currentTimeMillis())
                                            .putInt("last_stream_parts", Math.max(0, partCount))
                                            .putLong("last_stream_size", Math.max(0L, totalSizebyteRAW))
                                            .apply();
                                }
                            }
                        }
                    } else {
                        TvStreamingSupport.saveConnectResult(appContext, "session unavailable code=" + code, false);
                        disableReason = "RAW_BACKEND_DISABLED: native session unavailable code=" + code + " detail=" + NativeRawMtprotoBridge.lastErrorDetail();
                    }
                } else {
                    TvStreamingSupport.saveConnectResult(appContext, "configure failed code=" + code, false);
                    disableReason = "RAW_BACKEND_DISABLED: native configure failed code=" + code + " detail=" + NativeRawMtprotoBridge.lastErrorDetail();
                }
            }
        }
        // reason and ready are final, so every constructor path funnels into this single
        // assignment, and the state log that follows always runs.
        reason = disableReason;
        ready = reason.isEmpty();
        MediaDatabaseUtils.logInfoAndReport(appContext, "LORVALOR_DOWNLOADER", "raw_mtproto_backend_state", "ready=" + ready + " mode=" + getName() + " reason=" + MediaDatabaseUtils.sanitizeLogText(reason) + " " + config.describe());
    }

    @Override
    public boolean isReady() {
        // closed can change after construction, so readiness is rechecked on each call.
        return ready && !closed;
    }

    @Override
    public String getName() {
        // Reflects only the construction outcome, not whether close was called since.
        return ready ? "RAW_MTPROTO" : "RAW_MTPROTO_UNAVAILABLE";
    }

    @Override
    public byte[] readBytes(RemoteFileInfo part, long offset, int length) {
        // When ready but closed, the thrown message is the empty reason.
        if (!isReady()) {
            throw new IllegalStateException(reason);
        }
        Long handle;
        synchronized (openHandles) {
            // Looked up under the map lock because a concurrent refresh may replace the handle; a
            // part never opened here has no handle and fails immediately.
            handle = openHandles.get(part);
        }
        if (handle == null || handle <= 0L) {
            throw new IllegalStateException("RAW_BACKEND_ERROR: handle nativo assente");
        }
        // Negative lengths and offsets are clamped to 0 before reaching native code.
        int safeLength = Math.max(0, length);
        long startedAt = System.nanoTime();
        byte[] data = NativeRawMtprotoBridge.readBytes(handle, Math.max(0L, offset), safeLength);
        if (data == null) {
            String nativeReason = NativeRawMtprotoBridge.lastReadError();
            // Only a null read whose native error mentions FILE_REFERENCE triggers a refresh;
            // every other failure goes straight to the exception below.
            if (nativeReason != null && nativeReason.contains("FILE_REFERENCE")) {
                // The key prefers the TDLib file id and falls back to the part number, so parts
                // sharing one tdFileId share one refresh and one cooldown.
                long refreshKey = part.tdFileId > 0L ? part.tdFileId : part.partNumber;
                long refreshHandle = -1L;
                // One refresh per key at a time; a failed refresh is not retried for 60 s
                Object lock = refreshLocks.computeIfAbsent(refreshKey, key -> new Object());
                synchronized (lock) {
                    long now = System.currentTimeMillis();
                    TimeoutToken previous = refreshStates.get(refreshKey);
                    // Three cases: another thread already refreshed and got a different handle, so
                    // reuse it; a refresh failed under 60 s ago, so skip it, e.g. a failure 20 s
                    // ago gives cooldownMs=40000; otherwise refresh now, which includes a recorded
                    // handle equal to the one that just failed.
                    if (previous != null && previous.handle > 0L && previous.handle != handle) {
                        refreshHandle = previous.handle;
                        MediaDatabaseUtils.logInfoAndReport(appContext, "LORVALOR_DOWNLOADER", "raw_ref_refresh_join_existing",
                                "partIndex=" + part.partNumber + " tdFileId=" + part.tdFileId
                                        + " refreshKey=" + refreshKey
                                        + " reasonCode=REFRESHED_HANDLE_REUSED");
                    } else if (previous != null && previous.handle <= 0L && now - previous.createdAtMs < 60000L) {
                        refreshHandle = -1L;
                        MediaDatabaseUtils.logInfoAndReport(appContext, "LORVALOR_DOWNLOADER", "raw_ref_refresh_join_existing",
                                "partIndex=" + part.partNumber + " tdFileId=" + part.tdFileId
                                        + " refreshKey=" + refreshKey
                                        + " reasonCode=RECENT_REFRESH_FAILED cooldownMs=" + (60000L - (now - previous.createdAtMs)));
                    } else {
                        MediaDatabaseUtils.logInfoAndReport(appContext, "LORVALOR_DOWNLOADER", "raw_ref_refresh_start",
                                "partIndex=" + part.partNumber + " tdFileId=" + part.tdFileId + " dcId=" + part.dcId
                                        + " size=" + part.size + " fileReferenceLength=" + (part.fileReference == null ? 0 : part.fileReference.length)
                                        + " generation=1");
                        // The refreshed block supplies new document data and a fresh file
                        // reference, from which a new native handle is opened.
                        StreamBlock refreshed = RawReferenceResolver.refreshReference(appContext, part.partNumber, part);
                        if (refreshed != null) {
                            refreshHandle = NativeRawMtprotoBridge.openFile(
                                    refreshed.documentId,
                                    refreshed.accessHash,
                                    refreshed.fileReference,
                                    refreshed.dcId,
                                    refreshed.sizeBytes,
                                    refreshed.chatId,
                                    refreshed.messageId
                            );
                            if (refreshHandle > 0L) {
                                Long replaced;
                                synchronized (openHandles) {
                                    // Swapping under the map lock makes later reads of this part
                                    // use the new handle; the old one is cancelled and closed only
                                    // when it differs from the new one.
                                    replaced = openHandles.put(part, refreshHandle);
                                }
                                if (replaced != null && replaced > 0L && replaced != refreshHandle) {
                                    NativeRawMtprotoBridge.cancelFile(replaced);
                                    NativeRawMtprotoBridge.closeFile(replaced);
                                }
                                // Records success so readers waiting on the same lock reuse this
                                // handle instead of refreshing again.
                                refreshStates.put(refreshKey, new TimeoutToken(Math.max(0L, refreshHandle)));
                                MediaDatabaseUtils.logInfoAndReport(appContext, "LORVALOR_DOWNLOADER", "raw_ref_generation_changed",
                                        "partIndex=" + part.partNumber + " tdFileId=" + part.tdFileId
                                                + " dcId=" + refreshed.dcId + " size=" + refreshed.sizeBytes
                                                + " fileReferenceLength=" + refreshed.fileReference.length
                                                + " generation=2");
                            } else {
                                MediaDatabaseUtils.logInfoAndReport(appContext, "LORVALOR_DOWNLOADER", "raw_ref_refresh_failed",
                                        "partIndex=" + part.partNumber + " reasonCode=RAW_OPEN_REFRESHED_FILE_FAILED detail="
                                                + MediaDatabaseUtils.sanitizeLogText(NativeRawMtprotoBridge.lastReadError()));
                                // A failed open and a null refresh both record -1, which starts
                                // the 60 s cooldown for this key.
                                refreshStates.put(refreshKey, new TimeoutToken(-1L));
                            }
                        } else {
                            refreshStates.put(refreshKey, new TimeoutToken(-1L));
                        }
                    }
                }
                // Retries the same range once on the new or reused handle; if that also returns
                // null, the exception below reports the last read error.
                if (refreshHandle > 0L) {
                    data = NativeRawMtprotoBridge.readBytes(refreshHandle, Math.max(0L, offset), safeLength);
                }
            }
        }
        if (data == null) {
            throw new IllegalStateException("RAW_BACKEND_ERROR: readBytes native=" + NativeRawMtprotoBridge.lastReadError());
        }
        // n is the usable byte count, capped at the requested length.
        int n = Math.min(data.length, safeLength);
        if (n > 0) {
            long nowMs = System.currentTimeMillis();
            // Samples throughput at most every 1.5 s, timing the whole call including any refresh;
            // e.g. 1 MiB in 0.5 s gives mb=1.0 and 2.00 stored, formatted with Locale.US so the
            // decimal separator is a dot, and elapsed is floored at 1 ns to avoid dividing by
            // zero.
            if (nowMs - lastReadTime >= 1500L) {
                lastReadTime = nowMs;
                long elapsed = Math.max(1L, System.nanoTime() - startedAt);
                double mb = n / 1024.0 / 1024.0;
                double mbps = mb / (elapsed / 1000000000.0);
                SharedPreferences prefs = TvStreamingSupport.getRawPrefs(appContext);
                if (prefs != null && n > 0) {
                    prefs.edit()
                            .putLong("last_read_at", System.currentTimeMillis())
                            .putLong("last_read_bytes", Math.max(0, n))
                            .putString("last_read_mbps", String.format(Locale.US, "%.2f", Math.max(0.0, mbps)))
                            .apply();
                }
            }
        }
        // Native code may return more than asked; longer results are copied down to safeLength,
        // shorter or exact ones are returned unchanged.
        if (data.length <= safeLength) {
            return data;
        }
        byte[] trimmed = new byte[safeLength];
        System.arraycopy(data, 0, trimmed, 0, safeLength);
        return trimmed;
    }

    @Override
    public String getKey() {
        // The key is the reason text, which is empty for a backend that passed every gate.
        return reason;
    }

    @Override
    public void close() {
        // Marks closed first so isReady turns false before handles are torn down; each handle is
        // cancelled before it is closed, and the bridge is released only after all of them.
        closed = true;
        synchronized (openHandles) {
            for (Long handle : openHandles.values()) {
                if (handle != null && handle > 0L) {
                    NativeRawMtprotoBridge.cancelFile(handle);
                    NativeRawMtprotoBridge.closeFile(handle);
                }
            }
            openHandles.clear();
        }
        NativeRawMtprotoBridge.release();
    }

    /**
     * Reports one part's description under the given reason code; part must not be null.
     */
    public void logPartFailure(RemoteFileInfo part, String reasonCode) {
        String detail = part.describe();
        MediaDatabaseUtils.logInfoAndReport(appContext, "LORVALOR_DOWNLOADER", reasonCode, detail);
    }
}
