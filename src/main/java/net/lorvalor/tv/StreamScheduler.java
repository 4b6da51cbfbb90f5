/*
 * Serves byte ranges of one remote file by splitting them into fixed-size blocks, which come from
 * StreamCache or are downloaded through TelegramStreamDownloader, and schedules background
 * prefetch of the blocks ahead. read drives the foreground path through fetchBlock and
 * readBlockDirect, while schedulePrefetch hands blocks to the downloader's executor as
 * PrefetchTask jobs. The threads share several pieces of state: the set of claimed in-flight block
 * offsets, the wait/notify monitor, per-block soft-miss cooldowns, the prefetch frontier, and an
 * urgent window around the latest seek or playback position. seekTo starts a new generation,
 * resets that shared state and re-primes prefetch at the target. close stops the loops and closes
 * the cache and the source, and the counters are exposed through PlaybackInfo.
 */
package net.lorvalor.tv;

import android.content.Context;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.drinkless.tdlib.TdApi;

public final class StreamScheduler implements PlaybackInfo {
	public final Context context;
	/**
	 * Monitor for wait/notify between a reader waiting on a block that another thread has claimed
	 * and the thread that releases the claim; releases in this class are followed by notifyAll on
	 * it.
	 */
	public final Object lock = new Object();
	public final TelegramStreamDownloader source;
	public final StreamCache cache;
	public final ExecutorService executor;
	/**
	 * Copied once under the cache's monitor and used both by alignToBlock and as the read size of
	 * each block.
	 */
	public final int blockSize;
	public final long totalSize;
	public final RawMtprotoFlags diskBudget;
	/**
	 * Latched to true by schedulePrefetch the first time forward prefetch is refused, so the
	 * refusal is logged once; nothing here resets it.
	 */
	public volatile boolean prefetchDisabled;
	/**
	 * Block start offsets being downloaded: a thread whose add returns true owns that download
	 * until it removes the offset, while other readers wait in fetchBlock.
	 */
	public final ConcurrentHashMap.KeySetView<Long, Boolean> inflightBlocks = ConcurrentHashMap.newKeySet();
	/**
	 * Maps a block start to a wall-clock deadline before which prefetch skips the block; it is set
	 * for 900 ms after an empty prefetch read.
	 */
	public final ConcurrentHashMap<Long, Long> softMissUntil = new ConcurrentHashMap<>();
	/**
	 * Bumped by start and seekTo; prefetch work carries the value it was scheduled with, so stale
	 * work can be told apart, as maybePrefetchContinuous does.
	 */
	public final AtomicLong generation = new AtomicLong();
	public final AtomicLong servedBytes = new AtomicLong();
	/**
	 * Offset up to which forward prefetch is done or claimed; forward reasons never start below
	 * it.
	 */
	public final AtomicLong prefetchFrontier = new AtomicLong();
	/**
	 * Half-open urgent window [urgentStart, urgentEnd); Long.MIN_VALUE in either means no window.
	 * Blocks inside it are fetched as urgent, and forward prefetch is held back until a read
	 * passes its end.
	 */
	public final AtomicLong urgentStart = new AtomicLong(Long.MIN_VALUE);
	public final AtomicLong urgentEnd = new AtomicLong(Long.MIN_VALUE);
	/**
	 * Timestamps used by shouldLog to limit the read, prefetch-scheduled and cache-fill logs to
	 * one per two seconds each.
	 */
	public final AtomicLong readLogLimiter = new AtomicLong();
	public final AtomicLong prefetchLogLimiter = new AtomicLong();
	public final AtomicLong fillLogLimiter = new AtomicLong();
	public volatile boolean closed;
	/**
	 * Speed of the latest read call in MiB/s, shown through getPeak.
	 */
	public volatile double readSpeedMBps;

	/**
	 * Keeps the application context so the scheduler does not hold an activity; a null context
	 * stays null. Prefetch tasks run on the downloader's own readExecutor.
	 */
	public StreamScheduler(Context context, TelegramStreamDownloader source, StreamCache cache) {
		this.context = context == null ? null : context.getApplicationContext();
		this.source = source;
		this.cache = cache;
		this.executor = source.readExecutor;
		this.diskBudget = RawMtprotoFlags.load(this.context);
		synchronized (cache) {
			this.blockSize = cache.blockSize;
		}
		this.totalSize = source.totalSize;
	}

