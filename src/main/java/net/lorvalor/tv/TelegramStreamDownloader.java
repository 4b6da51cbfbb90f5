/*
 * Serves byte ranges of a stream made of one or more Telegram file parts laid end to end, reading
 * each range either through a pluggable raw MTProto backend or through TDLib range calls on the
 * shared AppSession. The constructor sizes two thread pools from the requested worker count, the
 * heap limit and the raw flags, tries to resolve a raw reference for every part, then builds one
 * FilePart and one RemoteFileInfo per non-null reference and picks the backend. readRange maps
 * absolute offsets to parts with findPart and loops chunk by chunk, calling readChunked (which may
 * split work across parallelExecutor) or readTdlib, and switches to TDLib for good after a failed
 * direct raw read. Counters and speed fields are shared across threads and summarised by snapshot;
 * after close, new readRange calls throw.
 */
package net.lorvalor.tv;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import fallback.PublicationState;

/**
 * Downloader a range per stream Telegram.
 *
 * Usa il backend RAW MTProto quando i riferimenti sono risolti, altrimenti il fallback sicuro TDLib.
 */
public final class TelegramStreamDownloader {
    /**
     * Worker count used when the caller passes zero or a negative value; the heap cap below still
     * applies to it.
     */
    private static final int DEFAULT_READ_WORKERS = 4;
    /**
     * Upper bound for both the TDLib read pool and the raw parallel pool, whatever the caller or
     * the raw flags ask for.
     */
    private static final int HARD_MAX_CONNECTIONS = 4;
    /** Chunk massimo per lettura quando il backend RAW è attivo (2 MiB). */
    private static final int TDLIB_REQUEST_CAP = 2 * 1024 * 1024;
    /** Chunk massimo per lettura sul fallback TDLib (1 MiB). */
    private static final int TDLIB_SAFE_CHUNK_BYTES = 1 * 1024 * 1024;
    /**
     * Speed threshold in MiB per second (speedMBps divides by 1024 twice) under which a large
     * enough raw chunk counts as slow; for example 3.5 qualifies and 6.0 does not.
     */
    private static final long SLOW_CHUNK_SPEED_MBPS = 6L;
    /** Velocità minima attesa dal backend RAW. */
    private static final double MIN_RAW_STARTUP_SPEED_MBPS = SLOW_CHUNK_SPEED_MBPS;
    /** Dimensione di ciascun sotto-range RAW letto in parallelo. */
    private static final int RAW_FALLBACK_PREFETCH_MIN_BYTES = 1 * 1024 * 1024;
    /** Sotto questo offset assoluto i read lenti non vengono campionati (128 MiB). */
    private static final long RAW_STARTUP_WARMUP_END_EXCLUSIVE = 128L * 1024L * 1024L;
    /**
     * Chunks under 256 KiB are never used as speed samples, neither by isSpeedProbeValid nor by
     * the startup checks in readRange.
     */
    private static final long SLOW_CHUNK_TIMING_MIN_BYTES = 256L * 1024L;

    /**
     * Application context when one is given, otherwise null; it is passed to every logging and
     * metrics call.
     */
    public final Context context;
    /**
     * Parts in stream order, each holding its absolute start and length; findPart scans this list,
     * so its ranges must stay contiguous and increasing.
     */
    public final ArrayList<FilePart> parts = new ArrayList<>();
    /**
     * Raw descriptors, one per entry in parts and in the same order; the same list is handed to
     * the chosen backend at construction.
     */
    public final ArrayList<RemoteFileInfo> partDescriptors = new ArrayList<>();
    /**
     * Either the raw MTProto backend, when it reports ready, or a PublicationState built from the
     * raw backend's reason; readRange checks isReady again for every chunk.
     */
    public final ReadableSource backend;
    /**
     * Fixed pool of workerCount daemon threads; within this class it is only shut down in close.
     */
    public final ExecutorService readExecutor;
    /**
     * Fixed pool of rawInflightLimit daemon threads that runs the raw sub-range tasks submitted by
     * readChunked.
     */
    public final ExecutorService parallelExecutor;

    public final long totalSize;
    public final String fileName;
    public final String mimeType;
    /**
     * Effective worker count, clamped to 1..4 and to the heap cap; it sizes readExecutor.
     */
    public final int workerCount;
    /**
     * Number of raw sub-ranges readChunked may run at once; always between 1 and 4.
     */
    public final int rawInflightLimit;

    /**
     * Set by close and never cleared; readRange and readBackend check it to reject new work.
     */
    public volatile boolean closed;
    /**
     * One-way switch, set after a direct raw read fails; from then on currentMode reports the
     * TDLib mode and readRange reads every chunk through readTdlib.
     */
    public volatile boolean tdlibFallback;
    /** Primo read RAW riuscito. */
    public volatile boolean rawFirstReadValidated;

    /**
     * Total bytes copied into readRange results; it is written and read only under this object's
     * monitor (see readRange and snapshot).
     */
    public long bytesDownloaded;
    /**
     * Speed of the most recent completed readRange call, in MiB per second.
     */
    public volatile double lastRangeSpeedMBps;
    /**
     * Speed of the most recent chunk copied by readRange, in MiB per second.
     */
    public volatile double lastChunkSpeedMBps;

    /**
     * Reference time for the average speed computed in snapshot.
     */
    public final long startNanos = System.nanoTime();
    /**
     * Number of readRange calls in progress; incremented on entry and decremented in its finally
     * block.
     */
    public final AtomicInteger activeReads = new AtomicInteger();
    /**
     * Number of TDLib reads and raw backend reads currently running; readTdlib and readBackend
     * keep these and record the peaks below.
     */
    public final AtomicInteger tdlibInflight = new AtomicInteger();
    public final AtomicInteger rawInflight = new AtomicInteger();
    public volatile int peakTdlibInflight;
    public volatile int peakRawInflight;
    /**
     * Last log times in milliseconds used by tryThrottle; lastSlowLogAt is shared by slow-chunk
     * logging and slow-sample logging, so the two throttle each other.
     */
    public final AtomicLong lastNormalLogAt = new AtomicLong();
    public final AtomicLong lastSlowLogAt = new AtomicLong();

