/*
 * Serves registered streams over a loopback-only HTTP server and answers a player's byte-range
 * requests with data read through a per-stream scheduler and cache. registerStream opens the
 * listening socket and the accept thread on first use and prunes stale sessions. It then sizes the
 * workers, block size, RAM cache and disk cache from the estimated size, the heap and the free
 * space, and optionally warms the first blocks. It returns a handle whose URL carries a random
 * token, and that token keys the session in the shared streams map. serveRange first decides,
 * under the session lock, whether a request is a tail probe, a seek or a continuation. It sends
 * headers only once the first chunk is read, then streams until the range ends or a newer request
 * supersedes it.
 */
package net.lorvalor.tv;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Server HTTP locale minimale per la riproduzione dei file Telegram.
 *
 * Scopo:
 * - supporto HTTP Range / seek;
 * - 416 per range non validi;
 * - annullamento delle letture su nuovo seek o nuovo range;
 * - cleanup degli stream con TTL.
 */
public final class HttpRangeServer {
    private static final String TAG = "LORVALOR_HTTP_RANGE";

    public static HttpRangeServer instance;
    public static final SecureRandom random = new SecureRandom();
    /**
     * Each serveRange call takes the next value, so ids start at 1. This lets 0 mean "no active
     * request" in the session.activeRequestId checks.
     */
    public static final AtomicLong requestCounter = new AtomicLong();
    public ServerSocket serverSocket;
    public Thread serverThread;
    /**
     * Maps each URL token to its session. It is a concurrent map so lookups can run while
     * registerStream and stopStream add and remove entries.
     */
    public final ConcurrentHashMap<String, StreamSession> streams = new ConcurrentHashMap<>();
    public final ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory(1));
    public final Context context;

    public HttpRangeServer(Context context) {
        // Keeps the application context rather than the caller's, so an Activity passed in is not
        // retained. A null context stays null and is passed on as null to every helper.
        this.context = context == null ? null : context.getApplicationContext();
    }

    /**
     * Returns MiB per second, or 0 when either input is non-positive, which avoids dividing by
     * zero. Example: 10,485,760 bytes in 2000 ms gives 10 MiB / 2 s = 5.0.
     */
    public static double megabytesPerSecond(long bytes, long elapsedMs) {
        if (bytes <= 0L || elapsedMs <= 0L) return 0;
        return (bytes / 1024.0 / 1024.0) / (elapsedMs / 1000.0);
    }

    /**
     * Locale.US forces a dot as the decimal separator, so logged rates read the same on every
     * device locale. Example: 5.0 becomes "5.00".
     */
    public static String formatMbps(double mbps) {
        return String.format(Locale.US, "%.2f", mbps);
    }

    /**
     * Detects the fallback backend by a substring match on the downloader's mode string. A null
     * mode counts as not fallback.
     */
    public static boolean isSafeRangeFallback(String mode) {
        return mode != null && mode.contains("TDLIB_SAFE_RANGE_FALLBACK");
    }

    /**
     * Swallows any failure from close, so cleanup paths cannot replace the outcome already being
     * reported. A null argument is a no-op.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Routes every body read to scheduler.read. Side probes pass one flag pattern and the
     * "urgent_probe" label; playback passes the opposite pattern and "playback". A length of zero
     * or less returns 0 without touching the scheduler.
     */
    public static int readChunk(StreamSession session, boolean sideProbe, long offset, byte[] buffer, int length) throws InterruptedException {
        if (length <= 0) return 0;
        return sideProbe
                ? session.scheduler.read(offset, buffer, length, true, false, false, "urgent_probe")
                : session.scheduler.read(offset, buffer, length, false, true, true, "playback");
    }

    /**
     * Retries the first read of a response for up to 18 s, sleeping at most 350 ms between
     * attempts, because serveRange sends no headers until this read succeeds. Both exceptions and
     * zero-byte reads count as failed attempts. When the deadline passes or the session closes, it
     * logs the exhaustion and rethrows the last exception if there was one. Otherwise it returns
     * 0, and the caller turns that into a 503.
     */
    public final int readFirstChunkWithRetry(StreamSession session, boolean sideProbe, long offset, byte[] buffer, int length, long requestId, ByteRange range) throws Exception {
        long startedAt = System.currentTimeMillis();
        long deadline = startedAt + 18000L;
        Exception lastError = null;
        int attempts = 0;
        // The closed check runs before every attempt, so a session that is already closed makes no
        // attempt and falls straight through to the exhausted path.
        while (!session.closed && System.currentTimeMillis() <= deadline) {
            attempts++;
            try {
                int read = readChunk(session, sideProbe, offset, buffer, length);
                if (read > 0) {
                    if (attempts > 1) {
                        MediaDatabaseUtils.logInfoAndReport(context, TAG, "http_range_first_chunk_retry_ok", "requestId=" + requestId + " attempts=" + attempts + " elapsedMs=" + (System.currentTimeMillis() - startedAt) + " readBytes=" + read + " sideProbe=" + sideProbe + " rawRange=" + MediaDatabaseUtils.sanitizeForLog(range.rawHeader));
                    }
                    return read;
                }
            } catch (Exception e) {
                lastError = e;
            }
            // The remaining time is measured after the attempt. Example: with 200 ms left it
            // sleeps 200 ms, and the loop condition then stops at the deadline instead of
            // oversleeping.
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0L || session.closed) break;
            try {
                Thread.sleep(Math.min(350L, remaining));
            } catch (InterruptedException e) {
                // Restores the interrupt flag before rethrowing, so callers further up still
                // observe the interruption.
                Thread.currentThread().interrupt();
                throw e;
            }
        }
        MediaDatabaseUtils.logWarnAndReport(context, TAG, "http_range_first_chunk_retry_exhausted", "requestId=" + requestId + " attempts=" + attempts + " elapsedMs=" + (System.currentTimeMillis() - startedAt) + " sideProbe=" + sideProbe + " closed=" + session.closed + " rawRange=" + MediaDatabaseUtils.sanitizeForLog(range.rawHeader), lastError);
        if (lastError != null) throw lastError;
        return 0;
    }

    /**
     * Builds a session for the given files and returns its handle. With blockingStartupWarmup set,
     * the calling thread also reads the first blocks before returning, so this call can take as
     * long as those downloads. Failures while creating the socket propagate to the caller.
     */
    public final InternalStreamHandle registerStream(String title, String mimeType, ArrayList<ChatTarget2> files, boolean blockingStartupWarmup) throws IOException, InterruptedException, TimeoutException {
        if (serverSocket == null || serverSocket.isClosed()) {
            InetAddress localhost = InetAddress.getByName("127.0.0.1");
            serverSocket = new ServerSocket(0, 50, localhost);
            serverSocket.setReuseAddress(true);
            serverThread = new Thread(new app.route.TaskRunnable(8, this), "lorvalor-http-range-server");
            // A daemon accept thread does not keep the process alive on its own.
            serverThread.setDaemon(true);
            serverThread.start();
            MediaDatabaseUtils.logInfoAndReport(context, TAG, "http_range_server_started", "host=127.0.0.1 port=" + serverSocket.getLocalPort());
        }

        // Holds the same monitor as stopStream, so pruning and stopping never remove and close the
        // same session at the same moment.
        synchronized (this) {
            for (Map.Entry<String, StreamSession> entry : streams.entrySet()) {
                StreamSession old = entry.getValue();
                // A session is dropped when it is closed or idle for more than 4 hours (14,400,000
                // ms) since lastAccess. The concurrent map allows removal while its entries are
                // being iterated.
                if (old != null && (old.closed || System.currentTimeMillis() - old.lastAccess > 4 * 60 * 60 * 1000L)) {
                    streams.remove(entry.getKey());
                    closeQuietly(old);
                }
            }
        }

        // 18 random bytes become 36 lowercase hex characters. The 0xff mask stops negative bytes
        // from printing sign-extended: -1 becomes "ff", not "ffffffff". The token is both the map
        // key and a URL path segment.
        byte[] tokenBytes = new byte[18];
        random.nextBytes(tokenBytes);
        StringBuilder tokenBuilder = new StringBuilder(36);
        for (byte tokenByte : tokenBytes) {
            tokenBuilder.append(String.format(Locale.US, "%02x", tokenByte & 0xff));
        }
        String token = tokenBuilder.toString();

        // Sums the non-negative sizeBytes of every non-null FileRef. This estimate exists before
        // any downloader does and drives only the worker count.
        long knownTotalSize = 0;
        if (files != null) {
            for (ChatTarget2 file : files) {
                knownTotalSize += file == null ? 0 : Math.max(0, file.sizeBytes);
            }
        }
        PlaybackProfile lowMemoryProfile = PlaybackProfile.detect(context);
        RawMtprotoFlags rawFlags = RawMtprotoFlags.load(context);
        boolean lowMemoryDeviceMode = PlaybackProfile.detect(context).lowRam;
        // The starting worker count is rawFlags.maxInflight when the raw path is eligible.
        // Otherwise it is 4 at 40 GiB or more and 3 below, and it is floored at 1.
        boolean rawOptimizedRuntime = rawFlags.isRawEligible(knownTotalSize);
        int workerCount = rawOptimizedRuntime ? rawFlags.maxInflight : knownTotalSize >= 40L * 1024L * 1024L * 1024L ? 4 : 3;
        workerCount = Math.max(1, workerCount);
        // Raw-eligible files of 40 GiB or more are raised to at least 2 workers on low-RAM devices
        // and to at least 4 otherwise.
        if (knownTotalSize >= 40L * 1024L * 1024L * 1024L && rawOptimizedRuntime) {
            int rawWorkerCap = lowMemoryDeviceMode ? 2 : 4;
            workerCount = Math.max(workerCount, rawWorkerCap);
        }
        boolean conservativeWorkers = rawFlags.legacyDeviceMode;
        if (!conservativeWorkers && rawOptimizedRuntime && knownTotalSize >= 40L * 1024L * 1024L * 1024L && !lowMemoryDeviceMode) {
            workerCount = Math.max(workerCount, 4);
        }
        // The final clamp decides the count. Conservative mode caps it at 2; up to 4,000,000,000
        // bytes forces 1; up to 20,000,000,000 caps at 4; 40 GiB or more caps at 2 or 4. Anything
        // else, such as a zero estimate or sizes between 20e9 and 40 GiB, is capped by heap.
        // Example: a 3 GB estimate without conservative mode always ends with 1 worker.
        if (conservativeWorkers) {
            workerCount = Math.min(2, workerCount);
        } else if (knownTotalSize > 0 && knownTotalSize <= 4000000000L) {
            workerCount = 1;
        } else if (knownTotalSize > 0 && knownTotalSize <= 20000000000L) {
            workerCount = Math.min(4, workerCount);
        } else if (knownTotalSize >= 40L * 1024L * 1024L * 1024L && rawOptimizedRuntime) {
            int safeWorkerCap = lowMemoryDeviceMode ? 2 : 4;
            workerCount = Math.min(safeWorkerCap, workerCount);
        } else if (knownTotalSize >= 40L * 1024L * 1024L * 1024L) {
            workerCount = Math.min(4, workerCount);
        } else {
            // Heap tiers: at most 320 MiB of max heap allows 2 workers, at most 512 MiB allows 3,
            // anything larger allows 4. An unknown heap (0 or less) falls to 4.
            long maxHeap = Runtime.getRuntime().maxMemory();
            if (maxHeap > 0 && maxHeap <= 320L * 1024L * 1024L) {
                workerCount = Math.min(2, workerCount);
            } else if (maxHeap > 0 && maxHeap <= 512L * 1024L * 1024L) {
                workerCount = Math.min(3, workerCount);
            } else {
                workerCount = Math.min(4, workerCount);
            }
        }
        // The downloader gets the final worker count. From here on, its own totalSize replaces the
        // estimate for every sizing decision.
        TelegramStreamDownloader source = new TelegramStreamDownloader(context, workerCount, files);
        long totalSize = source.totalSize;
        // Files of 40 GiB or more use 1 MiB cache blocks whatever the mode; smaller files use 512
        // KiB.
        int cacheBlockSize = isSafeRangeFallback(source.currentMode()) && totalSize >= 40L * 1024L * 1024L * 1024L
                ? 1024 * 1024
                : (totalSize >= 40L * 1024L * 1024L * 1024L ? 1024 * 1024 : 512 * 1024);
        long maxHeap = Runtime.getRuntime().maxMemory();
        long cacheRamBudgetBytes;
        // For 40 GiB or more, the fallback mode gets 8 MiB of RAM cache on heaps up to 320 MiB and
        // 12 MiB otherwise. Other modes get 8, 12 or 24 MiB by heap tier, or 32 MiB when the heap
        // is unknown.
        if (isSafeRangeFallback(source.currentMode()) && totalSize >= 40L * 1024L * 1024L * 1024L) {
            cacheRamBudgetBytes = maxHeap > 0 && maxHeap <= 320L * 1024L * 1024L ? 8L * 1024L * 1024L : 12L * 1024L * 1024L;
        } else if (totalSize >= 40L * 1024L * 1024L * 1024L) {
            cacheRamBudgetBytes = maxHeap <= 0
                    ? 32L * 1024L * 1024L
                    : (maxHeap <= 320L * 1024L * 1024L ? 8L * 1024L * 1024L : (maxHeap <= 512L * 1024L * 1024L ? 12L * 1024L * 1024L : 24L * 1024L * 1024L));
        } else {
            if (maxHeap > 0) {
                // Smaller files get an eighth of the heap, clamped to 8–64 MiB. Example: a 256 MiB
                // heap gives 32 MiB; a 1 GiB heap gives 128 MiB, clamped to 64 MiB.
                cacheRamBudgetBytes = Math.min(64L * 1024L * 1024L, Math.max(8L * 1024L * 1024L, maxHeap / 8L));
            } else {
                cacheRamBudgetBytes = 64L * 1024L * 1024L;
            }
        }
        File cacheDir = context == null ? null : context.getCacheDir();
        // Free space is 0 when there is no context or cache directory, and computeDiskBudget
        // treats 0 as unknown.
        long freeDisk = cacheDir == null ? 0L : cacheDir.getUsableSpace();
        long cacheDiskBudgetBytes = 0L;
        // Files under 40 GiB aim for a 512 MiB disk cache. Larger files pass a target that grows
        // with free space, as the tiers below show.
        if (totalSize < 40L * 1024L * 1024L * 1024L) {
            long baseCacheTarget = 512L * 1024L * 1024L;
            cacheDiskBudgetBytes = computeDiskBudget(freeDisk, baseCacheTarget);
        } else {
            long diskReserveBytes;
            if (PlaybackProfile.detect(context).lowRam) {
                diskReserveBytes = 1024L * 1024L * 1024L;
            } else if (freeDisk > 0) {
                if (freeDisk >= 32L * 1024L * 1024L * 1024L) {
                    diskReserveBytes = 4096L * 1024L * 1024L;
                } else if (freeDisk >= 20L * 1024L * 1024L * 1024L) {
                    diskReserveBytes = 3L * 1024L * 1024L * 1024L;
                } else if (freeDisk >= 12L * 1024L * 1024L * 1024L) {
                    diskReserveBytes = 2560L * 1024L * 1024L;
                } else if (freeDisk >= 8L * 1024L * 1024L * 1024L) {
                    diskReserveBytes = 2048L * 1024L * 1024L;
                } else if (freeDisk >= 5L * 1024L * 1024L * 1024L) {
                    diskReserveBytes = 1536L * 1024L * 1024L;
                } else {
                    // Below 5 GiB free, the target is a quarter of the free space but never under
                    // 512 MiB. Example: 4 GiB free gives max(512 MiB, 1 GiB) = 1 GiB.
                    diskReserveBytes = Math.max(512L * 1024L * 1024L, freeDisk / 4L);
                }
            } else {
                // A free-space reading of 0 (unknown) takes a fixed 2 GiB target.
                diskReserveBytes = 2048L * 1024L * 1024L;
            }
            cacheDiskBudgetBytes = computeDiskBudget(freeDisk, diskReserveBytes);
        }
        StreamCache cache = new StreamCache(context, token, cacheBlockSize, cacheRamBudgetBytes, cacheDiskBudgetBytes);
        StreamScheduler scheduler = new StreamScheduler(context, source, cache);
        // An explicit argument wins, then the downloader's value, then "application/octet-stream".
        // The title falls back to that same string.
        String safeTitle = source.fileName;
        if (!TextUtils.isEmpty(title)) safeTitle = title;
        else if (TextUtils.isEmpty(safeTitle)) safeTitle = "application/octet-stream";
        String safeMime = source.mimeType;
        if (!TextUtils.isEmpty(mimeType)) safeMime = mimeType;
        else if (TextUtils.isEmpty(safeMime)) safeMime = "application/octet-stream";
        StreamSession session = new StreamSession(this, safeTitle, safeMime, totalSize, scheduler);
        // The session goes into the map before scheduler.start and the warmup. Pruning and
        // stopStream can therefore reach it even while a blocking warmup is still running on this
        // thread.
        streams.put(token, session);
        scheduler.start();

        // One chunk, clamped to the file size, is the startup target. Example: a non-fallback 3 GB
        // file gives 524,288 bytes.
        long oneChunkWarmup = Math.min(chunkSizeFor(totalSize, source.currentMode()), totalSize);
        String backendMode = source.currentMode();
        long optimizedTdlibWarmup;
        // Fallback mode blocks for 64 MiB on 40 GiB+ files, and for 256 KiB, 1 MiB or 2 MiB on
        // smaller tiers. Other modes block for 8 MiB (low RAM) or 64 MiB on 40 GiB+ files, and for
        // one chunk below that.
        if (isSafeRangeFallback(backendMode)) {
            if (totalSize >= 40L * 1024L * 1024L * 1024L) {
                optimizedTdlibWarmup = 64L * 1024L * 1024L;
            } else if (totalSize > 0 && totalSize <= 4000000000L) {
                optimizedTdlibWarmup = 256L * 1024L;
            } else if (totalSize > 0 && totalSize <= 20000000000L) {
                optimizedTdlibWarmup = 1024L * 1024L;
            } else {
                optimizedTdlibWarmup = 2048L * 1024L;
            }
        } else {
            if (totalSize >= 40L * 1024L * 1024L * 1024L) {
                boolean lowRamWarmup = PlaybackProfile.detect(context).lowRam;
                optimizedTdlibWarmup = lowRamWarmup ? 8L * 1024L * 1024L : 64L * 1024L * 1024L;
            } else {
                optimizedTdlibWarmup = chunkSizeFor(totalSize, backendMode);
            }
        }
        long blockingWarmupBytes = Math.min(optimizedTdlibWarmup, totalSize);
        // Without the blocking flag, nothing is read on this thread and the whole startup target
        // is left to background prefetch.
        long serverStartupWarmup = blockingStartupWarmup ? blockingWarmupBytes : 0;
        // Any gap between the blocking part and the one-chunk target is prefetched in the
        // background. Example: a non-fallback 40 GiB+ file on a normal device with blocking set
        // has oneChunk 512 MiB and blocking 64 MiB, so 448 MiB is scheduled from 64 MiB.
        if (oneChunkWarmup > serverStartupWarmup) {
            // Il resto del warmup iniziale viene prefetchato in parallelo, senza bloccare.
            long prebufferEnd = Math.min(totalSize, serverStartupWarmup);
            long prebufferBytes = Math.max(0, oneChunkWarmup - prebufferEnd);
            if (!scheduler.closed && scheduler.totalSize > 0 && prebufferBytes > 0) {
                long aligned = scheduler.alignToBlock(prebufferEnd);
                long gen = scheduler.generation.get();
                // The frontier is only raised here, never lowered, and the prefetch is tagged with
                // the scheduler's current generation value.
                scheduler.prefetchFrontier.set(Math.max(scheduler.prefetchFrontier.get(), aligned));
                MediaDatabaseUtils.logInfoAndReport(scheduler.context, "LORVALOR_STREAM", "stream_startup_parallel_prefetch", "offset=" + aligned + " bytes=" + prebufferBytes + " generation=" + gen + " workers=" + scheduler.source.workerCount + " mode=" + scheduler.source.currentMode());
                scheduler.schedulePrefetch(aligned, prebufferBytes, gen, "startup_parallel");
            }
        }

        if (serverStartupWarmup > 0 && !scheduler.closed && scheduler.totalSize > 0) {
            long warmupStart0 = scheduler.alignToBlock(0);
            // At least one full block is loaded even when the blocking target is smaller than a
            // block, and the end is clamped to the file size.
            long warmupEnd = Math.min(scheduler.totalSize, Math.max(warmupStart0, 0) + Math.max(scheduler.blockSize, serverStartupWarmup));
            long warmupStartedAt = System.currentTimeMillis();
            boolean bulkWarmup = scheduler.isSafeRangeFallback() && scheduler.totalSize >= 40L * 1024L * 1024L * 1024L;
            long warmupDone = 0;
            // Blocks are fetched one by one on the calling thread. Warmup stops on the first
            // failure or when the scheduler closes, so loadedBytes can be short of the target.
            for (long pos = warmupStart0; pos < warmupEnd && !scheduler.closed; pos += scheduler.blockSize) {
                try {
                    byte[] block = scheduler.fetchBlock(pos, bulkWarmup);
                    warmupDone += block == null ? 0 : block.length;
                } catch (Exception e) {
                    MediaDatabaseUtils.logWarnAndReport(scheduler.context, "LORVALOR_STREAM", "stream_warmup_failed", "offset=0 bytes=" + serverStartupWarmup + " blockStart=" + pos, e);
                    break;
                }
            }
            long warmupElapsedMs = System.currentTimeMillis() - warmupStartedAt;
            MediaDatabaseUtils.logInfoAndReport(scheduler.context, "LORVALOR_STREAM", "stream_warmup_done", "offset=0 requestedBytes=" + serverStartupWarmup + " loadedBytes=" + warmupDone + " elapsedMs=" + warmupElapsedMs + " " + scheduler.cache.stats().summary() + " " + scheduler.source.snapshot().summary());
            // The frontier is reset to the end of what actually loaded, not to the requested end.
            // Example: three 1 MiB blocks loaded means prefetching resumes at 3 MiB.
            long afterWarmup = scheduler.alignToBlock(warmupStart0 + warmupDone);
            scheduler.prefetchFrontier.set(afterWarmup);
            scheduler.schedulePrefetch(afterWarmup, scheduler.forwardPrefetchBytes(), scheduler.generation.get(), "post_warmup");
        }

        // Removing quotes and replacing slashes keeps the name from adding URL path segments.
        // Encoding then writes spaces as %20 instead of the form-style "+".
        String safeName = session.fileName.replace("\"", "").replace("/", "_").replace("\\", "_");
        if (safeName == null) safeName = "stream.bin";
        String encodedName;
        try {
            encodedName = URLEncoder.encode(safeName, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            encodedName = "stream.bin";
        }
        // The URL always points at the loopback port and carries the token, then the encoded name.
        String url = "http://127.0.0.1:" + serverSocket.getLocalPort() + "/stream/" + token + "/" + encodedName;
        MediaDatabaseUtils.logInfoAndReport(context, TAG, "http_range_stream_registered", "url=" + url + " token=" + token + " title=" + session.fileName + " mime=" + session.mimeType + " totalSize=" + session.totalLength + " startupWarmupBytes=" + oneChunkWarmup + " blockingStartupWarmupBytes=" + serverStartupWarmup + " configuredBlockingStartupWarmupBytes=" + blockingWarmupBytes + " blockingStartupWarmup=" + blockingStartupWarmup + " blockBytes=" + cacheBlockSize + " cacheRamBudgetBytes=" + cacheRamBudgetBytes + " cacheDiskBudgetBytes=" + cacheDiskBudgetBytes + " workers=" + source.workerCount + " lowMemoryProfile=" + lowMemoryProfile.lowRam + " streamProfile=" + lowMemoryProfile.profile + " mode=" + source.currentMode());
        return new InternalStreamHandle(token, url, session.mimeType, session.fileName, session.totalLength, scheduler);
    }

    /**
     * Shares the monitor with pruning. An unknown token removes nothing and closes nothing, but is
     * still logged as stopped.
     */
    public final synchronized void stopStream(String token) {
        if (TextUtils.isEmpty(token)) return;
        StreamSession session = streams.remove(token);
        closeQuietly(session);
        MediaDatabaseUtils.logInfoAndReport(context, TAG, "http_range_stream_stopped", "token=" + token);
    }

    /**
     * The target is the reserve clamped to 512 MiB–4 GiB, returned as-is when free space is
     * unknown. Otherwise it keeps free a floor of max(2 GiB, a quarter of free), raised on larger
     * disks and capped at 8 GiB, and returns min(target, what lies above the floor). Example: 10
     * GiB free with a 512 MiB reserve keeps 3 GiB free, leaves 7 GiB, and returns 512 MiB.
     */
    public static long computeDiskBudget(long freeBytes, long reserveBytes) {
        long targetBudget = Math.max(512L * 1024L * 1024L, Math.min(4096L * 1024L * 1024L, reserveBytes));
        if (freeBytes <= 0) return targetBudget;
        long minimumFree = 2048L * 1024L * 1024L;
        if (freeBytes > 0) {
            long dynamicMinimumFree = Math.max(2048L * 1024L * 1024L, freeBytes / 4L);
            if (freeBytes >= 32L * 1024L * 1024L * 1024L) {
                dynamicMinimumFree = Math.max(dynamicMinimumFree, 6144L * 1024L * 1024L);
            } else if (freeBytes >= 16L * 1024L * 1024L * 1024L) {
                dynamicMinimumFree = Math.max(dynamicMinimumFree, 4096L * 1024L * 1024L);
            } else if (freeBytes >= 8L * 1024L * 1024L * 1024L) {
                dynamicMinimumFree = Math.max(dynamicMinimumFree, 3072L * 1024L * 1024L);
            }
            minimumFree = Math.min(8192L * 1024L * 1024L, dynamicMinimumFree);
        }
        long available = freeBytes - minimumFree;
        // When 512 MiB or less lies above the floor, it falls back to a quarter of free space
        // clamped to 128–512 MiB. Example: 2 GiB free leaves 0 above the floor, so it returns 512
        // MiB.
        if (available <= 512L * 1024L * 1024L) {
            return Math.max(128L * 1024L * 1024L, Math.min(512L * 1024L * 1024L, freeBytes / 4L));
        }
        return Math.min(targetBudget, available);
    }

    /**
     * Chunk tiers, fallback versus normal: 40 GiB or more gives 128 MiB or 512 MiB; up to 4e9
     * bytes gives 256 KiB or 512 KiB; up to 20e9 gives 512 KiB or 2 MiB. Everything else,
     * including a size of 0, gives 1 MiB or 4 MiB.
     */
    public static long chunkSizeFor(long totalSize, String mode) {
        boolean safeMode = isSafeRangeFallback(mode);
        if (safeMode) {
            if (totalSize >= 40L * 1024L * 1024L * 1024L) return 128L * 1024L * 1024L;
            if (totalSize > 0 && totalSize <= 4000000000L) return 256L * 1024L;
            if (totalSize > 0 && totalSize <= 20000000000L) return 512L * 1024L;
            return 1024L * 1024L;
        }
        if (totalSize >= 40L * 1024L * 1024L * 1024L) return 512L * 1024L * 1024L;
        if (totalSize > 0 && totalSize <= 4000000000L) return 512L * 1024L;
        if (totalSize > 0 && totalSize <= 20000000000L) return 2L * 1024L * 1024L;
        return 4L * 1024L * 1024L;
    }

    /**
     * Reads bytes up to CRLF and drops the CR; a bare LF stays inside the line. EOF returns what
     * was read so far, possibly empty. Each byte is cast to a char on its own, and more than 8192
     * chars throws.
     */
    public static String readLine(BufferedInputStream in) throws IOException {
        StringBuilder out = new StringBuilder(128);
        int previous = -1;
        while (true) {
            int value = in.read();
            if (value == -1) break;
            if (previous == '\r' && value == '\n') {
                out.setLength(Math.max(0, out.length() - 1));
                break;
            }
            out.append((char) value);
            if (out.length() > 8192) throw new IOException("Header HTTP troppo grande");
            previous = value;
        }
        return out.toString();
    }

    /**
     * Returns null when the first line is empty (which includes EOF) or has fewer than two
     * space-separated parts. The method is uppercased and the path is kept undecoded. Header names
     * are lowercased, a repeated header overwrites the earlier one, and lines with no colon or a
     * leading colon are skipped. Any request body is left unread.
     */
    public static RequestInfo readRequest(BufferedInputStream in) throws IOException {
        String line = readLine(in);
        if (TextUtils.isEmpty(line)) return null;
        String[] first = line.split(" ");
        if (first.length < 2) return null;
        RequestInfo request = new RequestInfo();
        request.method = first[0].trim().toUpperCase(Locale.ROOT);
        request.url = first[1].trim();
        String header;
        while (!TextUtils.isEmpty(header = readLine(in))) {
            int colon = header.indexOf(':');
            if (colon <= 0) continue;
            String name = header.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = header.substring(colon + 1).trim();
            request.headers.put(name, value);
        }
        return request;
    }

    /**
     * With no header, the whole file is served as a non-partial range. Only the first range of a
     * comma list counts, and the unit is matched case-insensitively. Example on 1000 bytes: "-500"
     * gives 500–999, "-5000" gives 0–999, "100-" gives 100–999, and "900-5000" is clamped to
     * 900–999.
     */
    public static ByteRange parseRange(long totalSize, String rangeHeader) {
        if (TextUtils.isEmpty(rangeHeader)) {
            return new ByteRange("", 0, Math.max(0, totalSize - 1), true, false);
        }
        String header = rangeHeader.trim().toLowerCase(Locale.ROOT);
        // A unit other than bytes, or a file of size 0 or less, yields the rejected form that
        // serveRange answers with 416.
        if (!header.startsWith("bytes=") || totalSize <= 0) {
            return new ByteRange(rangeHeader, 0, 0, false, true);
        }
        String value = header.substring(6).trim();
        int comma = value.indexOf(',');
        if (comma >= 0) value = value.substring(0, comma);
        int dash = value.indexOf('-');
        if (dash < 0) return new ByteRange(rangeHeader, 0, 0, false, true);

        try {
            String startRaw = value.substring(0, dash).trim();
            String endRaw = value.substring(dash + 1).trim();
            long start;
            long end;
            if (TextUtils.isEmpty(startRaw)) {
                long suffixLength = Long.parseLong(endRaw);
                if (suffixLength <= 0) return new ByteRange(rangeHeader, 0, 0, false, true);
                start = Math.max(0, totalSize - suffixLength);
                end = totalSize - 1;
            } else {
                start = Long.parseLong(startRaw);
                end = TextUtils.isEmpty(endRaw) ? totalSize - 1 : Long.parseLong(endRaw);
            }
            // The rejected result keeps the parsed start and end so the 416 log can show them.
            // Example: "1000-" on a 1000-byte file is rejected because start equals the size.
            if (start < 0 || start >= totalSize || end < start) {
                return new ByteRange(rangeHeader, start, end, false, true);
            }
            end = Math.min(end, totalSize - 1);
            return new ByteRange(rangeHeader, start, end, true, true);
        } catch (Exception ignored) {
            return new ByteRange(rangeHeader, 0, 0, false, true);
        }
    }

    /**
     * Writes a complete, close-delimited plain-text reply. Content-Length counts UTF-8 bytes, not
     * chars, so accented text is measured correctly. serveRange only calls this before any header
     * has been sent.
     */
    public static void sendTextResponse(Socket socket, int code, String status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + code + " " + status + "\r\n"
                + "Server: LorvalorTV-Range\r\n"
                + "Connection: close\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\n"
                + "Content-Length: " + bytes.length + "\r\n\r\n";
        OutputStream out = socket.getOutputStream();
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    public final void serveRange(Socket socket, RequestInfo request, StreamSession session, ByteRange range) throws IOException, InterruptedException {
        long requestId = requestCounter.incrementAndGet();
        if (!range.satisfiable) {
            long totalLength = session.totalLength;
            int bodyLength = "Range non valido".getBytes(StandardCharsets.UTF_8).length;
            socket.getOutputStream().write(("HTTP/1.1 416 Range Not Satisfiable\r\nServer: LorvalorTV-Range\r\nAccept-Ranges: bytes\r\nConnection: close\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Range: bytes */"
                    + totalLength + "\r\nContent-Length: " + bodyLength + "\r\n\r\nRange non valido").getBytes(StandardCharsets.UTF_8));
            MediaDatabaseUtils.logInfoAndReport(context, TAG, "http_range_416", "requestId=" + requestId + " rawRange=" + MediaDatabaseUtils.sanitizeForLog(range.rawHeader) + " totalSize=" + session.totalLength + " start=" + range.start + " end=" + range.end);
            return;
        }
        long start = range.start;
        long end = range.end;
        // Ranges are inclusive: bytes=0-99 gives 100.
        long contentLength = Math.max(0L, end - start + 1L);
        // Classifying under the session monitor keeps the active* fields consistent when several
        // requests for one session arrive together.
        synchronized (session) {
            long total = session.totalLength;
            // Letture brevi in coda al file (metadati) non spostano la posizione di riproduzione.
            boolean tailProbe = false;
            if (total > 0L && start >= 0L && contentLength > 0L) {
                // A start inside the last 256 MiB (4 GiB for 40 GiB+ files) is treated as a
                // metadata probe. A probe longer than 8 MiB (64 MiB) becomes a real request once
                // 64 MiB (512 MiB) has been served. Example: 1 GiB file, 10 MiB at 900 MiB with 10
                // MiB served stays a probe; with 100 MiB served it does not.
                long maxProbeLength = total >= 40L * 1024L * 1024L * 1024L ? 64L * 1024L * 1024L : 8L * 1024L * 1024L;
                long tailWindow = total >= 40L * 1024L * 1024L * 1024L ? 4096L * 1024L * 1024L : 256L * 1024L * 1024L;
                if (start >= Math.max(0L, total - tailWindow)) {
                    tailProbe = true;
                    if (contentLength > maxProbeLength) {
                        long minServedForSeek = total >= 40L * 1024L * 1024L * 1024L ? 512L * 1024L * 1024L : 64L * 1024L * 1024L;
                        long served = session.lastServedOffset;
                        if (served >= 0L && served >= minServedForSeek) {
                            tailProbe = false;
                        }
                    }
                }
            }
            if (tailProbe) {
                // Probe ids sit in sideProbeRequests, so the send loop keeps them alive whatever
                // activeRequestId becomes. They never touch activeStart, activeSocket or the
                // scheduler's seek.
                session.sideProbeRequests.add(requestId);
                MediaDatabaseUtils.logInfoAndReport(session.server.context, TAG, "http_range_side_probe", "requestId=" + requestId + " start=" + start + " contentLength=" + contentLength + " totalSize=" + session.totalLength + " reason=tail_metadata_probe_no_playhead_move");
            } else {
                long lastServed = session.lastServedOffset;
                boolean nearPlayhead = false;
                if (lastServed >= 0L && start >= 0L) {
                    // A start within ±16 MiB of lastServedOffset (±64 MiB for 40 GiB+ files)
                    // counts as a continuation and never triggers seekTo.
                    long playheadWindow = session.totalLength < 40L * 1024L * 1024L * 1024L ? 16L * 1024L * 1024L : 64L * 1024L * 1024L;
                    nearPlayhead = start <= lastServed + playheadWindow && start >= Math.max(0L, lastServed - playheadWindow);
                }
                long previousStart = session.activeStart;
                // activeStart below 0 means no earlier request. A first request starting beyond 8
                // MiB seeks straight away.
                if (previousStart < 0L && start > 8L * 1024L * 1024L && !nearPlayhead) {
                    session.scheduler.seekTo(start);
                } else if (session.activeSocket != null && session.activeRequestId != 0L && Math.abs(start - previousStart) > 8L * 1024L * 1024L && !nearPlayhead) {
                    // A jump of more than 8 MiB while another request is streaming closes that
                    // request's socket, so its pending write fails. The scheduler then seeks to
                    // the new start.
                    closeQuietly(session.activeSocket);
                    session.scheduler.seekTo(start);
                    MediaDatabaseUtils.logInfoAndReport(session.server.context, TAG, "http_range_previous_cancel", "previousRequestId=" + session.activeRequestId + " previousStart=" + session.activeStart + " newRequestId=" + requestId + " newStart=" + start);
                } else if (session.activeStart >= 0L && Math.abs(start - session.activeStart) > 8L * 1024L * 1024L && !nearPlayhead) {
                    session.scheduler.seekTo(start);
                } else if (nearPlayhead) {
                    Socket previousSocket = session.activeSocket;
                    long previousRequestId = session.activeRequestId;
                    // Una sola ripartenza se la riproduzione iniziale di un file enorme resta ferma nei primi MB.
                    if (session.restartCount <= 0 && session.totalLength >= 40L * 1024L * 1024L * 1024L && previousSocket != null && previousRequestId != 0L
                            && start >= 0L && start <= 8L * 1024L * 1024L && session.lastServedOffset >= 0L && session.lastServedOffset <= 8L * 1024L * 1024L) {
                        long restartedStart = session.activeStart;
                        closeQuietly(previousSocket);
                        session.restartCount++;
                        MediaDatabaseUtils.logWarnAndReport(session.server.context, TAG, "http_range_continuation_restart", "previousRequestId=" + previousRequestId + " previousStart=" + restartedStart + " newRequestId=" + requestId + " start=" + start + " lastServedOffset=" + session.lastServedOffset + " restarts=" + session.restartCount + " reason=restart_same_backend_after_early_progress_stall mode=" + session.scheduler.source.currentMode(), null);
                    } else {
                        MediaDatabaseUtils.logInfoAndReport(session.server.context, TAG, "http_range_continuation", "requestId=" + requestId + " start=" + start + " lastServedOffset=" + session.lastServedOffset + " reason=no_seek_for_progressive_range");
                    }
                }
                // This request becomes the active one. An earlier request then fails its
                // stillActive check at its next chunk and stops.
                session.activeRequestId = requestId;
                session.activeStart = start;
                session.activeSocket = socket;
            }
        }

        boolean partial = range.partial;
        boolean head = "HEAD".equals(request.method);
        long startedAt = System.currentTimeMillis();
        long firstByteMs = -1L;
        long sentBytes = 0L;
        try {
            boolean sideProbe;
            synchronized (session) {
                sideProbe = session.sideProbeRequests.contains(requestId);
            }
            // One 256 KiB buffer serves the first read and every loop read, so no read asks for
            // more than that.
            byte[] buffer = new byte[262144];
            int firstRead = 0;
            // HEAD requests and empty ranges skip the read. A failed first read can still become a
            // clean 503, because no header has been written yet.
            if (!head && contentLength > 0L) {
                try {
                    firstRead = readFirstChunkWithRetry(session, sideProbe, start, buffer, (int) Math.min(262144L, contentLength), requestId, range);
                } catch (Exception e) {
                    MediaDatabaseUtils.logWarnAndReport(context, TAG, "http_range_first_chunk_failed", "requestId=" + requestId + " rawRange=" + MediaDatabaseUtils.sanitizeForLog(range.rawHeader) + " rangeStart=" + start + " rangeEnd=" + end + " sideProbe=" + sideProbe + " reason=source_range_unavailable_before_headers", e);
                    sendTextResponse(socket, 503, "Service Unavailable", "Range Telegram non disponibile");
                    return;
                }
                if (firstRead <= 0) {
                    MediaDatabaseUtils.logWarnAndReport(context, TAG, "http_range_first_chunk_empty", "requestId=" + requestId + " rawRange=" + MediaDatabaseUtils.sanitizeForLog(range.rawHeader) + " rangeStart=" + start + " rangeEnd=" + end + " sideProbe=" + sideProbe, null);
                    sendTextResponse(socket, 503, "Service Unavailable", "Range Telegram non pronto");
                    return;
                }
                firstByteMs = System.currentTimeMillis() - startedAt;
            }

            // Gli header partono solo dopo che il primo blocco è disponibile.
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            StringBuilder headers = new StringBuilder("HTTP/1.1 ");
            headers.append(partial ? "206 Partial Content" : "200 OK");
            headers.append("\r\nServer: LorvalorTV-Range\r\nAccept-Ranges: bytes\r\nConnection: close\r\nContent-Type: ");
            headers.append(session.mimeType);
            headers.append("\r\nContent-Length: ");
            headers.append(contentLength);
            headers.append("\r\nContent-Disposition: inline; filename=\"");
            // Uses the same sanitizing as the URL name, so a quote in the file name cannot end the
            // quoted filename early.
            headers.append(session.fileName.replace("\"", "").replace("/", "_").replace("\\", "_"));
            headers.append("\"\r\n");
            if (partial) {
                // end was already clamped by parseRange, so Content-Range and Content-Length
                // agree.
                headers.append("Content-Range: bytes ").append(start).append("-").append(end).append("/").append(session.totalLength).append("\r\n");
            }
            out.write(headers.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            String contentRange = partial ? "bytes " + start + "-" + end + "/" + session.totalLength : "-";
            MediaDatabaseUtils.logInfoAndReport(context, TAG, "http_range_request", "requestId=" + requestId + " method=" + request.method + " url=" + request.url + " mime=" + session.mimeType + " rawRange=" + MediaDatabaseUtils.sanitizeForLog(range.rawHeader) + " response=" + (partial ? 206 : 200) + " rangeStart=" + start + " rangeEnd=" + end + " totalSize=" + session.totalLength + " contentLength=" + contentLength + " firstReadBytes=" + firstRead + " sideProbe=" + sideProbe + " contentRange=" + contentRange);
            // HEAD gets the full header set, including Content-Length, but no body.
            if (head) {
                return;
            }

            out.write(buffer, 0, firstRead);
            sentBytes = firstRead;
            long cursor = start + sentBytes;
            // markProgress receives the offset after each write.
            session.markProgress(requestId, cursor);
            // The loop ends at the range end, on session close, when the request is superseded, or
            // when a read returns 0 or less. An early end sends fewer bytes than Content-Length;
            // Connection: close ends the response anyway.
            while (cursor <= end && !session.closed) {
                boolean stillActive;
                synchronized (session) {
                    stillActive = session.sideProbeRequests.contains(requestId) || session.activeRequestId == requestId;
                }
                if (!stillActive) {
                    MediaDatabaseUtils.logInfoAndReport(context, TAG, "http_range_request_cancelled", "requestId=" + requestId + " cursor=" + cursor + " sentBytes=" + sentBytes + " reason=new_seek_or_new_range");
                    break;
                }
                // Each read asks for the remaining inclusive bytes, capped at 256 KiB. Example:
                // cursor 999,000 with end 999,999 asks for 1000.
                int read = readChunk(session, sideProbe, cursor, buffer, (int) Math.min(262144L, end - cursor + 1L));
                if (read <= 0) break;
                out.write(buffer, 0, read);
                cursor += read;
                sentBytes += read;
                session.markProgress(requestId, cursor);
            }
            out.flush();
        } finally {
            // Runs on every exit after classification, including the 503 returns and exceptions.
            // After a 503, sentBytes is 0, so the reported offset is just start.
            session.finishRequest(requestId, start + sentBytes);
            long elapsedMs = System.currentTimeMillis() - startedAt;
            MediaDatabaseUtils.logInfoAndReport(context, TAG, "http_range_done", "requestId=" + requestId + " rangeStart=" + start + " rangeEnd=" + end + " sentBytes=" + sentBytes + " firstByteMs=" + firstByteMs + " elapsedMs=" + elapsedMs + " speedMBps=" + formatMbps(megabytesPerSecond(sentBytes, elapsedMs)));
        }
    }
}