	/**
	 * Copies up to count bytes from offset into dest from index 0 and returns how many were
	 * copied. The result is short when a block comes back empty or short or the scheduler closes,
	 * and 0 when offset is at or past the end. Blocks are fetched as urgent when urgent is set,
	 * the reason is "playback", or the block lies in the urgent window.
	 */
	public final int read(long offset, byte[] dest, int count, boolean urgent, boolean firstConsume, boolean allowPrefetch, String reason) throws InterruptedException {
		if (closed) {
			throw new IllegalStateException("Scheduler chiuso");
		}
		if (count <= 0 || offset >= totalSize) {
			return 0;
		}
		// A negative offset reads from 0, and toRead is clamped to the end of the file, so asking
		// for 100 bytes 40 bytes before the end gives 40.
		long start = Math.max(0L, offset);
		int toRead = (int) Math.min(count, totalSize - start);
		if (firstConsume) {
			synchronized (cache) {
				cache.focusOffset = Math.max(0L, start);
			}
		}
		long readStartedAt = System.currentTimeMillis();
		long firstByteMs = -1L;
		int read = 0;
		while (read < toRead && !closed) {
			long abs = start + read;
			final long blockStart = alignToBlock(abs);
			// A playback read landing outside the current urgent window moves the window to start
			// at this block and span foregroundWindowBytes, e.g. 4 MiB on files under 40 GiB. The
			// blocks after this one are prefetched with a non-forward reason, so neither the
			// frontier nor the disabled flag holds them back.
			if ("playback".equals(reason) && !closed && blockStart >= 0L && blockStart < totalSize) {
				long currentStart = urgentStart.get();
				long currentEnd = urgentEnd.get();
				boolean alreadyInside = currentStart != Long.MIN_VALUE && currentEnd > currentStart && blockStart >= currentStart && blockStart < currentEnd;
				if (!alreadyInside) {
					long window = foregroundWindowBytes();
					long playbackWindowEnd = Math.min(totalSize, blockStart + window);
					long genNow = generation.get();
					urgentStart.set(blockStart);
					urgentEnd.set(playbackWindowEnd);
					// The frontier only moves up, to the window end, so forward prefetch does not
					// request the window again.
					prefetchFrontier.updateAndGet(current -> Math.max(current, playbackWindowEnd));
					MediaDatabaseUtils.logInfoAndReport(context, "LORVALOR_STREAM", "stream_playback_foreground_window", "blockStart=" + blockStart + " foregroundEnd=" + playbackWindowEnd + " foregroundBytes=" + window + " generation=" + genNow + " mode=" + source.currentMode() + " workers=" + source.workerCount + " continuousWindow=true reason=playback_request_priority");
					long gapStart = Math.min(totalSize, blockStart + blockSize);
					if (gapStart < playbackWindowEnd) {
						schedulePrefetch(gapStart, playbackWindowEnd - gapStart, genNow, "playback_foreground");
					}
				}
			}
			boolean urgentBlock = urgent || "playback".equals(reason) || inUrgentWindow(blockStart);
			byte[] block = fetchBlock(blockStart, urgentBlock);
			if (block == null || block.length == 0) {
				break;
			}
			if (firstByteMs < 0L) {
				firstByteMs = System.currentTimeMillis() - readStartedAt;
			}
			// Position of abs inside the block: with 1 MiB blocks, abs 2.5 MiB gives blockStart 2
			// MiB and inBlock 0.5 MiB.
			int inBlock = (int) (abs - blockStart);
			// A short block that was not cached leaves abs inside the same block, so the next pass
			// fetches it again and stops here if no further bytes arrive.
			if (inBlock >= block.length) {
				break;
			}
			int chunk = Math.min(toRead - read, block.length - inBlock);
			System.arraycopy(block, inBlock, dest, read, chunk);
			read += chunk;
		}
		long end = start + read;
		long currentGeneration = generation.get();
		if (!allowPrefetch) {
			MediaDatabaseUtils.logInfoAndReport(context, "LORVALOR_STREAM", "stream_prefetch_skipped", "reason=" + reason + " generation=" + currentGeneration + " readEnd=" + end + " copiedBytes=" + read);
		} else {
			long ustart = urgentStart.get();
			long uend = urgentEnd.get();
			if (read > 0 && ustart != Long.MIN_VALUE && uend > ustart && end > ustart && end < uend) {
				// The read stopped inside the urgent seek window: forward prefetch waits until it is passed
				MediaDatabaseUtils.logInfoAndReport(context, "LORVALOR_STREAM", "stream_prefetch_deferred_urgent", "generation=" + currentGeneration + " readEnd=" + end + " urgentStart=" + urgentStart.get() + " urgentEnd=" + urgentEnd.get() + " copiedBytes=" + read);
			} else {
				long previousUrgentStart = urgentStart.get();
				long previousUrgentEnd = urgentEnd.get();
				// Once a read reaches the window end, the window is cleared; compareAndSet on
				// urgentEnd lets one thread clear it and leaves alone a window that seekTo or
				// playback set in the meantime.
				if (previousUrgentStart != Long.MIN_VALUE && previousUrgentEnd > previousUrgentStart && end >= previousUrgentEnd && urgentEnd.compareAndSet(previousUrgentEnd, Long.MIN_VALUE)) {
					urgentStart.set(Long.MIN_VALUE);
					MediaDatabaseUtils.logInfoAndReport(context, "LORVALOR_STREAM", "stream_seek_urgent_window_done", "readEnd=" + end + " previousStart=" + previousUrgentStart + " previousEnd=" + previousUrgentEnd + " generation=" + generation.get());
				}
				// Forward prefetch starts at the end of this read; with nothing read it starts at
				// the requested offset.
				schedulePrefetch(end, forwardPrefetchBytes(), currentGeneration, "forward");
			}
		}
		long elapsedMs = System.currentTimeMillis() - readStartedAt;
		// readSpeedMBps covers this call only, including time spent waiting for blocks claimed by
		// other threads.
		servedBytes.addAndGet(read);
		readSpeedMBps = speedMBps(read, elapsedMs);
		if (urgent || shouldLog(readLogLimiter)) {
			MediaDatabaseUtils.logInfoAndReport(context, "LORVALOR_STREAM", "stream_scheduler_read", "offset=" + start + " reason=" + reason + " requestedBytes=" + toRead + " servedBytes=" + read + " firstByteMs=" + firstByteMs + " elapsedMs=" + elapsedMs + " speedMBps=" + String.format(Locale.US, "%.2f", speedMBps(read, elapsedMs)) + " " + cache.stats().summary() + " " + source.snapshot().summary());
		}
		return read;
	}

