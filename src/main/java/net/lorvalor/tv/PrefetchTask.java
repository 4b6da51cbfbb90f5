package net.lorvalor.tv;

import java.util.concurrent.CancellationException;

/**
 * One background fetch of a single stream block, tied to the scheduler generation that was current
 * when it was queued.
 */
public final class PrefetchTask implements Runnable {
    public final StreamScheduler stream;

    public final long generation;

    public final long blockStart;

    public final boolean allowWait;

    public final long target;

    public final String reason;

    public final long offset;

    public PrefetchTask(StreamScheduler stream, long generation, long blockStart,
            boolean allowWait, long target, String reason, long offset) {
        this.stream = stream;
        this.generation = generation;
        this.blockStart = blockStart;
        this.allowWait = allowWait;
        this.target = target;
        this.reason = reason;
        this.offset = offset;
    }

    @Override
    public final void run() {
        try {
            // A task from an older generation or a closed stream does nothing. The finally block
            // still clears its in-flight mark.
            if (stream.closed || generation != stream.generation.get()) {
                return;
            }
            // Reads the block directly, since this task already holds its in-flight claim, at
            // urgent priority when the block lies in the urgent window.
            byte[] data = stream.readBlockDirect(blockStart, stream.inUrgentWindow(blockStart), true);
            // Chaining continues only if waiting is allowed, data came back, and the stream is
            // still open and on the same generation. An empty result stops the chain. If
            // prefetchFrontier is short of target, the remainder is scheduled from it. For
            // example, a frontier of 4000 and target 10000 schedule 6000 bytes from 4000.
            if (allowWait && data.length > 0 && !stream.closed && generation == stream.generation.get()
                    && stream.prefetchFrontier.get() < target) {
                long start = stream.prefetchFrontier.get();
                long length = target - start;
                stream.schedulePrefetch(start, length, generation, reason);
            } else if (allowWait && data.length > 0 && !stream.closed && generation == stream.generation.get()
                    && stream.alignToBlock(blockStart) + stream.blockSize >= target) {
                // Reached when this block's aligned start plus one blockSize already covers
                // target.
                stream.maybePrefetchContinuous(generation, target, reason);
            }
        } catch (Throwable error) {
            // Failures after close are never logged.
            if (!stream.closed) {
                // Cancellation and interruption anywhere in the cause chain are not reported
                boolean cancelled = false;
                for (Throwable cause = error; cause != null; cause = cause.getCause()) {
                    if (cause instanceof CancellationException || cause instanceof InterruptedException) {
                        cancelled = true;
                        break;
                    }
                }
                if (!cancelled) {
                    MediaDatabaseUtils.logWarnAndReport(stream.context, "LORVALOR_STREAM", "stream_prefetch_failed",
                            "reason=" + reason + " generation=" + generation + " blockStart=" + blockStart
                                    + " offset=" + offset,
                            error);
                }
            }
        } finally {
            // Always runs, even on the early return or a failure. This frees the block for
            // refetching and wakes every thread waiting on lock.
            stream.inflightBlocks.remove(blockStart);
            synchronized (stream.lock) {
                stream.lock.notifyAll();
            }
        }
    }
}
