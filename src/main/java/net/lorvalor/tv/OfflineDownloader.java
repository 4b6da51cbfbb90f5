/*
 * Keeps a per-item offline download queue in the local_downloads table of the user-state database,
 * always under profile "default", and writes the media into files under the app's offline_media
 * directory. enqueue checks the request and writes a queued row, then resumePending turns
 * interrupted rows back to queued and submits a task to the shared single-thread executor, with
 * the running flag letting a submission through only while it is false. download fetches each
 * source through AppSession, appends them all to one ".download" temp file while recording
 * progress, then renames it to the final name and marks the row complete. The static canceledIds
 * and removedIds sets are read across threads: cancel makes the copy loop stop at its next check,
 * and remove makes saveRecord and updateStatus skip the item, so a running download cannot write
 * its row back.
 */
package net.lorvalor.tv;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.StatFs;
import android.text.TextUtils;

import app.route.TaskRunnable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class OfflineDownloader {
    /**
     * Upper bound on rows in queued or downloading state, compared by enqueue with countActive;
     * the same number appears in that method's error text, so both must change together.
     */
    private static final int MAX_ACTIVE = 10;
    /**
     * Headroom of 512 MiB that must stay free after a download, added to the expected size in
     * download's space check.
     */
    private static final long RESERVE = 512L * 1024L * 1024L;
    /**
     * Static, so it is shared by every instance; with a single thread, submitted tasks run one
     * after another, never in parallel.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
    public static final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Items whose running download must stop; download polls it before each source and each read
     * chunk and clears the id in its finally block.
     */
    public static final Set<Long> canceledIds = Collections.synchronizedSet(new HashSet<Long>());
    /**
     * Items deleted by remove; saveRecord and updateStatus return without writing for these, and
     * only enqueue takes an id back out.
     */
    public static final Set<Long> removedIds = Collections.synchronizedSet(new HashSet<Long>());
    public final Context context;

    public OfflineDownloader(MainActivity activity) { context = activity.getApplicationContext(); }

    public DownloadRecord enqueue(MediaEntry entry, boolean force) throws StreamException {
        if (entry == null || entry.rowId <= 0) throw new IllegalArgumentException("Contenuto non valido.");
        // A new request undoes an earlier remove or cancel; otherwise saveRecord would skip the
        // queued row, or a stale cancel would stop the new download.
        removedIds.remove(entry.rowId);
        canceledIds.remove(entry.rowId);
        DownloadRecord existing = find(entry.rowId);
        if (existing != null && existing.isComplete()) {
            File file = new File(existing.localPath);
            if (file.exists() && file.length() > 0L) return existing;
        }
        // Items already queued or downloading are rewritten in place and are not counted as new,
        // so with 10 active rows re-enqueueing one of them passes while an eleventh item throws.
        boolean alreadyQueued = existing != null && ("queued".equals(existing.status) || "downloading".equals(existing.status));
        if (!alreadyQueued && countActive() >= MAX_ACTIVE) {
            throw new StreamException("Coda download piena: massimo 10 file in attesa o in scaricamento.");
        }
        if (force && existing != null) deleteLocalFiles(existing);
        // Resets the row to queued with 0 progress, the expected total size and the temp path; the
        // final name is only used once download renames the temp file.
        saveRecord(entry, "queued", 0, 0L, totalSize(entry, collectSources(entry)), targetFile(entry).getAbsolutePath() + ".download", "");
        DownloadRecord saved = find(entry.rowId);
        if (saved == null) throw new IllegalStateException("Download non salvato nella coda locale.");
        resumePending();
        return saved;
    }

    public void resumePending() {
        // Only the caller that flips the flag continues; every other caller returns at once.
        if (!running.compareAndSet(false, true)) return;
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        try {
            MediaDatabaseUtils.createUserStateTables(db);
            // Any row still marked downloading goes back to queued, because nextQueued only
            // selects queued rows.
            db.execSQL("UPDATE local_downloads SET status=?, error=?, updated_at=? WHERE profile=? AND status=?",
                    new Object[]{"queued", "Riprendo il download interrotto.", nowTimestamp(), "default", "downloading"});
        } finally {
            db.close();
        }
        TaskRunnable task = new TaskRunnable(7, this);
        executor.execute(task);
    }

    public ArrayList<DownloadRecord> listAll() {
        ArrayList<DownloadRecord> list = new ArrayList<DownloadRecord>();
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        try {
            MediaDatabaseUtils.createUserStateTables(db);
            // Downloading rows come first, then queued, then failed, then every other status, with
            // the newest update first in each group; the column order must match the indexes
            // readRecord reads.
            Cursor cursor = db.rawQuery("SELECT item_id,title,media_type,library_name,poster_url,local_path,mime_type,status,progress,downloaded_bytes,total_bytes,error,updated_at FROM local_downloads WHERE profile=? ORDER BY CASE status WHEN 'downloading' THEN 0 WHEN 'queued' THEN 1 WHEN 'failed' THEN 2 ELSE 3 END, updated_at DESC, id DESC", new String[]{"default"});
            try { while (cursor.moveToNext()) list.add(readRecord(cursor)); } finally { cursor.close(); }
        } finally { db.close(); }
        return list;
    }

    public DownloadRecord find(long itemId) {
        if (itemId <= 0L) return null;
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        try {
            MediaDatabaseUtils.createUserStateTables(db);
            Cursor cursor = db.rawQuery("SELECT item_id,title,media_type,library_name,poster_url,local_path,mime_type,status,progress,downloaded_bytes,total_bytes,error,updated_at FROM local_downloads WHERE profile=? AND item_id=? LIMIT 1", new String[]{"default", String.valueOf(itemId)});
            try { return cursor.moveToFirst() ? readRecord(cursor) : null; } finally { cursor.close(); }
        } finally { db.close(); }
    }

    public void cancel(long itemId) {
        if (itemId <= 0L) return;
        // The id goes into the set before the row is updated, so a copy loop in progress can stop
        // at its next check.
        canceledIds.add(itemId);
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        try {
            MediaDatabaseUtils.createUserStateTables(db);
            // Only queued or downloading rows change; complete, failed or already canceled rows
            // keep their status.
            db.execSQL("UPDATE local_downloads SET status=?, error=?, updated_at=? WHERE profile=? AND item_id=? AND status IN (?,?)",
                    new Object[]{"canceled", "Download annullato.", nowTimestamp(), "default", itemId, "queued", "downloading"});
        } finally { db.close(); }
    }

    public void remove(long itemId) {
        // Marked removed first, so progress writes from a download still running for this item
        // become no-ops and cannot recreate the row after the DELETE below.
        removedIds.add(itemId);
        cancel(itemId);
        // The record is read before its row is deleted, since its localPath names the files to
        // delete.
        DownloadRecord record = find(itemId);
        if (record != null && !TextUtils.isEmpty(record.localPath)) deleteLocalFiles(record);
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        try {
            MediaDatabaseUtils.createUserStateTables(db);
            db.execSQL("DELETE FROM local_downloads WHERE profile=? AND item_id=?", new Object[]{"default", itemId});
        } finally { db.close(); }
    }

    /**
     * Copies one item on the calling thread and returns at once when a complete record's file
     * exists and is non-empty; a cancel surfaces as TraktException and too little space as
     * InsufficientSpaceException.
     */
    public void download(MediaEntry entry) throws IOException, InterruptedException, ExecutionException, TimeoutException, TraktException, InsufficientSpaceException {
        if (entry.rowId <= 0) throw new IllegalArgumentException("Contenuto non valido.");
        ArrayList<ChatTarget2> sources = collectSources(entry);
        // An entry with no parts and a non-empty multipartToken yields no sources and stops here.
        if (sources.isEmpty()) throw new IllegalStateException("Questo contenuto non ha riferimenti Telegram scaricabili. Aggiorna il DB media.");
        canceledIds.remove(entry.rowId);
        DownloadRecord existing = find(entry.rowId);
        if (existing != null && existing.isComplete()) {
            File file = new File(existing.localPath);
            if (file.exists() && file.length() > 0L) return;
        }
        long total = totalSize(entry, sources);
        long free = availableBytes();
        // Runs only when both sizes are known, and availableBytes returns 0 on failure, which
        // skips it. Example: a 1 GiB item with 1.4 GiB free throws, since 1.4 GiB is below 1 GiB
        // plus the 0.5 GiB reserve.
        if (free > 0L && total > 0L && free < total + RESERVE) throw new InsufficientSpaceException(total, free);
        File output = targetFile(entry);
        File parent = output.getParentFile();
        File temp = new File(parent, output.getName() + ".download");
        // Each run starts from an empty temp file; a partial file from an earlier run is
        // discarded, not resumed.
        if (temp.exists()) temp.delete();
        long downloaded = 0L;
        saveRecord(entry, "downloading", 0, 0L, total, temp.getAbsolutePath(), "");
        try (FileOutputStream outputStream = new FileOutputStream(temp, false)) {
            byte[] buffer = new byte[1048576];
            // Sources are appended in list order into the one temp file, so their order decides
            // the byte layout of the result.
            for (int i = 0; i < sources.size(); i++) {
                if (Thread.currentThread().isInterrupted() || canceledIds.contains(entry.rowId)) throw new TraktException("Download annullato.");
                ChatTarget2 source = sources.get(i);
                // Each source is fetched to a file by AppSession before it is copied; the callback
                // is built with the bytes copied from earlier sources and the overall total.
                File file = AppSession.instance.downloadOffline(source, new DownloadProgressCallback(this, sources, i, source, downloaded, entry, total, temp));
                try (FileInputStream inputStream = new FileInputStream(file)) {
                    int read;
                    while ((read = inputStream.read(buffer)) >= 0) {
                        if (Thread.currentThread().isInterrupted() || canceledIds.contains(entry.rowId)) throw new TraktException("Download annullato.");
                        outputStream.write(buffer, 0, read);
                        downloaded += read;
                        // Capped at 99 until the rename succeeds; e.g. 50 MiB of 200 MiB gives 25,
                        // and an unknown total of 0 keeps it at 0.
                        int progress = total > 0L ? (int) Math.min(99L, (downloaded * 100L) / total) : 0;
                        // One database write per read, and each read returns at most the 1 MiB
                        // buffer.
                        saveRecord(entry, "downloading", progress, downloaded, total, temp.getAbsolutePath(), "");
                    }
                }
            }
        } catch (Exception error) {
            // Runs before the finally block, so canceledIds still holds the id; a TraktException
            // or that id marks the row canceled, any other failure marks it failed, keeping the
            // copied byte count and the error text before rethrowing.
            saveRecord(entry, error instanceof TraktException || canceledIds.contains(entry.rowId) ? "canceled" : "failed", 0, downloaded, total, temp.getAbsolutePath(), errorMessage(error));
            throw error;
        } finally {
            // Cleared on success and on failure, so the next run of the same item is not stopped
            // by this cancel.
            canceledIds.remove(entry.rowId);
        }
        // The old final file is removed first, so the rename does not meet an existing file.
        if (output.exists()) output.delete();
        if (!temp.renameTo(output)) throw new IllegalStateException("Impossibile completare il file offline.");
        // When the total was unknown, the real file length is stored as the total.
        saveRecord(entry, "complete", 100, output.length(), total > 0L ? total : output.length(), output.getAbsolutePath(), "");
        find(entry.rowId);
    }

    /**
     * Writes the whole row for an entry and keeps the first non-empty created_at, so a rewrite
     * does not move the item in nextQueued's order. A null entry, non-positive rowId or removed
     * item writes nothing; a failed insert throws IllegalStateException.
     */
    public void saveRecord(MediaEntry entry, String status, int progress, long downloaded, long total, String path, String error) {
        if (entry == null || entry.rowId <= 0 || removedIds.contains(entry.rowId)) return;
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        try {
            MediaDatabaseUtils.createUserStateTables(db);
            String now = nowTimestamp();
            ContentValues values = new ContentValues();
            values.put("item_id", entry.rowId);
            values.put("profile", "default");
            values.put("title", entry.displayTitle());
            values.put("media_type", entry.type);
            values.put("library_name", entry.libraryName);
            values.put("poster_url", entry.poster);
            values.put("local_path", path);
            values.put("mime_type", entry.mimeType);
            values.put("status", status);
            // Clamped to 0..100 and byte counts to non-negative values, e.g. 120 stores 100 and -5
            // stores 0.
            values.put("progress", Math.max(0, Math.min(100, progress)));
            values.put("downloaded_bytes", Math.max(0L, downloaded));
            values.put("total_bytes", Math.max(0L, total));
            values.put("error", error == null ? "" : error);
            String created = now;
            try {
                // The stored created_at is read before the replacing insert writes every column
                // anew; a failed read leaves it as now.
                Cursor cursor = db.rawQuery("SELECT created_at FROM local_downloads WHERE profile=? AND item_id=? LIMIT 1", new String[]{"default", String.valueOf(entry.rowId)});
                try { if (cursor.moveToFirst()) created = nullToEmpty(cursor.getString(0)); } finally { cursor.close(); }
            } catch (Exception ignored) {}
            // Takes the first non-empty of the stored value and now, so a missing row or an empty
            // stored value gives now.
            for (String current : new String[]{created, now}) {
                String clean = nullToEmpty(current);
                if (!TextUtils.isEmpty(clean)) { created = clean; break; }
            }
            values.put("created_at", created);
            values.put("updated_at", now);
            // CONFLICT_REPLACE swaps out any row that conflicts under the table's constraints; a
            // result of 0 or below counts as a failed write.
            if (db.insertWithOnConflict("local_downloads", null, values, SQLiteDatabase.CONFLICT_REPLACE) <= 0) {
                throw new IllegalStateException("Record download non scritto.");
            }
        } finally { db.close(); }
    }

    public void markFailed(DownloadRecord record, String error) {
        // Keeps the record's last progress, at least 0, and uses a generic message for a null
        // error.
        updateStatus(record, "failed", Math.max(0, record.progress), error == null ? "Errore download." : error);
    }

    public void updateStatus(DownloadRecord record, String status, int progress, String error) {
        // record.id holds the item_id, since readRecord fills it from column 0; removed items are
        // skipped as in saveRecord.
        if (record.id <= 0L || removedIds.contains(record.id)) return;
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        try {
            MediaDatabaseUtils.createUserStateTables(db);
            db.execSQL("UPDATE local_downloads SET status=?, progress=?, error=?, updated_at=? WHERE profile=? AND item_id=?",
                    new Object[]{status, Math.max(0, Math.min(100, progress)), error == null ? "" : error, nowTimestamp(), "default", record.id});
        } finally { db.close(); }
    }

    public DownloadRecord nextQueued() {
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        try {
            MediaDatabaseUtils.createUserStateTables(db);
            // Oldest queued row by created_at, with ties broken by id, or null when nothing is
            // queued.
            Cursor cursor = db.rawQuery("SELECT item_id,title,media_type,library_name,poster_url,local_path,mime_type,status,progress,downloaded_bytes,total_bytes,error,updated_at FROM local_downloads WHERE profile=? AND status=? ORDER BY created_at ASC, id ASC LIMIT 1", new String[]{"default", "queued"});
            try { return cursor.moveToFirst() ? readRecord(cursor) : null; } finally { cursor.close(); }
        } finally { db.close(); }
    }

    public int countActive() {
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        try {
            MediaDatabaseUtils.createUserStateTables(db);
            // Counts queued plus downloading rows, the number enqueue compares with MAX_ACTIVE.
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM local_downloads WHERE profile=? AND status IN (?,?)", new String[]{"default", "queued", "downloading"});
            try { return cursor.moveToFirst() ? cursor.getInt(0) : 0; } finally { cursor.close(); }
        } finally { db.close(); }
    }

    /**
     * Deletes the record's file and its .download companion, e.g. "/x/5_Song.mp3" removes that
     * file and "/x/5_Song.mp3.download"; a path already ending in .download removes just itself,
     * and an empty path does nothing.
     */
    public static void deleteLocalFiles(DownloadRecord record) {
        String path = record.localPath;
        if (TextUtils.isEmpty(path)) return;
        File main = new File(path);
        if (main.exists()) main.delete();
        File partial = path.endsWith(".download") ? main : new File(path + ".download");
        if (partial.exists()) partial.delete();
    }

    /**
     * Sums positive sizeBytes values of the sources; when the sum is 0 it falls back to
     * h.timestamp, never below 0.
     */
    public static long totalSize(MediaEntry entry, ArrayList<ChatTarget2> sources) {
        long total = 0L;
        // Null sources and non-positive sizes are ignored, e.g. parts of 300, 0 and 200 bytes give
        // 500.
        for (ChatTarget2 source : sources) if (source != null && source.sizeBytes > 0L) total += source.sizeBytes;
        return total > 0L ? total : Math.max(0L, entry == null ? 0L : entry.sizeBytes);
    }

    /**
     * Uses entry.parts when it has entries. Otherwise it builds one FileRef from the entry's own
     * fields, but only when h.rating is empty; if not, the list stays empty.
     */
    public static ArrayList<ChatTarget2> collectSources(MediaEntry entry) {
        ArrayList<ChatTarget2> list = new ArrayList<ChatTarget2>();
        if (entry == null) return list;
        // parts must not be null, as isEmpty is called on it directly.
        ArrayList<ChatTarget2> files = entry.parts;
        if (!files.isEmpty()) list.addAll(files);
        else if (TextUtils.isEmpty(entry.multipartToken)) {
            list.add(new ChatTarget2(entry.channelId, entry.messageId, entry.fileId, entry.fileName, entry.mimeType, entry.sizeBytes));
        }
        return list;
    }

    /**
     * Builds offlineDir/<rowId>_<cleaned title><ext>; the rowId prefix keeps names distinct per
     * item.
     */
    public File targetFile(MediaEntry entry) {
        String ext = "";
        String ref = entry.fileName;
        if (!TextUtils.isEmpty(ref)) {
            int dot = ref.lastIndexOf('.');
            // Needs a dot that is not the last character; the suffix, dot included, is lower-cased
            // and kept only up to 8 characters, e.g. "Track.FLAC" gives ".flac" while a
            // 12-character suffix falls back to the MIME type.
            if (dot >= 0 && dot < ref.length() - 1) {
                String candidate = ref.substring(dot).toLowerCase(Locale.ROOT);
                if (candidate.length() <= 8) ext = candidate;
            }
        }
        // The first matching check wins, e.g. "audio/mpeg" gives .mp3, "audio/mp4" gives .m4a,
        // another "audio/" type gives .mka and anything else .mkv.
        if (TextUtils.isEmpty(ext)) {
            String mime = (entry.mimeType == null ? "" : entry.mimeType.toLowerCase(Locale.ROOT));
            if (mime.contains("flac")) ext = ".flac";
            else if (mime.contains("mpeg") || mime.contains("mp3")) ext = ".mp3";
            else if (mime.contains("aac")) ext = ".aac";
            else if (mime.contains("mp4") || mime.contains("m4a")) ext = ".m4a";
            else if (mime.contains("ogg") || mime.contains("opus")) ext = ".ogg";
            else if (mime.contains("wav")) ext = ".wav";
            else if (mime.startsWith("audio/")) ext = ".mka";
            else ext = ".mkv";
        }
        // Each run of characters outside letters, digits, dot, underscore, space and hyphen
        // becomes one underscore, e.g. "Rock: Live!" becomes "Rock_ Live_".
        String name = nullToEmpty(entry.displayTitle()).replaceAll("[^a-zA-Z0-9._ -]+", "_").trim();
        // Cut to 80 characters and trimmed again; an empty result becomes "download".
        if (name.length() > 80) name = name.substring(0, 80).trim();
        if (name.isEmpty()) name = "download";
        return new File(offlineDir(), entry.rowId + "_" + name + ext);
    }

    public File offlineDir() {
        File dir = new File(context.getFilesDir(), "offline_media");
        // Created on demand at every call, so callers can write into it directly.
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    public long availableBytes() {
        // Any failure returns 0, which download treats as unknown and so skips its space check.
        try { StatFs fs = new StatFs(offlineDir().getAbsolutePath()); return fs.getAvailableBytes(); }
        catch (Exception e) { return 0L; }
    }

    public static DownloadRecord readRecord(Cursor cursor) {
        // Reads by column index, so it relies on the SELECT order in listAll, find and nextQueued;
        // library_name, mime_type and updated_at are selected but not read.
        return new DownloadRecord(cursor.getLong(0), nullToEmpty(cursor.getString(1)), nullToEmpty(cursor.getString(2)), nullToEmpty(cursor.getString(4)), nullToEmpty(cursor.getString(5)), nullToEmpty(cursor.getString(7)), cursor.getInt(8), cursor.getLong(9), cursor.getLong(10), nullToEmpty(cursor.getString(11)));
    }

    public static String errorMessage(Exception error) {
        String message = error.getMessage();
        // Falls back to the exception's simple class name when the message is null or empty.
        return TextUtils.isEmpty(message) ? error.getClass().getSimpleName() : message;
    }

    /**
     * Divides by 1024 until the value is below 1024 or reaches TB; bytes get no decimals, larger
     * units one, e.g. 1536 gives "1.5 KB" and 500 gives "500 B".
     */
    public static String formatSize(long bytes) {
        if (bytes <= 0L) return "0 B";
        double value = bytes;
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int i = 0;
        while (value >= 1024.0 && i < units.length - 1) { value /= 1024.0; i++; }
        return String.format(Locale.US, i == 0 ? "%.0f %s" : "%.1f %s", value, units[i]);
    }

    /**
     * Fixed-width UTC text, so comparing it as text in ORDER BY follows time order.
     */
    public static String nowTimestamp() { SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US); format.setTimeZone(TimeZone.getTimeZone("UTC")); return format.format(new Date()); }
    /**
     * Bytes of a file, or of every file under a directory recursively; a missing file or a null
     * directory listing counts as 0.
     */
    public static long sizeOf(File file) { if (file == null || !file.exists()) return 0L; if (file.isFile()) return Math.max(0L, file.length()); long total = 0L; File[] children = file.listFiles(); if (children != null) for (File child : children) total += sizeOf(child); return total; }
    /**
     * Also trims, so a value of only whitespace becomes empty.
     */
    public static String nullToEmpty(String value) { return value == null ? "" : value.trim(); }
}