	/**
	 * Extends forward prefetch after a forward batch completes. This happens only for the current
	 * generation, with prefetch enabled, outside the safe-range fallback, and for files of at
	 * least 40 GiB.
	 */
	public final void maybePrefetchContinuous(long generation, long currentOffset, String completedReason) {
		if (closed || generation != this.generation.get()) return;
		if (!diskBudget.prefetchEnabled) return;
		if (!isForwardReason(completedReason) || isSafeRangeFallback() || totalSize < 40L * 1024L * 1024L * 1024L) return;
		long cacheDiskBudget;
		synchronized (cache) {
			cacheDiskBudget = cache.diskLimit;
		}
		if (cacheDiskBudget <= 0L) return;
		CacheStats stats = cache.stats();
		// Stops while disk use is near the cache limit. The ceiling is the budget minus half of it
		// or 512 MiB, whichever is less, but never below 512 MiB: a 4 GiB budget gives 3.5 GiB,
		// and a 600 MiB budget gives 300 MiB, raised to 512 MiB.
		long softCeiling = cacheDiskBudget - Math.min(cacheDiskBudget / 2L, 512L * 1024L * 1024L);
		if (stats.diskBytes >= Math.max(512L * 1024L * 1024L, softCeiling)) return;
		// Continues from whichever is further ahead, the current block or the frontier.
		long startOffset = Math.max(alignToBlock(currentOffset), prefetchFrontier.get());
		if (startOffset >= totalSize) return;
		long bytes = Math.min(forwardPrefetchBytes(), totalSize - startOffset);
		String cacheSummary = cache.stats().summary();
		long currentDiskBudget;
		synchronized (cache) {
			currentDiskBudget = cache.diskLimit;
		}
		MediaDatabaseUtils.logInfoAndReport(context, "LORVALOR_STREAM", "stream_prefetch_continuous", "completedReason=" + completedReason + " generation=" + generation + " offset=" + startOffset + " bytes=" + bytes + " " + cacheSummary + " cacheDiskBudgetBytes=" + currentDiskBudget + " mode=" + source.currentMode() + " workers=" + source.workerCount);
		schedulePrefetch(startOffset, bytes, generation, "forward_continuous");
	}

	/**
	 * Reasons that count as forward prefetch: in schedulePrefetch they obey the frontier, the
	 * disabled flag, the inspection cap and the early stop on cooling blocks.
	 */
	public static boolean isForwardReason(String reason) {
		return "forward".equals(reason) || "post_warmup".equals(reason) || "seek_forward".equals(reason) || "forward_continuous".equals(reason);
	}

