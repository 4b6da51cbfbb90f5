/*
 * Turns a chat/message pointer to a media file into a StreamBlock that carries the raw MTProto
 * document reference obtained through TDLib: document id, access hash, file reference bytes, data
 * center and size. resolveReference builds up to two distinct sources, primary then origin, and
 * tries each one through resolveFromSource. resolveFromSource fetches the message, picks its main
 * file and requests the reference. refreshReference rebuilds a ChatTarget2 from a stored
 * RemoteFileInfo, waits for the shared AppSession, forces a fresh resolution and raises the
 * generation. The remaining helpers guard offset arithmetic and shorten exceptions into codes and
 * messages for the log.
 */
package net.lorvalor.tv;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.drinkless.tdlib.TdApi;

public abstract class RawReferenceResolver {
    // Prova prima la sorgente primaria, poi quella di origine.
    public static StreamBlock resolveReference(Context appContext, AppSession session, ChatTarget2 t, int partIndex,
                                               long offset, boolean forceRefresh, HashSet scopedSources) {
        // A null target is rejected up front; addSource then skips a source whose chat id is 0,
        // whose message id is not positive, or which repeats the primary pair.
        if (t == null) {
            throw new IllegalArgumentException("RAW_REFERENCE_NULL_PART");
        }
        ArrayList attempts = new ArrayList(2);
        addSource(attempts, t.parseChatIdRef(), t.parseMessageId(), "primary");
        addSource(attempts, t.parseOriginPeerId(), t.parseOriginMessageId(), "origin");
        // With neither source usable, the call fails before any TDLib request is made.
        if (attempts.isEmpty()) {
            throw new IllegalArgumentException("RAW_REFERENCE_SOURCE_MISSING");
        }
        // Each source failure is logged with its short error code and the loop moves on; the first
        // success returns, and if every source fails the last exception becomes the cause of
        // MESSAGE_NOT_ACCESSIBLE.
        Exception last = null;
        for (TrackRange selected : (ArrayList<TrackRange>) attempts) {
            try {
                return resolveFromSource(appContext, session, t, partIndex, offset, forceRefresh, scopedSources, selected);
            } catch (Exception e) {
                last = e;
                MediaDatabaseUtils.logInfoAndReport(appContext, "LORVALOR_DOWNLOADER", "raw_ref_resolve_source_failed",
                        Strings.TextFormat.formatPartArgs(partIndex, "partIndex=", " sourceType=").append(selected.sourceType)
                        .append(" reasonCode=").append(errorCode(last))
                        .append(" detail=").append(MediaDatabaseUtils.sanitizeLogText(errorMessage(last))).toString());
            }
        }
        throw new IllegalStateException("MESSAGE_NOT_ACCESSIBLE", last);
    }

