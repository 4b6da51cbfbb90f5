/*
 * Turns a per-file progress report into an overall download record. The file's position in the
 * list sets a base percentage, the reported percent fills that file's share, and the bytes done
 * are added to baseBytes before saveRecord stores the result as downloading.
 */
package net.lorvalor.tv;

import java.io.File;
import java.util.ArrayList;

public final class DownloadProgressCallback implements ResultCallback {
    public final OfflineDownloader downloader;
    public final ArrayList files;
    public final int index;
    public final ChatTarget2 fileRef;
    public final long baseBytes;
    public final MediaEntry entry;
    public final long totalBytes;
    public final File targetFile;

    public DownloadProgressCallback(OfflineDownloader offlineDownloader, ArrayList arrayList, int i, ChatTarget2 fileRef, long j, MediaEntry mediaEntry, long j2, File file) {
        this.downloader = offlineDownloader;
        this.files = arrayList;
        this.index = i;
        this.fileRef = fileRef;
        this.baseBytes = j;
        this.entry = mediaEntry;
        this.totalBytes = j2;
        this.targetFile = file;
    }

    @Override
    public final void onResult(int i, String str) {
        long j;
        OfflineDownloader offlineDownloader = this.downloader;
        ArrayList arrayList = this.files;
        // Example: with 4 files, index 2 and a report of 50, the base is 50, the share is 25, and
        // the saved percent is 50 + 25*50/100 = 62; it is capped at 99 so a running download never
        // reads as complete.
        int i2 = arrayList.isEmpty() ? 0 : (this.index * 100) / arrayList.size();
        // With more than 100 files, 100/size is 0, so the share is held at 1; an empty list gives
        // a base of 0 and a share of 100.
        int i3 = arrayList.isEmpty() ? 100 : Math.max(1, 100 / arrayList.size());
        int i4 = Math.max(0, i);
        ChatTarget2 fileRef = this.fileRef;
        if (fileRef == null) {
            j = 0;
        } else {
            // A missing file reference or a negative size counts as 0, so no partial bytes are
            // added for this file.
            j = Math.max(0, fileRef.sizeBytes);
        }
        offlineDownloader.saveRecord(this.entry, "downloading", Math.min(99, i2 + ((i3 * i4) / 100)), (j > 0 ? (j * ((long) Math.max(0, i))) / 100 : 0) + this.baseBytes, this.totalBytes, this.targetFile.getAbsolutePath(), "");
    }
}