	/**
	 * Claims and submits up to prefetchConcurrency missing blocks of [startOffset, startOffset +
	 * bytes) as PrefetchTask jobs. Synchronizing on this keeps two callers from walking ranges at
	 * once, but fetchBlock claims blocks without this monitor, so claims still go through
	 * inflightBlocks.add.
	 */
	public final synchronized void schedulePrefetch(long startOffset, long bytes, long generation, String reason) {
		if (closed || bytes <= 0L || startOffset >= totalSize) return;
		boolean fallback = source.currentMode().contains("TDLIB_SAFE_RANGE_FALLBACK");
		// Forward prefetch is refused when the loaded flags turn it off, or in the safe-range
		// fallback on files under 4,000,000,000 bytes; seek_foreground and playback_foreground
		// still go through.
		if (isForwardReason(reason) && (!diskBudget.prefetchEnabled || (fallback && totalSize < 4_000_000_000L))) {
			if (!prefetchDisabled) {
				prefetchDisabled = true;
				MediaDatabaseUtils.logInfoAndReport(context, "LORVALOR_STREAM", "stream_prefetch_disabled", "reason=" + reason + " totalSize=" + totalSize + " mode=" + source.currentMode() + " workers=" + source.workerCount + " rawPrefetchEnabled=" + diskBudget.prefetchEnabled + " note=avoid_old_tdlib_downloadfile_requests_blocking_seek_or_user_disabled_prefetch");
			}
			return;
		}
		long firstBlock = alignToBlock(startOffset);
		if (isForwardReason(reason)) firstBlock = Math.max(firstBlock, prefetchFrontier.get());
		long lastExclusive = Math.min(totalSize, startOffset + bytes);
		int concurrency = prefetchConcurrency(reason);
		int scheduled = 0;
		long cursor = firstBlock;
		int inspected = 0;
		// Forward reasons inspect at most max(8 × concurrency, 16) blocks per call, e.g. 16 for
		// concurrency 2 and 64 for 8; other reasons may walk the whole range.
		int maxInspect = isForwardReason(reason) ? Math.max(concurrency * 8, 16) : Integer.MAX_VALUE;
		long now = System.currentTimeMillis();
		while (cursor < lastExclusive && scheduled < concurrency && inspected < maxInspect) {
			inspected++;
			Long coolUntil = softMissUntil.get(cursor);
			// A block still cooling after an empty read ends forward prefetch for this call, so
			// the blocks after it wait too; other reasons skip only that block.
			if (coolUntil != null && coolUntil > now) {
				if (isForwardReason(reason)) {
					break;
				}
				cursor += blockSize;
				continue;
			}
			// An expired cooldown entry is dropped so the block can be tried again.
			if (coolUntil != null) {
				softMissUntil.remove(cursor);
			}
			// Cached or claimed blocks need no task; for forward reasons the frontier moves past
			// them so later calls start further on.
			if (cache.has(cursor) || inflightBlocks.contains(cursor)) {
				cursor += blockSize;
				if (isForwardReason(reason)) {
					prefetchFrontier.set(Math.max(prefetchFrontier.get(), cursor));
				}
				continue;
			}
			// add can still fail if another thread claimed the block after the check above; a
			// claim made here passes to the task.
			if (!inflightBlocks.add(cursor)) {
				cursor += blockSize;
				if (isForwardReason(reason)) {
					prefetchFrontier.set(Math.max(prefetchFrontier.get(), cursor));
				}
				continue;
			}
			scheduled++;
			try {
				executor.execute(new PrefetchTask(this, generation, cursor, isForwardReason(reason), lastExclusive, reason, startOffset));
			} catch (RuntimeException e) {
				inflightBlocks.remove(cursor);
				synchronized (lock) {
					lock.notifyAll();
				}
				throw e;
			}
			cursor += blockSize;
		}
		if (scheduled > 0 && shouldLog(prefetchLogLimiter)) {
			MediaDatabaseUtils.logInfoAndReport(context, "LORVALOR_STREAM", "stream_prefetch_scheduled", "reason=" + reason + " generation=" + generation + " offset=" + startOffset + " bytes=" + bytes + " blocks=" + scheduled);
		}
	}

	/**
	 * Returns the cached block, downloads it when this thread wins the claim, or else waits for
	 * the claim holder. Non-urgent fetches wait 90 s. Urgent ones wait 1.2 s in the safe-range
	 * fallback, 4.5 s for files of at least 40 GiB outside it, and 2.5 s otherwise.
	 */
	public final byte[] fetchBlock(long blockStart, boolean urgent) throws InterruptedException {
		byte[] cached = cache.read(blockStart);
		if (cached != null) {
			return cached;
		}
		if (inflightBlocks.add(blockStart)) {
			try {
				return readBlockDirect(blockStart, urgent, false);
			} finally {
				inflightBlocks.remove(blockStart);
				synchronized (lock) {
					lock.notifyAll();
				}
			}
		}
		synchronized (lock) {
			long waitMs = urgent
					? (!isSafeRangeFallback() && totalSize >= 40L * 1024L * 1024L * 1024L ? 4500L : (!isSafeRangeFallback() ? 2500L : 1200L))
					: 90000L;
			long deadline = System.currentTimeMillis() + waitMs;
			while (!closed
					&& inflightBlocks.contains(blockStart)
					&& cache.read(blockStart) == null) {
				long remaining = deadline - System.currentTimeMillis();
				if (remaining <= 0L) {
					break;
				}
				// Waits in slices of at most 500 ms, so the cache and the claim set are checked
				// again even without a notify.
				lock.wait(Math.min(500L, remaining));
			}
		}
		cached = cache.read(blockStart);
		if (cached != null) {
			return cached;
		}
		// An urgent reader that outlasted its wait reads the block itself without claiming it, so
		// two downloads of the same block may overlap.
		if (urgent && inflightBlocks.contains(blockStart)) {
			MediaDatabaseUtils.logWarnAndReport(context, "LORVALOR_STREAM", "stream_urgent_block_steal", "blockStart=" + blockStart + " generation=" + generation.get() + " reason=inflight_too_slow", null);
			return readBlockDirect(blockStart, true, false);
		}
		// The claim is gone with nothing cached, for example because the owner got no full block
		// or seekTo cleared the set, so the call starts over and may claim the block; a non-urgent
		// wait that timed out waits again.
		return closed ? null : fetchBlock(blockStart, urgent);
	}