    /**
     * Resolves one source by trying each candidate message id in order until GetMessage returns a
     * Message. After that it throws rather than trying the next candidate if the message has no
     * usable file, the source was already used, or the reference is incomplete. Each TDLib call
     * waits at most 20 seconds.
     */
    public static StreamBlock resolveFromSource(Context appContext, AppSession session, ChatTarget2 t, int partIndex,
                                                long offset, boolean forceRefresh, HashSet scopedSources,
                                                TrackRange sourceInfo)
            throws InterruptedException, ExecutionException, TimeoutException {
        long sourceChatId = sourceInfo.chatId;
        ArrayList candidates = new ArrayList(2);
        long rawMessageId = sourceInfo.messageId;
        // A non-positive message id yields no candidates, so the loop is skipped and
        // MESSAGE_NOT_ACCESSIBLE is thrown with a null cause.
        if (rawMessageId > 0) {
            // Oltre all'id ricevuto prova anche quello moltiplicato o diviso per 2^20.
            long derived = 0;
            // Example: 5 is below 2^20, so derived is 5 * 1048576 = 5242880; 3145728 is a multiple
            // of 2^20, so derived is 3; 1048577 fits neither branch, so derived stays 0.
            if (rawMessageId < 1048576L && rawMessageId <= 8796093022207L) derived = rawMessageId * 1048576L;
            else if (rawMessageId % 1048576L == 0) derived = rawMessageId / 1048576L;
            // Order matters: for chat ids at or below -1000000000000 with a small raw id, the
            // scaled id is tried first, so raw 5 gives [5242880, 5]. Otherwise the raw id comes
            // first: raw 3145728 gives [3145728, 3], and raw 5 in chat -5 gives [5, 5242880].
            if (sourceChatId <= -1000000000000L && rawMessageId < 1048576L && derived > 0 && derived != rawMessageId) {
                candidates.add(Long.valueOf(derived));
                candidates.add(Long.valueOf(rawMessageId));
            } else {
                candidates.add(Long.valueOf(rawMessageId));
                if (derived > 0 && derived != rawMessageId) candidates.add(Long.valueOf(derived));
            }
        }
        TdApi.Message message = null;
        TdApi.File file = null;
        Exception lastAttemptError = null;
        for (Object candidate : candidates) {
            long candidateMessageId = ((Long) candidate).longValue();
            try {
                Object messageObject = session.sendRequest(new TdApi.GetMessage(sourceChatId, candidateMessageId))
                        .get(20, TimeUnit.SECONDS);
                // A reply that is not a Message skips to the next candidate without recording an
                // error.
                if (!(messageObject instanceof TdApi.Message)) continue;
                message = (TdApi.Message) messageObject;
            } catch (Exception e) {
                lastAttemptError = e;
                continue;
            }
            // Only video, document, animation and audio contents provide a main file; any other
            // content leaves file null, and the check below throws.
            if (message != null && message.content != null) {
                if (message.content instanceof TdApi.MessageVideo) {
                    TdApi.Video video = ((TdApi.MessageVideo) message.content).video;
                    if (video != null) file = video.video;
                } else if (message.content instanceof TdApi.MessageDocument) {
                    TdApi.Document document = ((TdApi.MessageDocument) message.content).document;
                    if (document != null) file = document.document;
                } else if (message.content instanceof TdApi.MessageAnimation) {
                    TdApi.Animation animation = ((TdApi.MessageAnimation) message.content).animation;
                    if (animation != null) file = animation.animation;
                } else if (message.content instanceof TdApi.MessageAudio) {
                    TdApi.Audio audio = ((TdApi.MessageAudio) message.content).audio;
                    if (audio != null) file = audio.audio;
                }
            }
            if (file == null || file.id <= 0) throw new IllegalStateException("MESSAGE_CONTENT_WITHOUT_MAIN_FILE");
            // The key chat:message:file identifies this source within scopedSources. It is checked
            // here but added only after every check passes, so a failed resolution does not mark
            // the source as used.
            String sourceKey = sourceInfo.chatId + ":" + message.id + ":" + file.id;
            if (scopedSources != null && scopedSources.contains(sourceKey)) {
                throw new IllegalStateException("RAW_REFERENCE_DUPLICATE_SOURCE");
            }
            long startedAt = System.currentTimeMillis();
            Object resultObject = session.sendRequest(new TdApi.GetLorvalorRawMtprotoDocumentReference(
                    file.id, forceRefresh, sourceInfo.chatId, message.id)).get(20, TimeUnit.SECONDS);
            if (!(resultObject instanceof TdApi.LorvalorRawMtprotoDocumentReference)) {
                throw new IllegalStateException("RAW_REFERENCE_UNEXPECTED_TDLIB_RESPONSE");
            }
            TdApi.LorvalorRawMtprotoDocumentReference reference = (TdApi.LorvalorRawMtprotoDocumentReference) resultObject;
            if (reference == null) throw new IllegalArgumentException("RAW_REFERENCE_EMPTY_RESULT");
            // Each field the stream needs is validated in turn: a non-positive file id or data
            // center, a zero document id or access hash, or an empty file reference each throws
            // with its own code.
            if (reference.fileId <= 0) throw new IllegalArgumentException("RAW_REFERENCE_FILE_ID_INVALID");
            if (reference.documentId == 0) throw new IllegalArgumentException("RAW_REFERENCE_DOCUMENT_ID_MISSING");
            if (reference.accessHash == 0) throw new IllegalArgumentException("RAW_REFERENCE_ACCESS_HASH_MISSING");
            if (reference.fileReference == null || reference.fileReference.length == 0) {
                throw new IllegalArgumentException("RAW_REFERENCE_FILE_REFERENCE_MISSING");
            }
            if (reference.dcId <= 0) throw new IllegalArgumentException("RAW_REFERENCE_DC_INVALID");
            // Size falls back in this order: the reference's size, the TDLib file size, the
            // expected size, then the target's sizeBytes clamped at 0. Example: reference 0, file
            // size 0 and expected 734003200 gives 734003200.
            long knownSize = reference.size;
            if (knownSize <= 0) {
                knownSize = file.size;
                if (knownSize <= 0) knownSize = file.expectedSize;
                if (knownSize <= 0) knownSize = Math.max(0, t.sizeBytes);
            }
            if (knownSize <= 0) throw new IllegalStateException("RAW_REFERENCE_SIZE_UNKNOWN");
            // The block covers [offset, offset + size); checkedAdd throws on a negative offset or
            // when the end would pass Long.MAX_VALUE.
            long endExclusive = checkedAdd(offset, knownSize);
            if (scopedSources != null) scopedSources.add(sourceKey);
            // Blocks built here start at generation 1; refreshReference copies them with the
            // generation raised by one.
            StreamBlock block = new StreamBlock(partIndex, sourceInfo.chatId, message.id, file.id, reference.documentId,
                    reference.accessHash, reference.fileReference, reference.dcId, knownSize, offset, endExclusive, 1);
            MediaDatabaseUtils.logInfoAndReport(appContext, "LORVALOR_DOWNLOADER", "raw_ref_resolve_ok",
                    Strings.TextFormat.formatPartArgs(partIndex, "partIndex=", " sourceType=").append(sourceInfo.sourceType)
                    .append(" tdFileId=").append(block.tdFileId).append(" dcId=").append(block.dcId)
                    .append(" size=").append(block.sizeBytes).append(" fileReferenceLength=").append(block.fileReference.length)
                    .append(" generation=").append(block.generation).append(" elapsedMs=").append(System.currentTimeMillis() - startedAt).toString());
            return block;
        }
        throw new IllegalStateException("MESSAGE_NOT_ACCESSIBLE", lastAttemptError);
    }

