package net.lorvalor.tv;

import java.util.ArrayList;

/**
 * What TvStreamingSupport.collectDiagnostics found: device, memory and storage, the sizes of the
 * app's folders and databases, and the catalogue counts. Counts and sizes stay 0 when not measured.
 */
public final class DiagnosticsReport {
    public String device = "-";
    public String abis = "-";
    public String memory = "-";
    public String storage = "-";
    public long usableBytes;
    public long appDataBytes;
    public long cacheBytes;
    public long tdlibDbBytes;
    public long tempBytes;
    public long documentsBytes;
    public long imageCacheBytes;
    public long mediaImageCacheBytes;
    public long mosaicCacheBytes;
    public long detailCacheBytes;
    public long mediaDbBytes;
    public long userStateDbBytes;
    public long libraryCount;
    public long enabledLibraryCount;
    public long musicLibraryCount;
    public long mediaItemCount;
    public long musicItemCount;
    public long partCount;
    public long imageCount;
    /** The three largest libraries, "name (items, size)". */
    public final ArrayList<String> topLibraries = new ArrayList<>();
    /** Why the catalogue could not be read; null when it was read or is absent. */
    public String databaseError;
}