	/**
	 * Downloads one block unless it is cached, and stores it only when it is complete or short
	 * because the file ends there. want is the block size cut at the file end: with 1 MiB blocks
	 * and totalSize 2.5 MiB, the block at 2 MiB wants 0.5 MiB. The data is returned even when not
	 * stored.
	 */
	public final byte[] readBlockDirect(long blockStart, boolean urgent, boolean prefetch) {
		byte[] exact = cache.read(blockStart);
		if (exact != null) {
			return exact;
		}
		int want = (int) Math.min(blockSize, totalSize - blockStart);
		if (want <= 0) {
			return new byte[0];
		}
		long startedAt = System.currentTimeMillis();
		// readRange gets true as its third argument for urgent reads and as its fourth for
		// prefetch reads; urgent wins when both are set.
		byte[] data = urgent ? source.readRange(blockStart, want, true, false) : (prefetch ? source.readRange(blockStart, want, false, true) : source.readRange(blockStart, want, false, false));
		boolean atEofForBlock = blockStart + data.length >= totalSize;
		boolean fullBlock = data.length >= want;
		if (data.length > 0 && (fullBlock || atEofForBlock)) {
			synchronized (cache) {
				if (!cache.closed && data.length != 0) {
					long clamped = Math.max(0L, blockStart);
					// The cache offset is aligned to the cache's own block size, read under its
					// monitor.
					long cacheOffset = clamped - clamped % cache.blockSize;
					try {
						// Stores to memory, then disk, then evicts over budget; a failure in any
						// step is logged, and the caller still receives the data.
						cache.putMemory(cacheOffset, data);
						cache.writeBlock(cacheOffset, data);
						cache.evictOverBudget();
					} catch (Exception e) {
						MediaDatabaseUtils.logWarnAndReport(cache.context, "LORVALOR_CACHE", "stream_cache_put_failed", "offset=" + cacheOffset + " bytes=" + data.length, e);
					}
				}
			}
			softMissUntil.remove(blockStart);
			if (prefetch) {
				long committedEnd = blockStart + data.length;
				// Committed prefetch raises the frontier to the end of the stored bytes, and
				// updateAndGet keeps concurrent updates from moving it back.
				prefetchFrontier.updateAndGet(current -> Math.max(current, committedEnd));
			}
		} else if (prefetch && data.length == 0) {
			// An empty prefetch result puts the block on a 900 ms cooldown that schedulePrefetch
			// honours; fetchBlock does not consult it.
			softMissUntil.put(blockStart, System.currentTimeMillis() + 900L);
			MediaDatabaseUtils.logInfoAndReport(context, "LORVALOR_CACHE", "stream_cache_prefetch_soft_miss", "blockStart=" + blockStart + " requestedBytes=" + want + " urgent=" + urgent + " elapsedMs=" + (System.currentTimeMillis() - startedAt) + " reason=not_ready_without_exact_fallback");
		} else if (data.length > 0) {
			// A partial block in the middle of the file goes to the caller but is not cached.
			MediaDatabaseUtils.logWarnAndReport(context, "LORVALOR_CACHE", "stream_cache_partial_block_not_stored", "blockStart=" + blockStart + " requestedBytes=" + want + " storedBytes=0 readBytes=" + data.length + " urgent=" + urgent, null);
		}
		long elapsedMs = System.currentTimeMillis() - startedAt;
		if (urgent || shouldLog(fillLogLimiter)) {
			MediaDatabaseUtils.logInfoAndReport(context, "LORVALOR_CACHE", "stream_cache_fill", "blockStart=" + blockStart + " urgent=" + urgent + " prefetch=" + prefetch + " requestedBytes=" + want + " storedBytes=" + data.length + " elapsedMs=" + elapsedMs + " speedMBps=" + String.format(Locale.US, "%.2f", speedMBps(data.length, elapsedMs)) + " " + cache.stats().summary());
		}
		return data;
	}

	/**
	 * Size of the urgent window: 48 MiB for files of at least 40 GiB, 16 MiB for those in the
	 * safe-range fallback, and 4 MiB for smaller files.
	 */
	public final long foregroundWindowBytes() {
		if (totalSize >= 40L * 1024L * 1024L * 1024L) {
			boolean fallback = source.currentMode().contains("TDLIB_SAFE_RANGE_FALLBACK");
			return fallback ? 16L * 1024L * 1024L : 48L * 1024L * 1024L;
		}
		return 4L * 1024L * 1024L;
	}