    /**
     * Appends a TrackRange only for a nonzero chat id and a positive message id that is not
     * already in the list, keeping insertion order so the first source added is tried first.
     */
    public static void addSource(ArrayList items, long chatId, long messageId, String label) {
        if (chatId == 0 || messageId <= 0) return;
        for (Object item : items) {
            TrackRange current = (TrackRange) item;
            if (current.chatId == chatId && current.messageId == messageId) return;
        }
        items.add(new TrackRange(chatId, messageId, label));
    }

    /**
     * Rebuilds a target from a stored part and forces a fresh reference; on any failure it logs
     * the reason and returns null instead of throwing.
     */
    public static StreamBlock refreshReference(Context appContext, int partIndex, RemoteFileInfo part) {
        long chatId = part.chatId;
        long originPeerId = part.originPeerId;
        // With no chat id and no origin peer there is nothing to look up.
        if (chatId == 0 && originPeerId == 0) {
            MediaDatabaseUtils.logInfoAndReport(appContext, "LORVALOR_DOWNLOADER", "raw_ref_refresh_failed",
                    Strings.TextFormat.formatPartReason(partIndex, "partIndex=", " reasonCode=RAW_REFERENCE_SOURCE_MISSING"));
            return null;
        }
        // Missing origin values fall back to the primary chat and message; absent ids are passed
        // to ChatTarget2 as empty strings.
        if (originPeerId == 0) originPeerId = chatId;
        long originMessageId = part.originMessageId;
        long messageId = part.messageId;
        if (originMessageId == 0) originMessageId = messageId;
        ChatTarget2 target = new ChatTarget2(chatId == 0 ? "" : "chat:" + chatId,
                messageId <= 0 ? "" : String.valueOf(messageId),
                "", part.fileName, part.mimeType, part.size, "", "", "", 0,
                "", originPeerId == 0 ? "" : "chat:" + originPeerId,
                originMessageId <= 0 ? "" : String.valueOf(originMessageId), 0);
        long startedAt = System.currentTimeMillis();
        try {
            // The shared session is started and given 30000 ms in awaitReady before any request; a
            // failure here lands in the outer catch.
            AppSession session = AppSession.instance;
            session.ensureStarted(appContext);
            session.awaitReady(30000);
            StreamBlock refreshed = null;
            Exception forceFailure = null;
            try {
                // Resolution starts at offset 0 with forceRefresh true and no scoped-source set,
                // so the duplicate-source check is off.
                refreshed = resolveReference(appContext, session, target, partIndex, 0, true, null);
            } catch (Exception e) {
                forceFailure = e;
                MediaDatabaseUtils.logInfoAndReport(appContext, "LORVALOR_DOWNLOADER", "raw_ref_refresh_force_failed",
                        "partIndex=" + partIndex + " reasonCode=" + errorCode(forceFailure)
                        + " detail=" + MediaDatabaseUtils.sanitizeLogText(errorMessage(forceFailure)));
            }
            // A failed forced resolution ends the refresh here with null and logs either the error
            // code or RAW_REFERENCE_EMPTY_RESULT.
            if (refreshed == null) {
                MediaDatabaseUtils.logInfoAndReport(appContext, "LORVALOR_DOWNLOADER", "raw_ref_refresh_failed",
                        "partIndex=" + partIndex + " reasonCode="
                        + (forceFailure == null ? "RAW_REFERENCE_EMPTY_RESULT" : errorCode(forceFailure))
                        + " elapsedMs=" + (System.currentTimeMillis() - startedAt));
                return null;
            }
            if (refreshed == null) {
                refreshed = resolveReference(appContext, session, target, partIndex, 0, false, null);
                if (forceFailure != null) {
                    MediaDatabaseUtils.logInfoAndReport(appContext, "LORVALOR_DOWNLOADER", "raw_ref_refresh_snapshot_fallback",
                            "partIndex=" + partIndex + " reasonCode=FORCE_REFRESH_FAILED_SNAPSHOT_USED");
                }
            }
            // StreamBlock is rebuilt rather than changed: every field is copied except generation,
            // which rises by one, so 1 from resolveFromSource becomes 2.
            refreshed = new StreamBlock(refreshed.index, refreshed.chatId, refreshed.messageId, refreshed.tdFileId,
                    refreshed.documentId, refreshed.accessHash, refreshed.fileReference, refreshed.dcId, refreshed.sizeBytes,
                    refreshed.startOffset, refreshed.endOffset, refreshed.generation + 1);
            MediaDatabaseUtils.logInfoAndReport(appContext, "LORVALOR_DOWNLOADER", "raw_ref_refresh_ok",
                    "partIndex=" + partIndex + " tdFileId=" + refreshed.tdFileId + " dcId=" + refreshed.dcId
                    + " size=" + refreshed.sizeBytes + " fileReferenceLength=" + refreshed.fileReference.length
                    + " generation=" + refreshed.generation + " elapsedMs=" + (System.currentTimeMillis() - startedAt));
            return refreshed;
        } catch (Exception e) {
            MediaDatabaseUtils.logWarnAndReport(appContext, "LORVALOR_DOWNLOADER", "raw_ref_refresh_failed",
                    Strings.TextFormat.formatPartArgs(partIndex, "partIndex=", " reasonCode=").append(errorCode(e))
                    .append(" detail=").append(MediaDatabaseUtils.sanitizeLogText(errorMessage(e)))
                    .append(" elapsedMs=").append(System.currentTimeMillis() - startedAt).toString(), e);
            return null;
        }
    }

