/*
 * Maps a library mosaic request to a JPEG path inside a private cache folder, and empties that
 * folder on demand. The file name hashes the media database's size and modification time together
 * with the library id, a UI flag and the image size. Any rewrite of the database therefore yields
 * new names, and older files are no longer looked up.
 */
package net.lorvalor.tv;

import android.content.Context;

import java.io.File;
import java.security.MessageDigest;

public final class MosaicCache {
    public final Context appContext;
    public final File cacheDir;

    public MosaicCache(MainActivity activity) {
        appContext = activity.getApplicationContext();
        File base = appContext.getNoBackupFilesDir();
        // Falls back to the regular files folder when the no-backup folder is null.
        if (base == null) {
            base = appContext.getFilesDir();
        }
        cacheDir = new File(base, "library-mosaic-cache");
        cacheDir.mkdirs();
    }

    public final File cacheFile(int w, int h, long libraryId, boolean ui) {
        StringBuilder key = new StringBuilder();
        File dbFile = appContext.getDatabasePath("lorvalor_media.db");
        if (dbFile == null || !dbFile.isFile()) {
            key.append("no-db");
        } else {
            // Size and last-modified time make the key change whenever the database file is
            // rewritten. A key might read 4096:5000:12:true:320x180, and a missing database gives
            // the fixed no-db prefix instead.
            key.append(dbFile.length()).append(':').append(dbFile.lastModified());
        }
        key.append(':').append(libraryId)
                .append(':').append(ui)
                .append(':').append(w).append('x').append(h);
        String name_key = key.toString();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = digest.digest(name_key.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            int length = bytes.length;
            int q = 0;
            while (q < length) {
                byte value = bytes[q];
                // Masking with 255 turns the signed byte into 0..255, so -1 is written as ff
                // rather than as a negative number.
                int unsigned = value & 255;
                hex.append(String.format("%02x", unsigned));
                q++;
            }
            name_key = hex.toString();
        } catch (Exception ignored) {
            name_key = String.valueOf(name_key.hashCode());
        }
        StringBuilder builder = new StringBuilder(name_key);
        builder.append(".jpg");
        return new File(cacheDir, builder.toString());
    }

    public final void clearCache() {
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return;
        }
        int clearLen = files.length;
        for (int clearIdx = 0; clearIdx < clearLen; clearIdx++) {
            File dir = files[clearIdx];
            dir.delete();
        }
    }
}