	/**
	 * Used here only in log lines: 128 MiB, or 24 MiB in fallback, for files of at least 40 GiB,
	 * else 1, 8 or 16 MiB for files up to 4 GB, up to 20 GB, and above.
	 */
	public final long seekWarmupBytes() {
		if (totalSize >= 40L * 1024L * 1024L * 1024L) {
			boolean fallback = source.currentMode().contains("TDLIB_SAFE_RANGE_FALLBACK");
			return fallback ? 24L * 1024L * 1024L : 128L * 1024L * 1024L;
		}
		if (totalSize > 0L && totalSize <= 4_000_000_000L) return 1L * 1024L * 1024L;
		if (totalSize > 0L && totalSize <= 20_000_000_000L) return 8L * 1024L * 1024L;
		return 16L * 1024L * 1024L;
	}

	/**
	 * Forward prefetch span per call. Files of at least 40 GiB get 128 MiB in fallback, otherwise
	 * 256 MiB on low-RAM devices per PlaybackProfile or 512 MiB. Smaller files get 4 MiB up to 4
	 * GB, 32 MiB up to 20 GB, and 96 MiB above.
	 */
	public final long forwardPrefetchBytes() {
		if (totalSize >= 40L * 1024L * 1024L * 1024L) {
			boolean fallback = source.currentMode().contains("TDLIB_SAFE_RANGE_FALLBACK");
			if (fallback) return 128L * 1024L * 1024L;
			return PlaybackProfile.detect(context).lowRam ? 256L * 1024L * 1024L : 512L * 1024L * 1024L;
		}
		if (totalSize > 0L && totalSize <= 4_000_000_000L) return 4L * 1024L * 1024L;
		if (totalSize > 0L && totalSize <= 20_000_000_000L) return 32L * 1024L * 1024L;
		return 96L * 1024L * 1024L;
	}

	public final boolean isSafeRangeFallback() {
		return source.currentMode().contains("TDLIB_SAFE_RANGE_FALLBACK");
	}

	public final boolean inUrgentWindow(long blockStart) {
		long start = urgentStart.get();
		long end = urgentEnd.get();
		return start != Long.MIN_VALUE && end > start && blockStart >= start && blockStart < end;
	}

	/**
	 * Number of tasks one schedulePrefetch call may start, capped by the worker count and at least
	 * 1. Branches are tried in order: fallback by file size, files up to 4 GB and 20 GB, heap
	 * limits, then 8 for files of at least 40 GiB. A 10 GB file outside fallback with reason
	 * forward and 8 workers gets 2.
	 */
	public final int prefetchConcurrency(String reason) {
		int configured = Math.max(1, source.workerCount);
		long heap = Runtime.getRuntime().maxMemory();
		boolean fallback = source.currentMode().contains("TDLIB_SAFE_RANGE_FALLBACK");
		int limit;
		if (fallback) {
			if (totalSize >= 40L * 1024L * 1024L * 1024L) limit = Math.min(configured, 4);
			else if (totalSize >= 4_000_000_000L) limit = Math.min(configured, 2);
			else limit = ("forward".equals(reason) || "post_warmup".equals(reason)) ? 1 : 2;
		} else if (totalSize > 0L && totalSize <= 4_000_000_000L) {
			limit = ("forward".equals(reason) || "post_warmup".equals(reason)) ? 1 : 2;
		} else if (totalSize > 0L && totalSize <= 20_000_000_000L) {
			limit = ("forward".equals(reason) || "post_warmup".equals(reason)) ? 2 : 3;
		} else if (heap > 0L && heap <= 320L * 1024L * 1024L) {
			limit = ("forward".equals(reason) || "post_warmup".equals(reason)) ? 2 : 3;
		} else if (heap > 0L && heap <= 512L * 1024L * 1024L) {
			limit = 4;
		} else if (totalSize >= 40L * 1024L * 1024L * 1024L) {
			limit = 8;
		} else {
			limit = "forward".equals(reason) || "post_warmup".equals(reason) ? 6 : 8;
		}
		return Math.max(1, Math.min(configured, limit));
	}

	/**
	 * Lets at most one caller per two seconds through for each limiter; with compareAndSet,
	 * concurrent callers that read the same old value all fail but one. A limiter still at 0
	 * passes on its first call.
	 */
	public static boolean shouldLog(AtomicLong limiter) {
		long now = System.currentTimeMillis();
		long old = limiter.get();
		if (now - old < 2000L) return false;
		return limiter.compareAndSet(old, now);
	}

	/**
	 * Rounds down to a block start after clamping negatives to 0, so 3,000,000 with 1,048,576-byte
	 * blocks gives 2,097,152.
	 */
	public final long alignToBlock(long offset) {
		long value = Math.max(0L, offset);
		return value - (value % blockSize);
	}

	/**
	 * Returns MiB per second: 10 MiB in 2,000 ms gives 5.0, and zero bytes or zero time give 0.
	 */
	public static double speedMBps(long bytes, long elapsedMs) {
		if (bytes <= 0L || elapsedMs <= 0L) return 0.0;
		return (bytes / 1024.0 / 1024.0) / (elapsedMs / 1000.0);
	}