    /**
     * Example: a = 100 and b = 50 returns 150; a negative input, or a = Long.MAX_VALUE - 10 with b
     * = 11, throws RAW_REFERENCE_VIRTUAL_SIZE_OVERFLOW instead of wrapping.
     */
    public static long checkedAdd(long a, long b) {
        if (a < 0 || b < 0 || a > Long.MAX_VALUE - b) throw new IllegalArgumentException("RAW_REFERENCE_VIRTUAL_SIZE_OVERFLOW");
        return a + b;
    }

    /**
     * Like checkedAdd, but never throws: a negative b counts as 0 and the sum stops at
     * Long.MAX_VALUE. Example: a = Long.MAX_VALUE - 10 with b = 11 gives Long.MAX_VALUE.
     */
    public static long addClamped(long a, long b) {
        long add = Math.max(0L, b);
        return a > Long.MAX_VALUE - add ? Long.MAX_VALUE : a + add;
    }

    /**
     * Builds a one-line log detail from the deepest cause reached, using its message or, when that
     * is empty, its class's simple name. Example: an exception whose cause is a message-less
     * TimeoutException yields TimeoutException.
     */
    public static String errorMessage(Exception e) {
        // Scende lungo la catena delle cause, al massimo per 8 livelli.
        Throwable current = e;
        Throwable next = e;
        for (int i = 0; next != null && i < 8; i++) {
            current = next;
            next = next.getCause();
        }
        String message = current.getMessage();
        if (TextUtils.isEmpty(message)) message = current.getClass().getSimpleName();
        if (message == null) return "RAW_REFERENCE_MISSING";
        // Line breaks become spaces and the text is cut to 220 characters; an empty result becomes
        // RAW_REFERENCE_MISSING.
        message = message.replace('\n', ' ').replace('\r', ' ').trim();
        if (message.length() > 220) message = message.substring(0, 220);
        return TextUtils.isEmpty(message) ? "RAW_REFERENCE_MISSING" : message;
    }

    /**
     * Takes the leading token of the top-level message, cut at the first space or at a colon past
     * position 0. Example: "MESSAGE_NOT_ACCESSIBLE" stays whole and "TIMEOUT: after 20s" gives
     * "TIMEOUT". Unlike errorMessage, it does not walk the cause chain.
     */
    public static String errorCode(Exception e) {
        String message = e.getMessage();
        if (TextUtils.isEmpty(message)) message = e.getClass().getSimpleName();
        if (message == null) message = "";
        message = message.trim();
        int space = message.indexOf(' ');
        int colon = message.indexOf(':');
        int limit = message.length();
        if (space > 0) limit = Math.min(limit, space);
        if (colon > 0) limit = Math.min(limit, colon);
        String code = message.substring(0, Math.max(0, limit));
        return TextUtils.isEmpty(code) ? "RAW_REFERENCE_MISSING" : code;
    }
}
