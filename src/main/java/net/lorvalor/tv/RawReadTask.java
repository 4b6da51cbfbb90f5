/*
 * Reads one byte range of a file part through the owning TelegramStreamDownloader and returns the
 * bytes, for use with an executor. Before reading it gives up if the downloader is closed or the
 * thread is interrupted. After the read it times the call, works out the throughput and, when the
 * downloader's shouldLogChunk allows, logs the part, chunk, offsets, sizes and speed.
 */
package net.lorvalor.tv;

import java.util.concurrent.Callable;

public final class RawReadTask implements Callable<byte[]> {
        public final TelegramStreamDownloader downloader;
        public final long offset;
        public final int relativeOffset, requestedBytes, chunkIndex;
        public final boolean urgent;
        public final FilePart part;
        public RawReadTask(TelegramStreamDownloader owner,
                    long absoluteOffset,
                    int byteOffsetInsidePart,
                    FilePart targetPart,
                    int bytesToRead,
                    boolean urgentChunk,
                    int requestedChunkIndex) {
            downloader = owner;
            offset = absoluteOffset;
            relativeOffset = byteOffsetInsidePart;
            part = targetPart;
            requestedBytes = bytesToRead;
            urgent = urgentChunk;
            chunkIndex = requestedChunkIndex;
        }
        @Override
        public byte[] call() throws InterruptedException {
            // Checked once, before the backend read starts; a close or interrupt after that point
            // is not seen by this check.
            if (downloader.closed || Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("raw mtproto read interrotto");
            }
            // Widened to long before adding so large files cannot overflow int; an offset of
            // 1,048,576 plus a relative offset of 65,536 reads from 1,114,112.
            long localOffset = offset + (long) relativeOffset;
            long started = System.nanoTime();
            byte[] data = downloader.readBackend(part, localOffset, requestedBytes);
            // Elapsed time is held at no less than 1 ns so speedMBps is never handed zero, even on
            // a very fast read.
            long elapsed = Math.max(1L, System.nanoTime() - started);
            // A null read counts as zero bytes for both the speed and the log line.
            double speed = TelegramStreamDownloader.speedMBps(data == null ? 0L : (long) data.length, elapsed);
            if (downloader.shouldLogChunk(urgent, true, speed)) {
                MediaDatabaseUtils.logInfoAndReport(downloader.context, "LORVALOR_DOWNLOADER",
                        "raw_mtproto_subrange_read",
                        "part=" + part.index
                                + " chunk=" + chunkIndex
                                + " urgent=" + urgent
                                + " localOffset=" + localOffset
                                + " requestedBytes=" + requestedBytes
                                + " byte_downloaded=" + (data == null ? 0 : data.length)
                                + " speedMBps=" + TelegramStreamDownloader.formatMbps(speed)
                                + " rawInflight=" + downloader.rawInflightLimit);
            }
            // A null read becomes an empty array, so callers always receive a non-null result.
            return data == null ? new byte[0] : data;
        }
    }
