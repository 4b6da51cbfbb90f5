/*
 * Loads images for ImageViews from an in-memory bitmap cache, a persistent on-disk cache, or a
 * fetch from the source, and can warm the caches ahead of time. display and preload build a key,
 * check memory, then record the request in pendingViews under lock so only the first request for a
 * key submits an ImageLoadTask; later requests just attach their views. loadBitmap runs off the
 * main thread: it checks disk, downloads or reads the source, writes the bytes to disk, decodes
 * with a size-limited sample, and trims the disk cache. deliverBitmap then hands the result and
 * the waiting views to the main thread. The cancelled flag is checked between steps so work stops
 * early once set.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class ImageCacheLoader {
    /**
     * Four threads serve loads started by display, for images a view is waiting on.
     */
    public final ExecutorService loadExecutor = Executors.newFixedThreadPool(4);
    /**
     * Preloads run on their own two threads, so they never hold the four threads that visible
     * loads use.
     */
    public final ExecutorService preloadExecutor = Executors.newFixedThreadPool(2);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards pendingViews; every read or change of that map happens inside synchronized (lock).
     */
    public final Object lock = new Object();
    /**
     * Maps a cache key to the views waiting for it. While a key is present, a load for it is in
     * flight. Preload stores an empty list.
     */
    public final HashMap<String, List<ImageView>> pendingViews = new HashMap<>();
    /**
     * Read when a request is made and passed to its task, so each result carries the generation
     * that was current when it was asked for.
     */
    public final AtomicLong generation = new AtomicLong(0);
    public final Context appContext;
    public final File cacheDir;
    public final BitmapCache memoryCache;

    /**
     * Volatile so worker threads see the change at once; every decode and download step checks it
     * and returns null or stops early.
     */
    public volatile boolean cancelled;

    public ImageCacheLoader(Activity activity) {
        appContext = activity.getApplicationContext();
        // Example: a 256 MiB heap gives 262144 KB, and one sixth of that is 43690. This lies
        // inside the clamp of 24576 to 98304, so 43690 is passed to BitmapCache.
        int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024L);
        memoryCache = new BitmapCache(Math.max(24576, Math.min(98304, maxMemoryKb / 6)));
        File noBackupDir = activity.getApplicationContext().getNoBackupFilesDir();
        // Uses the no-backup directory when the platform returns one, otherwise the plain files
        // directory. mkdirs does nothing if the directory already exists.
        cacheDir = new File(noBackupDir != null ? noBackupDir : activity.getApplicationContext().getFilesDir(), "persistent-image-cache");
        cacheDir.mkdirs();
    }

    /**
     * The prefix makes the same ref decoded with and without alpha into two keys, so an RGB_565
     * bitmap is never reused where ARGB_8888 was asked for.
     */
    public static String cacheKey(String ref, boolean alpha) {
        StringBuilder sb = new StringBuilder();
        sb.append(alpha ? "alpha:" : "rgb:");
        sb.append(ref);
        return sb.toString();
    }

    /**
     * Used only for log text: null gives "", and the trimmed value is cut to its first 96
     * characters.
     */
    public static String shortenForLog(String value) {
        if (value == null) {
            return "";
        }
        String clean = value.trim();
        return clean.length() > 96 ? clean.substring(0, 96) : clean;
    }

    public final void deliverBitmap(String cacheKey, Bitmap bmp, long gen) {
        List<ImageView> views;
        synchronized (lock) {
            // Removing the entry, not just reading it, ends the in-flight state, so a display call
            // made after this point starts a new load. views can be null or empty, for example
            // after a preload.
            views = pendingViews.remove(cacheKey);
        }
        // ImageViews may only be touched on the main thread, so the update is posted there with
        // the generation and key of this load.
        mainHandler.post(new UiUpdateRunnable(this, views, bmp, gen, cacheKey, 0));
    }

    public final Bitmap decodeBytes(byte[] data, boolean alpha) {
        if (cancelled) {
            return null;
        }
        BitmapFactory.Options o1 = new BitmapFactory.Options();
        o1.inJustDecodeBounds = true;
        // This first pass reads only the width and height into o1 and allocates no pixels, so
        // calculateSampleSize can choose a sample before the real decode.
        BitmapFactory.decodeByteArray(data, 0, data.length, o1);
        if (cancelled) {
            return null;
        }
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, halving memory for images that
        // need no transparency.
        o2.inPreferredConfig = alpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        o2.inSampleSize = calculateSampleSize(o1.outWidth, o1.outHeight);
        return BitmapFactory.decodeByteArray(data, 0, data.length, o2);
    }

    public final Bitmap decodeFile(File f, boolean alpha) {
        if (cancelled) {
            return null;
        }
        BitmapFactory.Options o1 = new BitmapFactory.Options();
        o1.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), o1);
        if (cancelled) {
            return null;
        }
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inPreferredConfig = alpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        o2.inSampleSize = calculateSampleSize(o1.outWidth, o1.outHeight);
        // Same two-pass decode as decodeBytes, reading from the path twice instead of from a byte
        // array.
        return BitmapFactory.decodeFile(f.getAbsolutePath(), o2);
    }

    public final Bitmap downloadTdImage(String ref, File out, boolean alpha) {
        try {
            if (cancelled) {
                return null;
            }
            // Splits what follows the scheme into at most three parts, for example "a/b/c/d" gives
            // a, b and "c/d". If there is no second part, the ref is rejected. An absent or blank
            // third part becomes cover.jpg.
            String[] parts = ref.substring("tdimg://".length()).split("/", 3);
            if (parts.length < 2) {
                return null;
            }
            net.lorvalor.tv.ChatTarget2 target = new net.lorvalor.tv.ChatTarget2(
                    parts[0].trim(),
                    parts[1].trim(),
                    "",
                    parts.length >= 3 && !parts[2].trim().isEmpty() ? parts[2].trim() : "cover.jpg",
                    "image/jpeg",
                    0L);
            net.lorvalor.tv.AppSession client = net.lorvalor.tv.AppSession.instance;
            client.ensureStarted(appContext);
            net.lorvalor.tv.ProbeResult file = client.resolveFile(target);
            long limit = 6291456;
            // An unknown size (0 or less) is treated as the 6291456-byte cap, so the read goes on
            // until the source runs short.
            long totalSize = file.sizeBytes > 0 ? file.sizeBytes : limit;
            // The read size is clamped between 65536 and the cap. Example: a known size of 1200000
            // gives size 1200000, read as 524288, 524288 and 151424 bytes.
            int size = (int) Math.max(65536, Math.min(limit, totalSize));
            ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(size, 524288));
            long offset = 0;
            while (offset < size) {
                if (cancelled) {
                    return null;
                }
                // Each request asks for at most 524288 bytes, or whatever is left before size.
                int chunk = Math.min(524288, size - (int) offset);
                byte[] data = client.readRange(file, offset, chunk);
                if (data.length == 0) {
                    break;
                }
                output.write(data);
                offset += data.length;
                // With an unknown size, a chunk shorter than requested is taken as the end. With a
                // known size, only an empty chunk ends the loop early.
                if (file.sizeBytes <= 0 && data.length < chunk) {
                    break;
                }
            }
            byte[] bytes = output.toByteArray();
            if (cancelled) {
                return null;
            }
            if (bytes.length <= 0) {
                return null;
            }
            // The bytes are stored in the disk-cache file first, so the next loadBitmap for this
            // key is a disk hit even if decoding here fails.
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(bytes);
            }
            Bitmap b = decodeFile(out, alpha);
            // If decoding from the file fails, the same bytes are decoded from memory. Both paths
            // return null once cancelled.
            if (b == null) {
                b = decodeBytes(bytes, alpha);
            }
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    public final Bitmap loadBitmap(String ref, String cacheKey, boolean alpha) {
        String safeRef = ref;
        if (cancelled) {
            return null;
        }
        String hash;
        try {
            // The file name is the lowercase hex SHA-1 of the cache key, 40 characters, so any ref
            // becomes a fixed-length name that is valid on the file system.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(cacheKey.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                hex.append(String.format("%02x", value & 0xff));
            }
            hash = hex.toString();
        } catch (Exception e) {
            // fall back to the plain string hash when SHA-1 is unavailable
            hash = String.valueOf(cacheKey.hashCode());
        }
        File diskFile = new File(cacheDir, hash + ".img");
        // An empty file is never counted as a hit.
        if (diskFile.isFile() && diskFile.length() > 0) {
            Bitmap b = decodeFile(diskFile, alpha);
            if (b != null) {
                // Refreshes the timestamp so this file counts as recently used.
                diskFile.setLastModified(System.currentTimeMillis());
                Log.i("LorvalorImageLoader", "image_cache_hit disk " + shortenForLog(cacheKey));
                return b;
            }
            // An undecodable file is removed, so the fetch below writes it again.
            diskFile.delete();
        }
        Log.i("LorvalorImageLoader", "image_cache_miss " + shortenForLog(cacheKey));
        Bitmap b2 = null;
        HttpURLConnection conn = null;
        try {
            // Exactly one of three sources is chosen by prefix: tdimg refs, http or https URLs,
            // and otherwise a local path.
            if (!cancelled) {
                if (safeRef.startsWith("tdimg://")) {
                    b2 = downloadTdImage(safeRef, diskFile, alpha);
                } else if (safeRef.startsWith("http://") || safeRef.startsWith("https://")) {
                    conn = (HttpURLConnection) new URL(safeRef).openConnection();
                    // Connect waits up to 8 seconds and each read up to 12 seconds. A timeout
                    // throws and leads to b2 = null in the catch.
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(12000);
                    conn.setInstanceFollowRedirects(true);
                    try (InputStream input = conn.getInputStream()) {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(98304);
                        byte[] buf = new byte[65536];
                        byte[] data;
                        while (true) {
                            int r = input.read(buf);
                            if (r == -1) {
                                data = byteArrayOutputStream.toByteArray();
                                break;
                            } else if (cancelled) {
                                data = new byte[0];
                                break;
                            } else {
                                byteArrayOutputStream.write(buf, 0, r);
                            }
                        }
                        if (!cancelled) {
                            if (data.length > 0) {
                                try (FileOutputStream out = new FileOutputStream(diskFile)) {
                                    out.write(data);
                                }
                            }
                            // Decodes from the written file when one exists. If no bytes arrived
                            // and no older file is there, it decodes the in-memory data instead.
                            b2 = diskFile.isFile() ? decodeFile(diskFile, alpha) : decodeBytes(data, alpha);
                        }
                    }
                } else {
                    if (safeRef.startsWith("file://")) {
                        safeRef = safeRef.substring("file://".length());
                    }
                    File localFile = new File(safeRef);
                    if (localFile.isFile()) {
                        b2 = decodeFile(localFile, alpha);
                    }
                }
            }
        } catch (Exception e) {
            b2 = null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Trim the disk cache, oldest first per the comparator, down to three quarters of the limit.
        File[] files = cacheDir.listFiles();
        // Trimming runs after every disk miss, whatever the fetch result, and adds up the sizes of
        // all files in the directory.
        if (files != null && files.length != 0) {
            long length = 0;
            for (File f : files) {
                length += Math.max(0L, f.length());
            }
            SharedPreferences prefs = appContext.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE);
            String mode = prefs.getString("detail_tmdb_cache_mode", "automatica");
            String selectedMode = mode == null ? "automatica" : mode.trim().toLowerCase(Locale.ROOT);
            // The user setting in MB is clamped to 64..4096 before converting to bytes, then
            // capped below by mode.
            long limit = Math.max(64, Math.min(4096, appContext.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE).getInt("detail_tmdb_cache_max_mb", 512)))
                    * 1024L * 1024L;
            // Caps: minima, or the w500 image quality, gives 256 MiB. normale gives 512 MiB.
            // estesa gives 1 GiB.
            if ("minima".equals(selectedMode) || useSmallImages()) {
                limit = Math.min(limit, 268435456);
            } else if ("normale".equals(selectedMode)) {
                limit = Math.min(limit, 536870912);
            } else if ("estesa".equals(selectedMode)) {
                limit = Math.min(limit, 1073741824);
            } else {
                // In any other mode the cap follows free space: under 2 GiB gives 256 MiB, under 4
                // GiB gives 512 MiB, and otherwise, including a reading of 0, 1 GiB.
                long usable = cacheDir.getUsableSpace();
                if (usable > 0 && usable < 2147483648L) {
                    limit = Math.min(limit, 268435456);
                } else if (usable > 0 && usable < 4294967296L) {
                    limit = Math.min(limit, 536870912);
                } else {
                    limit = Math.min(limit, 1073741824);
                }
            }
            // Example: with a 512 MiB limit and 600 MiB in use, files are deleted in sorted order
            // until the total is 384 MiB or less.
            if (length > limit) {
                Arrays.sort(files, new androidx.media3.datasource.cache.a_2(7));
                for (File f2 : files) {
                    // The size is subtracted before deletion. If a delete fails, its bytes are
                    // still counted as freed.
                    length -= Math.max(0L, f2.length());
                    f2.delete();
                    if (length <= ((limit * 3) / 4)) {
                        break;
                    }
                }
            }
        }
        return b2;
    }

    public final void display(String ref, ImageView imageView, boolean alpha) {
        // A blank ref, or a cancelled loader, clears both the tag and the image, so a reused view
        // shows nothing stale.
        if (ref == null || ref.trim().isEmpty()) {
            imageView.setTag(null);
            imageView.setImageDrawable(null);
            return;
        }
        if (cancelled) {
            imageView.setTag(null);
            imageView.setImageDrawable(null);
            return;
        }
        String ref2 = ref.trim();
        String key = cacheKey(ref2, alpha);
        long currentGen = generation.get();
        Object oldTag = imageView.getTag();
        // The tag holds the cache key of the last request. The same key with an image already
        // shown needs no work.
        if (key.equals(oldTag) && imageView.getDrawable() != null) {
            return;
        }
        if (alpha) {
            imageView.setBackgroundColor(0);
        }
        // The tag is set before any async work, so a later request on this view replaces it and
        // the key stays tied to the newest ref.
        imageView.setTag(key);
        Bitmap cached = memoryCache.get(key);
        if (cached != null) {
            Log.i("LorvalorImageLoader", "image_cache_hit memory " + shortenForLog(key));
            if (alpha) {
                imageView.setBackgroundColor(0);
            }
            imageView.setImageBitmap(cached);
            return;
        }
        // Only a view moving to a different key is blanked and given a placeholder background
        // (transparent for alpha). A retry of the same key keeps what it shows.
        if (!key.equals(oldTag)) {
            imageView.setImageDrawable(null);
            imageView.setBackgroundColor(alpha ? 0 : -14866634);
        }
        boolean isNewLoad = false;
        // Adds the view to an in-flight load or creates one. list.contains stops the same view
        // from being added twice to one key.
        synchronized (lock) {
            List<ImageView> list = pendingViews.get(key);
            if (list != null) {
                if (!list.contains(imageView)) {
                    list.add(imageView);
                }
            } else {
                ArrayList<ImageView> dynamic = new ArrayList<>();
                dynamic.add(imageView);
                pendingViews.put(key, dynamic);
                isNewLoad = true;
            }
        }
        if (isNewLoad) {
            // Only the call that created the pending entry submits a task; display uses task mode
            // 0 and the load pool.
            loadExecutor.execute(new ImageLoadTask(this, currentGen, key, ref2, alpha, 0));
        }
    }

    public final boolean useSmallImages() {
        String quality = appContext.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE).getString("detail_tmdb_image_quality", "w780");
        // Only the exact value w500 (case ignored, trimmed) selects small images; a null setting
        // counts as not small.
        return "w500".equalsIgnoreCase(quality == null ? "" : quality.trim());
    }

    public final void preload(String ref, boolean alpha) {
        if (ref == null || ref.trim().isEmpty()) {
            return;
        }
        if (cancelled) {
            return;
        }
        String ref2 = ref.trim();
        String key = cacheKey(ref2, alpha);
        long currentGen = generation.get();
        if (memoryCache.get(key) != null) {
            Log.i("LorvalorImageLoader", "image_cache_hit memory_preload " + shortenForLog(key));
            return;
        }
        synchronized (lock) {
            // An existing entry means the image is already loading, so nothing is started.
            // Otherwise an empty list is put in place, and a later display for the key just adds
            // its view to it.
            boolean isNewLoad = !pendingViews.containsKey(key);
            if (isNewLoad) {
                pendingViews.put(key, new ArrayList<>());
            } else {
                return;
            }
        }
        // Preloads use task mode 1 on the separate preload pool.
        preloadExecutor.execute(new ImageLoadTask(this, currentGen, key, ref2, alpha, 1));
    }

    public final int calculateSampleSize(int width, int height) {
        // The sample doubles until both sides fit the limit. Example: 3840x2160 with limit 1280
        // tries 1 and 2, then stops at 4 (960x540). Sizes of 0 or less leave it at 1.
        int limit = useSmallImages() ? 960 : 1280;
        int sample = 1;
        while (width / sample > limit || height / sample > limit) {
            sample *= 2;
        }
        return Math.max(1, sample);
    }

}