    /**
     * Construction blocks on session start, on a wait of up to 30 s for readiness and on a lookup
     * per part; an InterruptedException from the readiness wait is rethrown instead of leading to
     * the TDLib-only path.
     */
    public TelegramStreamDownloader(Context context,
                                    int workers,
                                    ArrayList<ChatTarget2> refs) throws InterruptedException, TimeoutException {
        this.context = context == null ? null : context.getApplicationContext();
        // maxMemory reports the heap limit; a heap with no limit reports Long.MAX_VALUE and so
        // lands in the top tier.
        long heapMax = Runtime.getRuntime().maxMemory();
        // Heap tiers: up to 256 MiB allows 2 workers, up to 320 MiB allows 3, anything larger or
        // non-positive allows 4; a 300 MiB heap gives 3.
        int heapWorkerCap = heapMax > 0L && heapMax <= 256L * 1024L * 1024L
                ? 2
                : heapMax > 0L && heapMax <= 320L * 1024L * 1024L
                ? 3
                : 4;
        int clampedWorkers;
        // Zero or negative asks for the default. Example: workers=0 with a 512 MiB heap gives
        // min(4, min(4, 4)) = 4, while workers=3 with a 256 MiB heap gives min(4, min(3, 2)) = 2.
        if (workers <= 0) {
            clampedWorkers = Math.min(DEFAULT_READ_WORKERS, Math.min(HARD_MAX_CONNECTIONS, heapWorkerCap));
        } else {
            // Maps the request onto 1..4, so workers=10 becomes 4 before the heap cap applies.
            int hardWorkerCap = workers <= 1 ? 1 : workers <= 2 ? 2 : workers <= 3 ? 3 : HARD_MAX_CONNECTIONS;
            clampedWorkers = Math.min(HARD_MAX_CONNECTIONS, Math.min(hardWorkerCap, heapWorkerCap));
        }
        this.workerCount = clampedWorkers;
        // The raw flags supply maxInflight, an optional cap on parallel raw reads.
        RawMtprotoFlags rawFlags = RawMtprotoFlags.load(this.context);
        long totalBytes = 0L;
        // The summed size hints serve only the large-file rule for rawCap below.
        if (refs != null) {
            for (ChatTarget2 ref : refs) {
                if (ref == null) {
                    continue;
                }
                // sizeBytes is used here as each part's size hint. Negative values count as 0,
                // and the sum saturates at Long.MAX_VALUE instead of wrapping.
                long part = Math.max(0L, ref.sizeBytes);
                if (Long.MAX_VALUE - totalBytes < part) {
                    totalBytes = Long.MAX_VALUE;
                    break;
                }
                totalBytes += part;
            }
        }
        int rawCap = rawFlags.maxInflight;
        // Streams of 40 GiB or more with no positive configured cap are limited to 2 parallel raw
        // reads. Example: maxInflight 0, workers 4 and a 50 GiB total give rawInflightLimit 2; the
        // same with 1 GiB gives dynamicRawRequest 4 and rawInflightLimit 4.
        if (totalBytes >= 40L * 1024L * 1024L * 1024L && rawCap <= 0) {
            rawCap = 2;
        }
        // A non-positive cap means the hard maximum of 4, and any positive cap is also clipped to
        // 4.
        int dynamicRawRequest = Math.min(HARD_MAX_CONNECTIONS, rawCap > 0 ? rawCap : HARD_MAX_CONNECTIONS);
        int safeRawHardCap = Math.max(1, Math.min(HARD_MAX_CONNECTIONS, Math.min(HARD_MAX_CONNECTIONS, dynamicRawRequest)));
        int requestedRaw = Math.max(1, clampedWorkers);
        // Raw parallelism never exceeds the worker count, so workers=2 with a raw cap of 4 gives
        // 2.
        this.rawInflightLimit = Math.max(1, Math.min(Math.min(HARD_MAX_CONNECTIONS, requestedRaw), safeRawHardCap));
        // Daemon threads do not keep the process alive if close is never called.
        this.readExecutor = Executors.newFixedThreadPool(workerCount, runnable -> {
            Thread t = new Thread(runnable, "lorvalor-tdlib-read");
            t.setDaemon(true);
            return t;
        });
        this.parallelExecutor = Executors.newFixedThreadPool(rawInflightLimit, runnable -> {
            Thread t = new Thread(runnable, "lorvalor-raw-mtproto-parallel");
            t.setDaemon(true);
            return t;
        });

        // A null or empty list is rejected before any session start or resolution work.
        if (refs == null || refs.isEmpty()) {
            throw new IllegalArgumentException("Nessun riferimento Telegram per lo stream");
        }
        // Stream crypto statistics are reset once per downloader.
        TvStreamingSupport.resetStreamCryptoStats("mtproto_downloader_new_stream");
        AppSession session = AppSession.INSTANCE;
        session.ensureStarted(this.context);
        // Raw resolution results keyed by each reference's position in refs; a missing key means
        // that part has no raw reference.
        HashMap<Integer, StreamBlock> rawRefs = new HashMap<>();
        if (refs.isEmpty()) {
            MediaDatabaseUtils.logInfoAndReport(this.context, "LORVALOR_DOWNLOADER", "raw_ref_resolve_failed",
                    "reasonCode=RAW_REFERENCE_EMPTY_INPUT");
        } else {
            long resolveStartedMs = System.currentTimeMillis();
            MediaDatabaseUtils.logInfoAndReport(this.context, "LORVALOR_DOWNLOADER", "raw_ref_resolve_start",
                    "parts=" + refs.size() + " forceRefresh=false resolver=TDLIB_CUSTOM_API");
            // If the session is not ready in time, raw resolution is skipped entirely and every
            // part later gets a descriptor with no raw data.
            boolean sessionReady = true;
            try {
                session.ensureStarted(this.context);
                session.awaitReady(30000L);
            } catch (Exception e) {
                // Interruption propagates, so a caller's cancellation is not turned into the
                // TDLib-only path.
                if (e instanceof InterruptedException) {
                    throw (InterruptedException) e;
                }
                sessionReady = false;
                MediaDatabaseUtils.logWarnAndReport(this.context, "LORVALOR_DOWNLOADER", "raw_ref_resolve_failed",
                        "reasonCode=TDLIB_NOT_READY elapsedMs=" + (System.currentTimeMillis() - resolveStartedMs),
                        e);
            }
            if (sessionReady) {
                // One set shared by every resolver call for this stream; its content is managed by
                // RawReferenceResolver.
                HashSet seen = new HashSet<>();
                // Running absolute offset handed to the resolver for each part and advanced with
                // addClamped.
                long resolvedBytes = 0L;
                for (int i = 0; i < refs.size(); i++) {
                    ChatTarget2 ref = refs.get(i);
                    long refSize = ref == null ? 0L : Math.max(0L, ref.sizeBytes);
                    try {
                        StreamBlock block = RawReferenceResolver.resolveReference(this.context, session, ref, i, resolvedBytes,
                                false, seen);
                        rawRefs.put(i, block);
                        resolvedBytes = RawReferenceResolver.addClamped(resolvedBytes, block.sizeBytes);
                    } catch (Exception e) {
                        // On failure the offset still advances by the size hint, so later parts
                        // keep their positions: hints of 100 and 50 give part 1 the offset 100
                        // even when part 0 fails.
                        resolvedBytes = RawReferenceResolver.addClamped(resolvedBytes, refSize);
                        MediaDatabaseUtils.logWarnAndReport(this.context, "LORVALOR_DOWNLOADER", "raw_ref_resolve_failed",
                                "partIndex=" + i
                                        + " reasonCode=" + RawReferenceResolver.errorCode(e)
                                        + " detail=" + MediaDatabaseUtils.sanitizeLogText(RawReferenceResolver.errorMessage(e))
                                        + " elapsedMs=" + (System.currentTimeMillis() - resolveStartedMs), e);
                    }
                }
                // Only a full match is logged as ready; a partial result still keeps raw
                // references for the parts that did resolve.
                boolean allResolved = rawRefs.size() == refs.size();
                MediaDatabaseUtils.logInfoAndReport(this.context, "LORVALOR_DOWNLOADER",
                        allResolved ? "raw_backend_ready" : "raw_backend_unavailable",
                        "parts=" + refs.size()
                                + " rawResolvedParts=" + rawRefs.size()
                                + " elapsedMs=" + (System.currentTimeMillis() - resolveStartedMs)
                                + " reasonCode=" + (allResolved ? "RAW_REFERENCE_RESOLVED" : "RAW_REFERENCE_MISSING"));
            }
        }

        // Reading the TDLib version options is best effort; a failure only changes the logged
        // text.
        String tdlibVersion;
        try {
            session.ensureStarted(session.appContext);
            String version = session.getOptionValue("version");
            String commitHash = session.getOptionValue("commit_hash");
            tdlibVersion = "tdlib_version=" + (TextUtils.isEmpty(version) ? "unknown" : version)
                    + " tdlib_commit_hash=" + (TextUtils.isEmpty(commitHash) ? "unknown" : commitHash);
        } catch (Exception e) {
            tdlibVersion = "tdlib_version=unknown tdlib_commit_hash=unknown tdlib_error=" + AppSession.statusText(e);
        }
        MediaDatabaseUtils.logInfoAndReport(this.context, "LORVALOR_TDLIB", "tdlib_runtime",
                tdlibVersion
                        + " downloaderMode=AUTO_RAW_MTPROTO_OR_TDLIB"
                        + " requestedWorkers=" + workers
                        + " activeWorkers=" + workerCount
                        + " rawInflight=" + rawInflightLimit
                        + " rawResolvedParts=" + rawRefs.size()
                        + " heapMaxBytes=" + Runtime.getRuntime().maxMemory());
        // Parts are laid end to end: sizes 100 and 50 give part 0 the range [0, 100) and part 1
        // [100, 150), and totalSize becomes 150.
        long offset = 0L;
        String firstTitle = "";
        String firstMime = "";
        for (int i = 0; i < refs.size(); i++) {
            ChatTarget2 ref = refs.get(i);
            // Null entries are skipped but keep their index, so part indices and rawRefs keys
            // follow positions in refs, not positions in parts.
            if (ref == null) {
                continue;
            }
            long start = System.currentTimeMillis();
            ProbeResult handle = session.resolveFile(ref);
            // The larger of the caller's hint and TDLib's reported size wins; a non-positive
            // result aborts construction.
            long size = Math.max(ref.sizeBytes, handle.sizeBytes);
            if (size <= 0L) {
                throw new IllegalStateException("Dimensione file Telegram sconosciuta per " + ref.fileName);
            }
            StreamBlock raw = rawRefs.get(i);
            RemoteFileInfo remote;
            if (raw != null) {
                // size is positive at this point, so rawSize always equals size.
                long rawSize = size > 0L ? size : raw.sizeBytes;
                String refGeneration = ref.mtprotoChannelAccessHash == null ? "" : ref.mtprotoChannelAccessHash;
                if (!TextUtils.isEmpty(refGeneration)) {
                    try {
                        Long.parseLong(refGeneration);
                    } catch (Exception ignored) {
                        try {
                            ViewUtils.parseUnsignedLong(refGeneration);
                        } catch (Exception ignored2) {
                        }
                    }
                }
                // Chat and message ids come from the raw block when non-zero; otherwise they are
                // parsed from the reference's origin fields.
                long rawChatId = raw.chatId != 0L ? raw.chatId : ref.parseOriginPeerId();
                long rawMessageId = raw.messageId != 0L ? raw.messageId : ref.parseOriginMessageId();
                long rawDocumentId = raw.documentId;
                long rawAccessHash = raw.accessHash;
                byte[] rawFileReference = raw.fileReference;
                int rawDcId = raw.dcId;
                // The raw descriptor carries the document id, access hash, file reference and DC
                // id from the resolved block, plus the time it was built.
                remote = new RemoteFileInfo(
                        i,
                        ref,
                        handle,
                        rawSize,
                        rawDocumentId,
                        rawAccessHash,
                        rawFileReference,
                        rawDcId,
                        rawChatId,
                        rawMessageId,
                        System.currentTimeMillis());
                // Logged for every part with a raw reference, reporting the file reference length
                // and the raw block's generation.
                MediaDatabaseUtils.logInfoAndReport(this.context, "LORVALOR_DOWNLOADER", "raw_ref_generation_changed",
                        "partIndex=" + i
                                + " tdFileId=" + handle.fileId
                                + " dcId=" + remote.dcId
                                + " size=" + remote.size
                                + " fileReferenceLength=" + remote.fileReference.length
                                + " generation=" + raw.generation);
            } else {
                // Without a raw reference the descriptor gets zero ids, DC 0, an empty file
                // reference and timestamp 0; the origin chat and message ids are still parsed.
                byte[] emptyFileReference = new byte[0];
                long chatId = ref.parseOriginPeerId();
                long messageId = ref.parseOriginMessageId();
                remote = new RemoteFileInfo(
                        i,
                        ref,
                        handle,
                        size,
                        0L,
                        0L,
                        emptyFileReference,
                        0,
                        chatId,
                        messageId,
                        0L);
            }
            partDescriptors.add(remote);
            // The FilePart takes the current offset as its start before the offset advances by its
            // size.
            parts.add(new FilePart(i, ref, handle, remote, offset, size));
            offset += size;
            // Name and MIME type come from the first part that has them, preferring the
            // reference's values over TDLib's.
            if (TextUtils.isEmpty(firstTitle)) {
                firstTitle = ref.fileName != null && !ref.fileName.isEmpty() ? ref.fileName : handle.fileName;
            }
            if (TextUtils.isEmpty(firstMime)) {
                firstMime = ref.mimeType != null && !ref.mimeType.isEmpty() ? ref.mimeType : handle.mimeType;
            }
            MediaDatabaseUtils.logInfoAndReport(this.context, "LORVALOR_TDLIB", "tdlib_file_resolved",
                    "part=" + i
                            + " tdFileId=" + handle.fileId
                            + " remote_file_id=" + MediaDatabaseUtils.abbreviateMiddle(ref.fileId)
                            + " chat_id=" + ref.parseChatIdRef()
                            + " message_id=" + ref.numericRef
                            + " size=" + size
                            + " mime=" + (TextUtils.isEmpty(ref.mimeType) ? handle.mimeType : ref.mimeType)
                            + " file=" + (!TextUtils.isEmpty(ref.fileName) ? ref.fileName : handle.fileName)
                            + " resolveMs=" + (System.currentTimeMillis() - start)
                            + " rawMtproto=" + remote.describe());
        }
        // Reached when every reference was null.
        if (parts.isEmpty()) {
            throw new IllegalStateException("Nessuna parte Telegram risolta");
        }
        this.totalSize = offset;
        // The raw backend is built over all descriptors; if it reports not ready, a
        // PublicationState built from its reason and the same descriptors replaces it.
        RawMtprotoBackend raw = new RawMtprotoBackend(this.context, partDescriptors, totalSize);
        this.backend = raw.isReady() ? raw : new PublicationState(raw.reason, partDescriptors);
        // Defaults apply when no part supplied a name or MIME type.
        this.fileName = TextUtils.isEmpty(firstTitle) ? "lorvalor-stream.bin" : firstTitle;
        this.mimeType = TextUtils.isEmpty(firstMime) ? "application/octet-stream" : firstMime;
        if (!backend.isReady()) {
            MediaDatabaseUtils.logInfoAndReport(this.context, "LORVALOR_DOWNLOADER", "raw_mtproto_backend_unavailable",
                    "fallback=TDLIB_SAFE_RANGE_FALLBACK"
                            + " reason=" + MediaDatabaseUtils.sanitizeLogText(backend.getKey())
                            + " note=TDLib non espone auth key/sessione MTProto ne document access_hash/file_reference");
        }
        // The logged mode reflects the backend state right after construction; a later fallback
        // changes currentMode.
        MediaDatabaseUtils.logInfoAndReport(this.context, "LORVALOR_DOWNLOADER", "stream_backend_selected",
                "mode=" + currentMode()
                        + " reasonCode=" + (backend.isReady() ? "RAW_REFERENCE_RESOLVED" : "RAW_REFERENCE_MISSING")
                        + " parts=" + parts.size()
                        + " rawResolvedParts=" + rawRefs.size()
                        + " totalSize=" + totalSize
                        + " globalConnectionCap=" + HARD_MAX_CONNECTIONS);
        MediaDatabaseUtils.logInfoAndReport(this.context, "LORVALOR_DOWNLOADER", "mtproto_downloader_created",
                "mode=" + currentMode()
                        + " parts=" + parts.size()
                        + " totalSize=" + totalSize
                        + " mime=" + mimeType
                        + " fileName=" + fileName
                        + " workers=" + workerCount
                        + " rawInflight=" + rawInflightLimit
                        + " globalConnectionCap=" + HARD_MAX_CONNECTIONS
                        + " note=pluggable backend active, raw JNI uses parallel sub-ranges when ready; TDLib safe fallback remains available");
    }