	/**
	 * Starts a new generation and resets the frontier, so forward prefetch may begin at offset 0.
	 */
	public final void start() {
		generation.incrementAndGet();
		prefetchFrontier.set(0L);
		MediaDatabaseUtils.logInfoAndReport(context, "LORVALOR_STREAM", "stream_scheduler_started", "totalSize=" + totalSize + " initialBufferBytes=33554432 forwardPrefetchBytes=" + forwardPrefetchBytes() + " seekWarmupBytes=" + seekWarmupBytes() + " blockBytes=" + blockSize + " workers=" + source.workerCount + " mode=" + source.currentMode());
	}

	/**
	 * Moves playback to a byte offset clamped to [0, totalSize] and starts a new generation. It
	 * sets the urgent window to foregroundWindowBytes from the target's block and drops claims and
	 * cooldowns so waiting readers wake and retry. Then it prefetches the window and the span
	 * after it.
	 */
	public final void seekTo(long offset) {
		if (closed) return;
		long target = Math.max(0L, Math.min(totalSize, offset));
		synchronized (cache) {
			cache.focusOffset = Math.max(0L, target);
		}
		final long genNow = generation.incrementAndGet();
		final long firstBlock = alignToBlock(target);
		final long foregroundBytes = foregroundWindowBytes();
		final long seekForwardOffset = Math.min(totalSize, firstBlock + foregroundBytes);
		urgentStart.set(firstBlock);
		urgentEnd.set(seekForwardOffset);
		// Blocks claimed before the seek can be claimed again at once, and waiters woken below
		// leave their wait loop and fetch again.
		inflightBlocks.clear();
		softMissUntil.clear();
		synchronized (lock) { lock.notifyAll(); }
		if (!source.backend.isReady() || source.tdlibFallback) {
			// TDLib path: stop downloads of the other parts and restart the target part at the new position
			long absoluteOffset = Math.max(0L, firstBlock);
			FilePart targetPart = source.findPart(absoluteOffset);
			int cancelledFiles = 0;
			if (targetPart != null) {
				int tdFileId = targetPart.tdFile.fileId;
				if (tdFileId > 0) {
					AppSession client = AppSession.instance;
					if (client.downloadWindows.containsKey(tdFileId)) {
						long cancelStartedAt = System.currentTimeMillis();
						try {
							// Ends the file's current stream generation and forgets its window
							// before sending CancelDownloadFile. The wait is capped at 1.5 s; a
							// timeout or error is logged, the seek goes on, and the file is still
							// counted as cancelled.
							long downloadGeneration = client.cancelStreamGeneration(tdFileId, "blocking_cancel_download");
							client.downloadWindows.remove(tdFileId);
							CompletableFuture<?> future = client.sendRequest(new TdApi.CancelDownloadFile(tdFileId, false));
							future.get(1500L, TimeUnit.MILLISECONDS);
							MediaDatabaseUtils.logInfoAndReport(client.appContext, "LORVALOR_TDLIB", "tdlib_cancel_download_done", "tdFileId=" + tdFileId + " generation=" + downloadGeneration + " elapsedMs=" + (System.currentTimeMillis() - cancelStartedAt));
						} catch (Exception e) {
							MediaDatabaseUtils.logWarnAndReport(client.appContext, "LORVALOR_TDLIB", "tdlib_cancel_download_timeout", "tdFileId=" + tdFileId + " timeoutMs=1500 elapsedMs=" + (System.currentTimeMillis() - cancelStartedAt), e);
						}
						cancelledFiles = 1;
					}
				}
			}
			for (FilePart part : source.parts) {
				if (part != null) {
					int tdFileId = part.tdFile.fileId;
					if (tdFileId > 0 && (targetPart == null || tdFileId != targetPart.tdFile.fileId)) {
						AppSession client = AppSession.instance;
						if (client.downloadWindows.containsKey(tdFileId)) {
							client.cancelDownload(tdFileId);
							cancelledFiles++;
						}
					}
				}
			}
			// Offset inside the target part: a block at 3 GiB in a part starting at 2 GiB gives 1
			// GiB, and it is -1 when no part holds it.
			long localOffset = targetPart == null ? -1L : Math.max(0L, absoluteOffset - targetPart.start);
			if (targetPart != null) {
				ProbeResult file = targetPart.tdFile;
				if (file.fileId > 0 && localOffset >= 0L) {
					try {
						AppSession.instance.primeBackgroundWindow(file, localOffset, "seek");
					} catch (Exception e) {
						MediaDatabaseUtils.logWarnAndReport(source.context, "LORVALOR_DOWNLOADER", "mtproto_seek_prime_tdl_failed", "mode=" + source.currentMode() + " absoluteOffset=" + absoluteOffset + " targetPart=" + targetPart.index + " targetTdFileId=" + targetPart.tdFile.fileId + " localOffset=" + localOffset, e);
					}
				}
			}
			MediaDatabaseUtils.logInfoAndReport(source.context, "LORVALOR_DOWNLOADER", "mtproto_seek_cancel_tdl_windows", "mode=" + source.currentMode() + " absoluteOffset=" + absoluteOffset + " targetPart=" + (targetPart == null ? -1 : targetPart.index) + " targetTdFileId=" + (targetPart != null ? targetPart.tdFile.fileId : 0) + " targetLocalOffset=" + localOffset + " cancelledFiles=" + cancelledFiles + " parts=" + source.parts.size());
		}
		final long primeOffset = firstBlock;
		long warmupBytes = seekWarmupBytes();
		long forwardBytes = forwardPrefetchBytes();
		// The frontier is set outright, so a backward seek moves it back; seek_forward then starts
		// right after the urgent window.
		prefetchFrontier.set(seekForwardOffset);
		MediaDatabaseUtils.logInfoAndReport(context, "LORVALOR_STREAM", "stream_scheduler_seek", "offset=" + target + " firstBlock=" + firstBlock + " primeOffset=" + primeOffset + " foregroundBytes=" + foregroundBytes + " foregroundEnd=" + seekForwardOffset + " generation=" + genNow + " seekWarmupBytes=" + warmupBytes + " forwardPrefetchBytes=" + forwardBytes + " prefetch=immediate_seek_window");
		// seek_foreground is not a forward reason, so the window is fetched even when forward
		// prefetch is disabled.
		schedulePrefetch(primeOffset, foregroundBytes, genNow, "seek_foreground");
		schedulePrefetch(seekForwardOffset, forwardBytes, genNow, "seek_forward");
	}

