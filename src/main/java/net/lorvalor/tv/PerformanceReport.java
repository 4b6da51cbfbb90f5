/*
 * Holds one throughput measurement with the device's CPU features and formats it as a single
 * space-separated key=value log line. Source and mode are stored non-null, so describe always has
 * a string to sanitize, and the warning is written only when it is non-empty.
 */
package net.lorvalor.tv;

import android.text.TextUtils;

public final class PerformanceReport {
    public final CpuInfo device;
    public final String path;
    public final String warning;
    public final String source;
    public final String mode;
    public final double requestThroughput;
    public final double throughput;
    public final long totalBytes;

    public PerformanceReport(CpuInfo device, String path, String warning, String source, String mode, double requestThroughput, double throughput, long totalBytes) {
        this.device = device;
        this.path = path;
        this.warning = warning;
        this.source = source == null ? "" : source;
        this.mode = mode == null ? "" : mode;
        this.requestThroughput = requestThroughput;
        this.throughput = throughput;
        this.totalBytes = totalBytes;
    }

    /**
     * Window size and elapsed time come from the caller rather than from stored fields, so one
     * report can be described for different measurement windows.
     */
    public final String describe(long bytesWindow, long elapsedMs) {
        StringBuilder builder = new StringBuilder();
        // The backend and cipher names are fixed text. Only abi, source, mode and warning pass
        // through sanitizeLogText; the numbers and booleans are appended as they are.
        builder.append("backend=TDLib/OpenSSL-EVP cipher=AES-CTR abi=")
                .append(MediaDatabaseUtils.sanitizeLogText(device.abi))
                .append(" process64=").append(device.is64BitProcess)
                .append(" neon=").append(device.hasNeon)
                .append(" aes=").append(device.hasAesHardware)
                .append(" pmull=").append(device.hasPmull)
                .append(" path=").append(path)
                .append(" throughput=").append(TvStreamingSupport.formatTwoDecimals(throughput)).append("_MBps")
                .append(" requestThroughput=").append(TvStreamingSupport.formatTwoDecimals(requestThroughput)).append("_MBps")
                .append(" bytesWindow=").append(bytesWindow)
                .append(" elapsedMs=").append(elapsedMs)
                .append(" totalBytes=").append(totalBytes)
                .append(" source=").append(MediaDatabaseUtils.sanitizeLogText(source))
                .append(" mode=").append(MediaDatabaseUtils.sanitizeLogText(mode));
        if (!TextUtils.isEmpty(warning)) {
            builder.append(" warning=").append(MediaDatabaseUtils.sanitizeLogText(warning));
        }
        return builder.toString();
    }
}