    /**
     * Two decimals with a US locale, so logs always use a dot as decimal separator: 3.14159
     * becomes 3.14.
     */
    public static String formatMbps(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Walks the cause chain, so an InterruptedException wrapped in an ExecutionException from a
     * Future, or nested deeper, counts as interruption; null input returns false.
     */
    public static boolean isInterruptedOrCancelled(Exception exception) {
        Throwable cursor = exception;
        while (cursor != null) {
            if (cursor instanceof InterruptedException || cursor instanceof CancellationException) {
                return true;
            }
            if (cursor instanceof ExecutionException && cursor.getCause() != null) {
                cursor = cursor.getCause();
                continue;
            }
            cursor = cursor.getCause();
        }
        return false;
    }

    /** True quando il chunk è abbastanza grande e la velocità è sotto la soglia minima. */
    public static boolean isSpeedProbeValid(byte[] chunk, double speedMBps) {
        // Example: a 512 KiB chunk at 4.0 MiB/s is valid, a 128 KiB chunk at any speed is not, and
        // 8.0 MiB/s is not.
        if (chunk == null || chunk.length < SLOW_CHUNK_TIMING_MIN_BYTES) {
            return false;
        }
        if (Double.isNaN(speedMBps) || Double.isInfinite(speedMBps) || speedMBps <= 0.0d) {
            return false;
        }
        return speedMBps < SLOW_CHUNK_SPEED_MBPS;
    }

    /**
     * Returns true at most once per interval across threads: a caller that loses the
     * compare-and-set to another thread gets false. With interval 3000 and last 10000, a call at
     * 12000 returns false and one at 13000 may win; an initial 0 lets the first call through.
     */
    public static boolean tryThrottle(AtomicLong counter, long intervalMs) {
        long now = System.currentTimeMillis();
        long last = counter.get();
        if (now - last < intervalMs) {
            return false;
        }
        return counter.compareAndSet(last, now);
    }

    /**
     * MiB per second: 2097152 bytes over 500000000 ns gives 2 / 0.5 = 4.0; zero or negative bytes
     * or time give 0.
     */
    public static double speedMBps(long bytes, long nanos) {
        return bytes <= 0L || nanos <= 0L ? 0.0d : bytes / 1024.0d / 1024.0d / (nanos / 1_000_000_000.0d);
    }

    /**
     * Reports the backend's own name only while it is ready and no fallback has happened.
     */
    public final String currentMode() {
        return backend.isReady() && !tdlibFallback ? backend.getName() : "TDLIB_SAFE_RANGE_FALLBACK";
    }

    /**
     * Sets closed first so concurrent reads that check it stop, and takes the summary before
     * anything is torn down.
     */
    public final void close() {
        closed = true;
        String summary = snapshot().summary();
        int cancelledParts = 0;
        // Cancels the TDLib download of each part with a positive file id and counts them for the
        // log.
        for (FilePart part : parts) {
            if (part == null || part.tdFile == null || part.tdFile.fileId <= 0) {
                continue;
            }
            AppSession.INSTANCE.cancelDownload(part.tdFile.fileId);
            cancelledParts++;
        }
        // shutdownNow interrupts the raw sub-range tasks before the backend they read from is
        // closed; the TDLib read pool is stopped last.
        parallelExecutor.shutdownNow();
        backend.close();
        readExecutor.shutdownNow();
        MediaDatabaseUtils.logInfoAndReport(context, "LORVALOR_DOWNLOADER", "mtproto_downloader_closed",
                summary + " tdlibCancelled=" + cancelledParts);
    }

    /**
     * Linear scan over half-open ranges: with parts [0, 100) and [100, 150), offset 99 maps to
     * part 0, 100 to part 1, and 150 or a negative offset to null.
     */
    public final FilePart findPart(long offset) {
        for (FilePart part : parts) {
            if (offset >= part.start && offset < part.start + part.length) {
                return part;
            }
        }
        return null;
    }

    /**
     * Returns up to requestedLength bytes from rawOffset, clipped to the stream end, and an empty
     * array for a start at or past the end. The result can be shorter when a prefetch misses or a
     * later chunk comes back empty; exceptions from chunk reads are rethrown.
     */
    public final byte[] readRange(long rawOffset, int requestedLength, boolean urgent, boolean isPrefetch) {
        if (closed) {
            throw new IllegalStateException("Downloader chiuso");
        }
        activeReads.incrementAndGet();
        try {
            // Negative offsets are read from 0.
            long offset = Math.max(0L, rawOffset);
            if (offset >= totalSize || requestedLength <= 0) {
                return new byte[0];
            }
            // Clips to the end: totalSize 150, offset 140 and a request of 20 give want 10.
            int want = (int) Math.min((long) requestedLength, totalSize - offset);
            long rangeStartedNanos = System.nanoTime();
            byte[] out = new byte[want];
            int filled = 0;
            int remaining = want;
            long cursor = offset;
            Throwable lastError = null;
            int chunksRead = 0;
            while (remaining > 0) {
                // Interruption is checked before each chunk and raised as an InterruptedException
                // without a throws clause.
                if (Thread.currentThread().isInterrupted()) {
                    throw sneakyThrow(new InterruptedException("Download streaming interrotto"));
                }
                FilePart part = findPart(cursor);
                // If no part covers the cursor, the loop ends with what has been filled so far.
                if (part == null) {
                    break;
                }
                long localOffset = cursor - part.start;
                // The chunk cap is 2 MiB on the raw path and 1 MiB on TDLib, and a chunk never
                // crosses a part boundary. Example: in raw mode, 3 MiB requested 0.5 MiB before
                // the end of part 0 reads 0.5 MiB, then 2 MiB and 0.5 MiB from part 1.
                int maxChunk = backend.isReady() && !tdlibFallback
                        ? TDLIB_REQUEST_CAP
                        : TDLIB_SAFE_CHUNK_BYTES;
                int requestedChunk = (int) Math.min((long) remaining, Math.min(part.length - localOffset, (long) maxChunk));
                if (requestedChunk <= 0) {
                    break;
                }
                long chunkStartedNanos = System.nanoTime();
                byte[] chunk;
                try {
                    // The mode is re-checked per chunk, so a fallback set by another thread
                    // applies to this call's next chunk.
                    if (backend.isReady() && !tdlibFallback) {
                        // Un prefetch prima della validazione RAW è ammesso solo all'inizio della parte.
                        boolean coldParallelWindow = isPrefetch && !rawFirstReadValidated && localOffset == 0L;
                        // Until some raw read succeeds, a prefetch at a non-zero local offset
                        // returns an empty chunk without touching the raw backend, and that empty
                        // chunk ends the prefetch early through the soft-miss branch below.
                        if (isPrefetch && !rawFirstReadValidated && !coldParallelWindow) {
                            MediaDatabaseUtils.logInfoAndReport(context, "LORVALOR_DOWNLOADER", "raw_mtproto_prefetch_deferred",
                                    "mode=RAW_MTPROTO part=" + part.index
                                            + " absoluteOffset=" + cursor
                                            + " localOffset=" + localOffset
                                            + " requestedBytes=" + requestedChunk
                                            + " reasonCode=RAW_FIRST_READ_NOT_VALIDATED");
                            chunk = new byte[0];
                        } else {
                            try {
                                if (coldParallelWindow) {
                                    MediaDatabaseUtils.logInfoAndReport(context, "LORVALOR_DOWNLOADER",
                                            "raw_mtproto_prefetch_validation_start",
                                            "mode=RAW_MTPROTO part=" + part.index
                                                    + " absoluteOffset=" + cursor
                                                    + " localOffset=" + localOffset
                                                    + " requestedBytes=" + requestedChunk
                                                    + " rawInflight=" + rawInflightLimit
                                                    + " cap=" + HARD_MAX_CONNECTIONS);
                                }
                                // Captured before the read, so this read's own success does not
                                // make it count as a post-validation sample.
                                boolean wasRawValidated = rawFirstReadValidated;
                                long primitiveChunkStartedNanos = System.nanoTime();
                                chunk = readChunked(part, localOffset, requestedChunk, urgent);
                                double candidateSpeedMbps = speedMBps(chunk == null ? 0L : chunk.length,
                                        Math.max(1L, System.nanoTime() - primitiveChunkStartedNanos));
                                // Any non-empty result marks the raw backend as validated for all
                                // later reads, including prefetches at any offset.
                                boolean readValidated = chunk != null && chunk.length > 0;
                                if (readValidated) {
                                    rawFirstReadValidated = true;
                                    if (!wasRawValidated) {
                                        MediaDatabaseUtils.logInfoAndReport(context, "LORVALOR_DOWNLOADER",
                                                "raw_mtproto_first_read_validated",
                                                "mode=RAW_MTPROTO prefetch=" + isPrefetch
                                                        + " part=" + part.index
                                                        + " absoluteOffset=" + cursor
                                                        + " localOffset=" + localOffset
                                                        + " byte_downloaded=" + chunk.length
                                                        + " speedMBps=" + formatMbps(candidateSpeedMbps)
                                                        + " rawInflight=" + rawInflightLimit
                                                        + " cap=" + HARD_MAX_CONNECTIONS);
                                    }
                                }
                                // A slow sample needs a prior validation, an absolute offset of at
                                // least 128 MiB and isSpeedProbeValid; it is only logged and never
                                // triggers a fallback.
                                boolean slowSample = wasRawValidated
                                        && cursor >= RAW_STARTUP_WARMUP_END_EXCLUSIVE
                                        && isSpeedProbeValid(chunk, candidateSpeedMbps);
                                // Below 128 MiB, slow reads of at least 256 KiB after validation
                                // are logged as startup grace instead; for example 512 KiB at 3
                                // MiB/s at offset 10 MiB.
                                boolean graceReadAccepted = wasRawValidated
                                        && !slowSample
                                        && cursor < RAW_STARTUP_WARMUP_END_EXCLUSIVE
                                        && chunk != null
                                        && chunk.length >= SLOW_CHUNK_TIMING_MIN_BYTES
                                        && candidateSpeedMbps > 0.0d
                                        && candidateSpeedMbps < MIN_RAW_STARTUP_SPEED_MBPS;
                                if (graceReadAccepted) {
                                    MediaDatabaseUtils.logInfoAndReport(context, "LORVALOR_DOWNLOADER",
                                            "raw_mtproto_startup_grace",
                                            "mode=RAW_MTPROTO part=" + part.index
                                                    + " absoluteOffset=" + cursor
                                                    + " localOffset=" + localOffset
                                                    + " requestedBytes=" + requestedChunk
                                                    + " byte_downloaded=" + chunk.length
                                                    + " speedMBps=" + formatMbps(candidateSpeedMbps)
                                                    + " graceBytes=" + RAW_STARTUP_WARMUP_END_EXCLUSIVE
                                                    + " reasonCode=RAW_STARTUP_SPEED_PROBE_DEFERRED");
                                }
                                // The validating read is accepted even if slow; its speed is
                                // logged but not used as a probe.
                                boolean coldReadAccepted = !wasRawValidated
                                        && chunk != null
                                        && chunk.length >= SLOW_CHUNK_TIMING_MIN_BYTES
                                        && candidateSpeedMbps > 0.0d
                                        && candidateSpeedMbps < MIN_RAW_STARTUP_SPEED_MBPS;
                                if (coldReadAccepted) {
                                    MediaDatabaseUtils.logInfoAndReport(context, "LORVALOR_DOWNLOADER",
                                            "raw_mtproto_cold_read_accepted",
                                            "mode=RAW_MTPROTO part=" + part.index
                                                    + " absoluteOffset=" + cursor
                                                    + " localOffset=" + localOffset
                                                    + " requestedBytes=" + requestedChunk
                                                    + " byte_downloaded=" + chunk.length
                                                    + " speedMBps=" + formatMbps(candidateSpeedMbps)
                                                    + " minRequiredMBps=" + formatMbps(MIN_RAW_STARTUP_SPEED_MBPS)
                                                    + " reasonCode=RAW_FIRST_READ_NOT_USED_AS_SPEED_PROBE");
                                }
                                if (slowSample && tryThrottle(lastSlowLogAt, 3000L)) {
                                    MediaDatabaseUtils.logInfoAndReport(context, "LORVALOR_DOWNLOADER",
                                            "RAW_BACKEND_SLOW_SAMPLE",
                                            "mode=RAW_MTPROTO part=" + part.index
                                                    + " absoluteOffset=" + cursor
                                                    + " localOffset=" + localOffset
                                                    + " requestedBytes=" + requestedChunk
                                                    + " rawBytes=" + (chunk == null ? 0 : chunk.length)
                                                    + " rawSpeedMBps=" + formatMbps(candidateSpeedMbps)
                                                    + " minRequiredMBps=" + formatMbps(MIN_RAW_STARTUP_SPEED_MBPS)
                                                    + " note=diagnostic_no_runtime_fallback");
                                }
                            } catch (Exception rawError) {
                                // A raw error after close is reported as cancellation, not as a
                                // backend failure.
                                if (closed) {
                                    throw new CancellationException("Downloader chiuso");
                                }
                                // Interruptions and cancellations propagate unchanged and never
                                // cause a fallback.
                                if (isInterruptedOrCancelled(rawError) || Thread.currentThread().isInterrupted()) {
                                    throw rawError;
                                }
                                // A failed raw prefetch only yields an empty chunk and leaves the
                                // raw backend in use.
                                if (isPrefetch) {
                                    MediaDatabaseUtils.logWarnAndReport(context, "LORVALOR_DOWNLOADER",
                                            "raw_mtproto_prefetch_soft_miss",
                                            "mode=RAW_MTPROTO part=" + part.index
                                                    + " absoluteOffset=" + cursor
                                                    + " localOffset=" + localOffset
                                                    + " requestedBytes=" + requestedChunk
                                                    + " reason=" + MediaDatabaseUtils.sanitizeLogText(rawError.getMessage()), null);
                                    chunk = new byte[0];
                                } else {
                                    // Errore RAW su lettura diretta: passa definitivamente a TDLib.
                                    tdlibFallback = true;
                                    // The reason is stored through TvStreamingSupport and the
                                    // backend is closed, then the same chunk is retried on TDLib
                                    // with the caller's urgency, so the direct read still returns
                                    // data when TDLib succeeds.
                                    TvStreamingSupport.saveRawDisabledReason(context, "errore=" + MediaDatabaseUtils.sanitizeLogText(rawError.getMessage()));
                                    backend.close();
                                    MediaDatabaseUtils.logWarnAndReport(context, "LORVALOR_DOWNLOADER",
                                            "RAW_BACKEND_ERROR",
                                            "fallback=TDLIB_SAFE_RANGE_FALLBACK part=" + part.index
                                                    + " absoluteOffset=" + cursor
                                                    + " localOffset=" + localOffset
                                                    + " requestedBytes=" + requestedChunk
                                                    + " error=" + MediaDatabaseUtils.sanitizeLogText(rawError.getMessage()), rawError);
                                    chunk = readTdlib(part, localOffset, requestedChunk, urgent, false);
                                }
                            }
                        }
                    } else {
                        // On the TDLib path urgent reads take the urgent call and drop the
                        // prefetch flag; otherwise the prefetch flag picks between prefetch and
                        // normal stream reads in readTdlib.
                        chunk = urgent
                                ? readTdlib(part, localOffset, requestedChunk, true, false)
                                : readTdlib(part, localOffset, requestedChunk, false, isPrefetch);
                    }
                } catch (Exception exception) {
                    // Failures are logged only when close or interruption did not cause them, then
                    // rethrown unchanged through sneakyThrow.
                    if (!closed && !isInterruptedOrCancelled(exception) && !Thread.currentThread().isInterrupted()) {
                        MediaDatabaseUtils.logWarnAndReport(context, "LORVALOR_DOWNLOADER", "mtproto_chunk_failed",
                                "mode=" + currentMode()
                                        + " urgent=" + urgent
                                        + " part=" + part.index
                                        + " tdFileId=" + part.tdFile.fileId
                                        + " remote_file_id=" + MediaDatabaseUtils.abbreviateMiddle(part.ref.fileId)
                                        + " absoluteOffset=" + cursor
                                        + " localOffset=" + localOffset
                                        + " requestedBytes=" + requestedChunk, exception);
                    }
                    throw sneakyThrow(exception);
                }
                // An empty prefetch chunk ends the loop quietly with a partial result; for a
                // direct read it records an error that is thrown only if nothing was filled.
                if (chunk == null || chunk.length == 0) {
                    if (isPrefetch) {
                        MediaDatabaseUtils.logInfoAndReport(context, "LORVALOR_DOWNLOADER", "mtproto_prefetch_soft_miss",
                                "mode=" + currentMode() + " part=" + part.index
                                        + " tdFileId=" + part.tdFile.fileId
                                        + " absoluteOffset=" + cursor
                                        + " localOffset=" + localOffset
                                        + " requestedBytes=" + requestedChunk
                                        + " chunks=" + chunksRead);
                        break;
                    }
                    lastError = new IllegalStateException("chunk vuoto");
                    break;
                }
                // Bytes beyond requestedChunk are dropped; a shorter chunk advances the cursor by
                // what arrived and the loop asks for the rest.
                int copied = Math.min(chunk.length, requestedChunk);
                System.arraycopy(chunk, 0, out, filled, copied);
                filled += copied;
                cursor += copied;
                remaining -= copied;
                chunksRead++;
                // Synchronized because snapshot reads the total under the same monitor.
                synchronized (this) {
                    bytesDownloaded += copied;
                }
                // Chunk speed spans the whole chunk attempt from chunkStartedNanos, including any
                // TDLib retry after a raw error.
                double chunkSpeedMbps = speedMBps(copied, Math.max(1L, System.nanoTime() - chunkStartedNanos));
                lastChunkSpeedMBps = chunkSpeedMbps;
                long nowMs = System.currentTimeMillis();
                // shouldLogChunk throttles logging for non-urgent reads.
                if (shouldLogChunk(urgent, isPrefetch, chunkSpeedMbps)) {
                    MediaDatabaseUtils.logInfoAndReport(context, "LORVALOR_DOWNLOADER", "mtproto_chunk_read",
                            "mode=" + currentMode()
                                    + " urgent=" + urgent
                                    + " prefetch=" + isPrefetch
                                    + " part=" + part.index
                                    + " tdFileId=" + part.tdFile.fileId
                                    + " remote_file_id=" + MediaDatabaseUtils.abbreviateMiddle(part.ref.fileId)
                                    + " absoluteOffset=" + (cursor - copied)
                                    + " localOffset=" + localOffset
                                    + " requestedBytes=" + requestedChunk
                                    + " byte_downloaded=" + copied
                                    + " speedMBps=" + formatMbps(chunkSpeedMbps)
                                    + " workers=" + workerCount);
                }
                if (copied < requestedChunk) {
                    MediaDatabaseUtils.logWarnAndReport(context, "LORVALOR_DOWNLOADER", "mtproto_short_chunk_continue",
                            "mode=" + currentMode() + " urgent=" + urgent + " part=" + part.index
                                    + " absoluteOffset=" + (cursor - copied)
                                    + " requestedBytes=" + requestedChunk
                                    + " acceptedBytes=" + copied
                                    + " remainingBytes=" + remaining, null);
                }
            }
            // Range speed covers the whole call, every chunk and any fallback retry included.
            double rangeSpeedMbps = speedMBps(filled, Math.max(1L, System.nanoTime() - rangeStartedNanos));
            lastRangeSpeedMBps = rangeSpeedMbps;
            long rangeNowMs = System.currentTimeMillis();
            // Ranges that ended with an error are always logged; the others follow the chunk
            // throttle.
            if (lastError != null || shouldLogChunk(urgent, isPrefetch, rangeSpeedMbps)) {
                MediaDatabaseUtils.logInfoAndReport(context, "LORVALOR_DOWNLOADER", "mtproto_range_read",
                        "mode=" + currentMode() + " urgent=" + urgent + " prefetch=" + isPrefetch
                                + " offset=" + offset
                                + " requestedBytes=" + want
                                + " byte_downloaded=" + filled
                                + " chunks=" + chunksRead
                                + " speedMBps=" + formatMbps(rangeSpeedMbps)
                                + " avgMBps=" + formatMbps(snapshot().avgMBps)
                                + " workers=" + workerCount
                                + " error=" + (lastError == null ? "-" : MediaDatabaseUtils.sanitizeLogText(lastError.getMessage())));
            }
            // The empty-chunk error becomes an exception only when no byte was filled; otherwise
            // the partial data is returned.
            if (filled == 0 && lastError != null) {
                throw sneakyThrow(lastError);
            }
            if (filled == want) {
                return out;
            }
            // Copies into an array of exactly the filled length, so callers can use its length as
            // the byte count.
            byte[] exact = new byte[Math.max(0, filled)];
            if (filled > 0) {
                System.arraycopy(out, 0, exact, 0, filled);
            }
            return exact;
        } finally {
            // Runs on every exit, exceptions included.
            activeReads.decrementAndGet();
        }
    }

    /**
     * Reads one chunk from the raw backend, splitting it into 1 MiB sub-ranges on parallelExecutor
     * when it is larger than 1 MiB and rawInflightLimit is above 1, then joins them in order into
     * one array.
     */
    public final byte[] readChunked(FilePart part,
                                    long localOffset,
                                    int requestedChunk,
                                    boolean urgent) throws InterruptedException, ExecutionException {
        if (requestedChunk <= 0) {
            return new byte[0];
        }
        /* Richieste oltre un sotto-range vengono divise e lette in parallelo sul backend RAW. */
        if (requestedChunk <= RAW_FALLBACK_PREFETCH_MIN_BYTES || rawInflightLimit <= 1) {
            return readBackend(part, localOffset, requestedChunk);
        }
        final int chunkSize = RAW_FALLBACK_PREFETCH_MIN_BYTES;
        boolean rawSpeedAlreadyValidated = rawFirstReadValidated;
        // Ceiling division: 2 MiB gives 2 sub-ranges and 1.5 MiB gives 2, the second 0.5 MiB long.
        // Because readRange caps raw chunks at 2 MiB, calls from readRange submit at most two
        // tasks.
        int chunkCount = (requestedChunk + chunkSize - 1) / chunkSize;
        ArrayList<Future<byte[]>> futures = new ArrayList<>(chunkCount);
        long optimisticWallStartNanos = System.nanoTime();
        for (int i = 0; i < chunkCount; i++) {
            // Each task receives the chunk's local offset, its own offset within the chunk, the
            // part, its length, the urgency flag and its index.
            int chunkOffset = i * chunkSize;
            int chunkLength = Math.min(chunkSize, requestedChunk - chunkOffset);
            Future<byte[]> future = parallelExecutor.submit(
                    new RawReadTask(this, localOffset, chunkOffset, part, chunkLength, urgent, i));
            futures.add(future);
        }
        byte[] out = new byte[requestedChunk];
        int filled = 0;
        try {
            // Futures are awaited in submission order, so a slow first sub-range delays copying
            // later ones that may already be done.
            for (int i = 0; i < futures.size(); i++) {
                byte[] piece = futures.get(i).get();
                int expected = Math.min(chunkSize, requestedChunk - i * chunkSize);
                // A short sub-range fails the whole chunk instead of leaving a gap inside the
                // result.
                if (piece.length < expected) {
                    throw new IllegalStateException("raw chunk parziale: chunk=" + i
                            + " payload=" + piece.length + " requested=" + expected);
                }
                int copyLength = Math.min(piece.length, expected);
                System.arraycopy(piece, 0, out, filled, copyLength);
                filled += copyLength;
            }
        } catch (Exception exception) {
            // On any failure, interruption while waiting included, every future is cancelled with
            // interruption; Java's precise rethrow lets this catch-all rethrow the checked
            // exceptions the method declares.
            for (Future<byte[]> future : futures) {
                future.cancel(true);
            }
            throw exception;
        }
        double parallelSpeedMbps = speedMBps(filled, Math.max(1L, System.nanoTime() - optimisticWallStartNanos));
        // Uses the flag captured before the tasks were submitted, so the log marks chunks started
        // before any raw read was validated.
        if (!rawSpeedAlreadyValidated) {
            MediaDatabaseUtils.logInfoAndReport(context, "LORVALOR_DOWNLOADER", "raw_mtproto_cold_parallel_range",
                    "part=" + part.index
                            + " urgent=" + urgent
                            + " localOffset=" + localOffset
                            + " requestedBytes=" + requestedChunk
                            + " byte_downloaded=" + filled
                            + " chunks=" + chunkCount
                            + " rawInflight=" + rawInflightLimit
                            + " speedMBps=" + formatMbps(parallelSpeedMbps)
                            + " reasonCode=RAW_FIRST_READ_OPTIMISTIC_PARALLEL");
        }
        // Passes true as the prefetch flag, so non-urgent, non-slow parallel ranges are logged at
        // most every 2 s.
        if (shouldLogChunk(urgent, true, parallelSpeedMbps)) {
            MediaDatabaseUtils.logInfoAndReport(context, "LORVALOR_DOWNLOADER", "raw_mtproto_parallel_range",
                    "part=" + part.index
                            + " urgent=" + urgent
                            + " localOffset=" + localOffset
                            + " requestedBytes=" + requestedChunk
                            + " byte_downloaded=" + filled
                            + " chunks=" + chunkCount
                            + " rawInflight=" + rawInflightLimit
                            + " speedMBps=" + formatMbps(parallelSpeedMbps));
        }
        return out;
    }

    /**
     * Rejects calls after close, counts the read as raw in flight and records the peak, then
     * delegates to backend.readBytes with the part's raw descriptor and the local offset.
     */
    public final byte[] readBackend(FilePart part, long localOffset, int requestedChunk) {
        if (closed) {
            throw new CancellationException("Downloader chiuso");
        }
        int current = rawInflight.incrementAndGet();
        if (current > peakRawInflight) {
            peakRawInflight = current;
        }
        try {
            return backend.readBytes(part.remote, localOffset, requestedChunk);
        } finally {
            rawInflight.decrementAndGet();
        }
    }

    /**
     * Counts TDLib reads in flight and picks one of three AppSession calls: urgent first, then
     * prefetch, then a normal stream read.
     */
    public final byte[] readTdlib(FilePart part,
                                  long localOffset,
                                  int requestedChunk,
                                  boolean urgent,
                                  boolean isPrefetch) throws InterruptedException, TimeoutException {
        int current = tdlibInflight.incrementAndGet();
        if (current > peakTdlibInflight) {
            peakTdlibInflight = current;
        }
        long startedMs = SystemClock.elapsedRealtime();
        byte[] result;
        try {
            result = urgent
                    ? AppSession.INSTANCE.readUrgentRange(part.tdFile, localOffset, requestedChunk)
                    : isPrefetch
                            ? AppSession.INSTANCE.prefetchRange(part.tdFile, localOffset, requestedChunk)
                            : AppSession.INSTANCE.readStreamRange(part.tdFile, localOffset, requestedChunk);
            // Metrics are recorded only after a successful call; an exception skips them but the
            // finally block still releases the in-flight count.
            TvStreamingSupport.recordReadMetrics(context, "range-server-tdlib-fallback", currentMode(), result.length, SystemClock.elapsedRealtime() - startedMs);
        } finally {
            tdlibInflight.decrementAndGet();
        }
        return result;
    }

    /**
     * Urgent chunks are always logged. Speeds in (0, 1) MiB/s use the slow counter every 3 s; all
     * others use the normal counter every 2 s for prefetch and every 1 s otherwise, and a speed of
     * exactly 0 takes that normal path.
     */
    public final boolean shouldLogChunk(boolean urgent, boolean isPrefetch, double speedMBps) {
        if (urgent) {
            return true;
        }
        if (speedMBps > 0.0d && speedMBps < 1.0d) {
            return tryThrottle(lastSlowLogAt, 3_000L);
        }
        long interval = isPrefetch ? 2_000L : 1_000L;
        return tryThrottle(lastNormalLogAt, interval);
    }

    /**
     * Average speed is total bytes over the time since construction: 60 MiB after 30 s gives 2.0.
     */
    public final synchronized TransferStats snapshot() {
        long dt = Math.max(1L, System.nanoTime() - startNanos);
        return new TransferStats(bytesDownloaded, lastRangeSpeedMBps, lastChunkSpeedMBps,
                bytesDownloaded / 1024.0d / 1024.0d / (dt / 1_000_000_000.0d),
                workerCount, currentMode());
    }

    /** Rilancia un Throwable senza dichiararlo nella firma. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so checked exceptions escape
        // undeclared; callers write throw sneakyThrow(...) so the compiler treats that path as
        // ended.
        throw (T) thrown;
    }
}