	@Override
	public final String getKey() {
		// Names the transfer path: the raw backend when ready and not in fallback, otherwise the
		// TDLib fallback, labelled differently when the fallback flag is set.
		return source.backend.isReady() && !source.tdlibFallback ? "Raw MTProto JNI" : (source.tdlibFallback ? "TDLib fallback (raw errore)" : "TDLib fallback");
	}

	@Override
	public final String getTitle() {
		return source.currentMode();
	}

	@Override
	public final String getSubtitle() {
		StringBuilder out = new StringBuilder();
		// The cap shown in this text is always 4.
		out.append("range=").append(source.activeReads.get()).append(" tdlib=").append(source.tdlibInflight.get()).append(" raw=").append(source.rawInflight.get()).append(" peakRaw=").append(source.peakRawInflight).append(" peakTdlib=").append(source.peakTdlibInflight).append(" cap=").append(4);
		if (source.backend.isReady()) {
			out.append(" rawInflight=").append(source.rawInflightLimit);
		} else {
			out.append(" rawOff=").append(MediaDatabaseUtils.sanitizeLogText(source.backend.getKey()));
		}
		return out.toString();
	}

	@Override
	public final long getSizeBytes() {
		return totalSize;
	}

	@Override
	public final long getStartMs() {
		// Reports bytes served by read calls.
		return servedBytes.get();
	}

	@Override
	public final long getDurationMs() {
		// Reports the cache's bytes on disk.
		return cache.stats().diskBytes;
	}

	@Override
	public final double getRate() {
		TransferStats score = source.snapshot();
		double lastRange = score.lastRangeMBps;
		// Uses the last range speed when it is positive, else the last chunk speed; the negated
		// test also picks the chunk speed when the range speed is NaN.
		return !(lastRange > 0.0) ? score.lastChunkMBps : lastRange;
	}

	@Override
	public final double getPeak() {
		return readSpeedMBps;
	}

	@Override
	public final double getRatio() {
		return source.snapshot().avgMBps;
	}

	@Override
	public final int getIndex() {
		// Reports the raw in-flight count when positive, else the TDLib in-flight count, else 0.
		int active = source.rawInflight.get();
		if (active <= 0) {
			active = source.tdlibInflight.get();
			if (active <= 0) {
				active = 0;
			}
		}
		return active;
	}

	@Override
	public final int getCount() {
		return source.workerCount;
	}

	@Override
	public final int getRank() {
		// Reports the raw in-flight limit on the raw path, else the worker count, at least 1.
		return source.backend.isReady() && !source.tdlibFallback ? source.rawInflightLimit : Math.max(1, source.workerCount);
	}

	@Override
	public final long getPositionMs() {
		return source.snapshot().bytesRead;
	}

	@Override
	public final long getCreatedMs() {
		return cache.stats().ramBytes;
	}

	@Override
	public final double getScore() {
		return cache.stats().hitRatio;
	}

	@Override
	public final void onPositionChanged(long ms) {
		// Passes the value straight to seekTo, which treats it as a byte offset.
		seekTo(ms);
	}

	public final void close() {
		// closed is set first so read loops, waits and new scheduling stop; read calls after this
		// throw IllegalStateException.
		closed = true;
		synchronized (lock) { lock.notifyAll(); }
		// Snapshot diagnostics before the cache and the source are closed.
		String closedSummary = cache.stats().summary() + " " + source.snapshot().summary();
		cache.close();
		source.close();
		MediaDatabaseUtils.logInfoAndReport(context, "LORVALOR_STREAM", "stream_scheduler_closed", closedSummary);
	}
}
