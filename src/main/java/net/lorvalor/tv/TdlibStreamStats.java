/*
 * Holds counters for a TDLib read and reports them through the PlaybackInfo getters, most of which
 * return a single field or a constant. The synchronized getters read the long and double fields
 * under the instance lock. activeReads is atomic and peakReads volatile, so getIndex and
 * getSubtitle read them without that lock.
 */
package net.lorvalor.tv;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

public final class TdlibStreamStats implements PlaybackInfo {
	public long totalBytes;
	public long bytesRead;
	public long latencyMs;
	public long startedAtMs;
	public long windowStartMs;
	public long windowBytes;
	public double averageSpeed;
	public double peakSpeed;
	public volatile int peakReads;
	public String mode = "TDLIB_DIRECT_EXACT";
	public final AtomicInteger activeReads = new AtomicInteger();

	@Override
	public final String getTitle() {
		return mode;
	}

	@Override
	public final synchronized double getRatio() {
		// Gives mebibytes per second since startedAtMs, with elapsed held to at least 1 ms so a
		// zero or negative span cannot divide by zero. For example, 10,485,760 bytes over 5,000 ms
		// gives 10 / 5 = 2.0.
		long elapsed = Math.max(1L, SystemClock.elapsedRealtime() - startedAtMs);
		return bytesRead / 1024.0 / 1024.0 / (elapsed / 1000.0);
	}

	@Override
	public final synchronized double getPeak() {
		return averageSpeed;
	}

	@Override
	public final long getDurationMs() {
		return 0L;
	}

	@Override
	public final String getSubtitle() {
		return "letture TDLib attive=" + Math.max(0, activeReads.get()) + "/1 peak=" + Math.max(0, peakReads)
			+ ", cache HTTP non usata";
	}

	@Override
	public final synchronized double getRate() {
		return peakSpeed;
	}

	@Override
	public final int getIndex() {
		// A count that has gone negative is reported as 0.
		return Math.max(0, activeReads.get());
	}

	@Override
	public final String getKey() {
		return "TDLib diretto";
	}

	@Override
	public final synchronized long getPositionMs() {
		return bytesRead;
	}

	@Override
	public final synchronized long getSizeBytes() {
		return latencyMs;
	}

	@Override
	public final int getCount() {
		return 1;
	}

	@Override
	public final double getScore() {
		return 0.0;
	}

	@Override
	public final synchronized long getStartMs() {
		return totalBytes;
	}

	@Override
	public final int getRank() {
		return 1;
	}

	@Override
	public final long getCreatedMs() {
		return 0L;
	}
}
