/*
 * Chooses buffering and chunk settings for playback by probing memory, SDK level and device model,
 * then placing the device in one of three fixed tiers: legacy, high performance or normal. detect
 * gathers the measurements, builds a details string for logging and passes that tier's buffer
 * values to the constructor. describe prints the chosen values followed by those details.
 */
package net.lorvalor.tv;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

import net.lorvalor.tv.TextFormat;

public final class PlaybackProfile {
    public final String profile;
    public final boolean lowRam;
    public final boolean fireDevice;
    public final int telegramChunkBytes;
    public final int tdlibPrefetchBytes;
    public final int minBufferMs;
    public final int maxBufferMs;
    public final int bufferForPlaybackMs;
    public final int bufferForPlaybackAfterRebufferMs;
    public final String details;

    public PlaybackProfile(String profile, boolean lowRam, boolean fireDevice, int tdlibPrefetchBytes, int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs, String details) {
        this.profile = profile;
        this.lowRam = lowRam;
        this.fireDevice = fireDevice;
        // The min of two constants is taken first and then the max, so the chunk size is 524288
        // bytes for every profile, whatever the tier.
        int safe = Math.max(524288, Math.min(1048576, 524288));
        this.telegramChunkBytes = safe;
        // Prefetch is raised to at least the chunk size; every tier passes a larger value, so the
        // normal tier keeps 1572864.
        this.tdlibPrefetchBytes = Math.max(safe, tdlibPrefetchBytes);
        this.minBufferMs = minBufferMs;
        this.maxBufferMs = maxBufferMs;
        this.bufferForPlaybackMs = bufferForPlaybackMs;
        this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
        this.details = details;
    }

    /**
     * Each memory reading stays 0 when the context or ActivityManager is null or a query throws,
     * and the tier checks below treat 0 as unknown rather than small.
     */
    public static PlaybackProfile detect(Context context) {
        ActivityManager manager;
        Context appContext = context == null ? null : context.getApplicationContext();
        if (appContext != null) {
            manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        } else {
            manager = null;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        boolean systemLowRam = false;
        long availMb = 0;
        long totalMb = 0;
        int memoryClass = 0;
        int largeMemoryClass = 0;
        if (manager != null) {
            try {
                manager.getMemoryInfo(memoryInfo);
                systemLowRam = manager.isLowRamDevice();
                // Byte counts are divided by 1048576 and truncated to whole megabytes, so
                // 734003200 bytes becomes 700.
                availMb = memoryInfo.availMem / 1048576L;
                totalMb = memoryInfo.totalMem / 1048576L;
                memoryClass = manager.getMemoryClass();
                largeMemoryClass = manager.getLargeMemoryClass();
            } catch (Exception ignored) {
            }
        }
        long heapMaxMb = Runtime.getRuntime().maxMemory() / 1048576L;
        String manufacturer = Build.MANUFACTURER;
        // Null or empty build strings become "" so the lower-casing and substring checks below
        // never see null.
        if (TextUtils.isEmpty(manufacturer)) {
            manufacturer = "";
        }
        String lowerManufacturer = manufacturer.toLowerCase(Locale.ROOT);
        String model = Build.MODEL;
        if (TextUtils.isEmpty(model)) {
            model = "";
        }
        String lowerModel = model.toLowerCase(Locale.ROOT);
        // These are locale-independent substring matches on the lower-cased manufacturer and
        // model; a single hit sets fireDevice, and that alone puts the device in the legacy tier.
        boolean fireDevice = lowerManufacturer.contains("amazon") || lowerModel.contains("aft") || lowerModel.contains("fire tv") || lowerModel.contains("firetv") || lowerModel.contains("fire stick");
        RawMtprotoFlags flags = RawMtprotoFlags.load(appContext);
        int sdk = Build.VERSION.SDK_INT;
        boolean legacySdk = sdk <= 25;
        // Any one condition is enough: SDK 25 or lower, the legacyDeviceMode flag, or 700 MB
        // available each select the legacy tier even with a large heap; readings of 0 are skipped
        // by the > 0 guards.
        boolean legacyDevice = systemLowRam
                || flags.legacyDeviceMode
                || fireDevice
                || legacySdk
                || (heapMaxMb > 0 && heapMaxMb <= 192)
                || (memoryClass > 0 && memoryClass <= 192)
                || (availMb > 0 && availMb <= 700);
        // High performance needs a heap of at least 384 MB and, where known, at least 2500 MB
        // total and 1100 MB available; a total or available reading of 0 does not block it.
        boolean highPerformanceDevice = !legacyDevice
                && heapMaxMb >= 384
                && (totalMb == 0 || totalMb >= 2500)
                && (availMb == 0 || availMb >= 1100);
        StringBuilder builder = new StringBuilder("manufacturer=")
                .append(TextUtils.isEmpty(manufacturer) ? "" : manufacturer)
                .append(" model=").append(TextUtils.isEmpty(model) ? "" : model)
                .append(" android=").append(Build.VERSION.RELEASE).append("/").append(sdk)
                .append(" memoryClassMb=").append(memoryClass)
                .append(" largeMemoryClassMb=").append(largeMemoryClass)
                .append(" heapMaxMb=").append(heapMaxMb);
        TextFormat.appendWithLabels(builder, " availMb=", availMb, " totalMb=");
        String details = builder.append(totalMb).append(" systemLowRam=").append(systemLowRam).toString();
        // Legacy is tested first, so it wins over high performance, and everything else falls to
        // the normal tier. The arguments after fireDevice are the prefetch bytes, then the min,
        // max, playback and after-rebuffer buffer times in ms.
        if (legacyDevice) {
            return new PlaybackProfile("LEGACY_TV_DEVICE", true, fireDevice, 1048576, 15000, 55000, 1200, 2500, details);
        } else if (highPerformanceDevice) {
            return new PlaybackProfile("HIGH_PERFORMANCE_DEVICE", false, fireDevice, 2097152, 45000, 240000, 2500, 6000, details);
        } else {
            return new PlaybackProfile("NORMAL_DEVICE", false, fireDevice, 1572864, 35000, 180000, 1800, 5000, details);
        }
    }

    /**
     * telegramChunkMaxBytes is written as a fixed 1048576, not read from a field.
     */
    public final String describe() {
        return "profile=" + this.profile + " lowRam=" + this.lowRam + " fireDevice=" + this.fireDevice + " telegramChunkBytes=" + this.telegramChunkBytes + " telegramChunkMaxBytes=1048576 tdlibPrefetchBytes=" + this.tdlibPrefetchBytes + " minBufferMs=" + this.minBufferMs + " maxBufferMs=" + this.maxBufferMs + " bufferForPlaybackMs=" + this.bufferForPlaybackMs + " bufferForPlaybackAfterRebufferMs=" + this.bufferForPlaybackAfterRebufferMs + " " + this.details;
    }
}
