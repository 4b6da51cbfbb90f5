/*
 * Keeps one shared TDLib session for the app and turns its asynchronous replies into blocking
 * calls that wait with a timeout. ensureStarted loads the native libraries and creates the Client,
 * and onUpdate steps the login state machine whose progress awaitReady waits on. Finder methods
 * read a chat's history, score messages that carry files and download the best match by starting
 * DownloadFile and polling GetFile. Streaming reads pass through readStreamRange, prefetchRange or
 * readUrgentRange into readRangeInternal, which coordinates per-file locks, semaphores, download
 * windows and seek generations. closeClient clears the session state, and restarts run on the
 * single scheduler thread.
 */
package net.lorvalor.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import org.drinkless.tdlib.Client;
import org.drinkless.tdlib.TdApi;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide holder of the TDLib client, the login state and the per-file streaming state.
 * Fields are public and are written from caller threads, the TDLib callback thread and the
 * scheduler thread, so flags are volatile and collections are concurrent.
 */
public final class AppSession {
    public static final AppSession INSTANCE = new AppSession();
    /**
     * Second name for the same object, so code using either name reads and writes the same session
     * state.
     */
    public static final AppSession instance = INSTANCE;

    /**
     * Null before ensureStarted and after an AuthorizationStateClosed update. sendRequest fails at
     * once while it is null. It is assigned and cleared only while holding lock.
     */
    public volatile Client client;
    /**
     * True only from an AuthorizationStateReady update until the next authorization update or
     * closeClient. statusText() and awaitReady both read it.
     */
    public volatile boolean ready;
    /**
     * Pending result of a login step. onUpdate completes it with the code hint, the password hint
     * or an empty string. failAuth, a rejected phone number or the 35 s watchdog fail it instead.
     * It is set back to null once used.
     */
    public volatile CompletableFuture<String> authFuture;
    /**
     * Set by closeClient when a live client is being closed. While it is true, ensureStarted
     * refuses to create a new client. The Closed update or the 5 s watchdog clears it and
     * schedules a reconnect.
     */
    public volatile boolean restarting;
    /**
     * Set by closeClient so a WaitTdlibParameters update during shutdown shows the closing
     * message. Cleared when the Closed update arrives.
     */
    public volatile boolean closing;
    public Context appContext;
    /**
     * Cache from "chatRef|numericRef|fileId" to a resolved ProbeResult, filled only when
     * resolveFile succeeds. closeClient clears it together with the chat sets.
     */
    public final ConcurrentHashMap<String, ProbeResult> resolvedFiles = new ConcurrentHashMap<>();
    /**
     * One monitor object per TDLib file id, created lazily by fileLock and never removed. Holding
     * it serializes the window decisions and the DownloadFile commands for that file.
     */
    public final ConcurrentHashMap<Integer, Object> fileLocks = new ConcurrentHashMap<>();
    /**
     * Four fair permits per file id, shared by readStreamRange and prefetchRange. At most four
     * guarded reads of one file run at once, and waiting readers are served in arrival order.
     */
    public final ConcurrentHashMap<Integer, Semaphore> streamSemaphores = new ConcurrentHashMap<>();
    /**
     * Last download range started for each file, stored as a ProgressWindow.
     * ensureBackgroundWindow and readUrgentChunk use it to choose between reusing the running
     * download and restarting it. cancelDownload removes the entry.
     */
    public final ConcurrentHashMap<Integer, ProgressWindow> downloadWindows = new ConcurrentHashMap<>();
    /**
     * Per-file seek counter. cancelStreamGeneration increments it. A guarded read records the
     * value when it starts and aborts at its next checkpoint once the value differs.
     */
    public final ConcurrentHashMap<Integer, AtomicLong> streamGenerations = new ConcurrentHashMap<>();
    /**
     * Chats that were confirmed reachable, which lets ensureChannelAccessible skip its network
     * check. inaccessibleChats on the next line holds the chats whose last check failed.
     */
    public final ConcurrentHashMap.KeySetView<Long, Boolean> knownChats = ConcurrentHashMap.newKeySet();
    public final ConcurrentHashMap.KeySetView<Long, Boolean> inaccessibleChats = ConcurrentHashMap.newKeySet();
    /**
     * Activities that receive status changes through notifyStatusListeners. A copy-on-write list
     * lets it be walked while listeners are added or removed.
     */
    public final CopyOnWriteArrayList<MainActivityCallback> statusListeners = new CopyOnWriteArrayList<>();
    /**
     * A single daemon thread runs reconnects, the login watchdog and the close watchdog one after
     * another. Being a daemon, it does not keep the process alive by itself.
     */
    public final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "lorvalor-telegram-scheduler");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Guards the transitions of client, restarting and closing, and the check-then-complete of
     * authFuture when a phone-number request fails.
     */
    public final Object lock = new Object();
    /**
     * Text shown while the session is not ready. statusText() replaces it with the ready message
     * whenever ready is true.
     */
    public volatile String statusMessage = "TDLib non avviato";
    // Authorization progress: 1 phone number, 2 code, 3 password, 4 ready, 5 closed.
    public volatile int authState = 0;
    /**
     * Number waiting to be sent until TDLib asks for it. sendPendingPhoneNumber clears it before
     * sending, so a repeated WaitPhoneNumber update does not submit the same number twice.
     */
    public volatile String phoneNumber = "";
    public volatile String codeMessage = "";
    public volatile String passwordHint = "";

    /**
     * Returns the media file of a video, document, audio or animation message. Any other content
     * type, or a missing inner object, gives null. resolveFile and requestBotDelivery rely on this
     * to skip non-media messages.
     */
    public static TdApi.File getFileFromMessage(TdApi.Message message) {
        if (message == null || message.content == null) {
            return null;
        }
        if (message.content instanceof TdApi.MessageVideo) {
            TdApi.Video video = ((TdApi.MessageVideo) message.content).video;
            return video == null ? null : video.video;
        }
        if (message.content instanceof TdApi.MessageDocument) {
            TdApi.Document document = ((TdApi.MessageDocument) message.content).document;
            return document == null ? null : document.document;
        }
        if (message.content instanceof TdApi.MessageAudio) {
            TdApi.Audio audio = ((TdApi.MessageAudio) message.content).audio;
            return audio == null ? null : audio.audio;
        }
        if (message.content instanceof TdApi.MessageAnimation) {
            TdApi.Animation animation = ((TdApi.MessageAnimation) message.content).animation;
            return animation == null ? null : animation.animation;
        }
        return null;
    }

    /**
     * Divides by 1024 until the value drops below 1024 or reaches GB. Bytes print with no
     * decimals, larger units with one: 500 gives "500 B", 1536 gives "1.5 KB". A non-positive size
     * gives "0 B", and the GB cap makes 2 TiB print as "2048.0 GB".
     */
    public static String formatBytes(long bytes) {
        if (bytes <= 0L) {
            return "0 B";
        }
        double value = bytes;
        String[] units = {"B", "KB", "MB", "GB"};
        int unit = 0;
        while (value >= 1024.0 && unit < 3) {
            value /= 1024.0;
            unit++;
        }
        return String.format(Locale.US, unit == 0 ? "%.0f %s" : "%.1f %s", value, units[unit]);
    }

    /**
     * Plain case-sensitive substring checks, so callers pass lowercased name and caption. For
     * example, a caption line "Variant: music_only" matches once it has been lowercased. Null
     * inputs count as empty strings.
     */
    public static boolean isMusicOnlyName(String name, String caption) {
        String safeName = name == null ? "" : name;
        String safeCaption = caption == null ? "" : caption;
        return safeName.contains("music_only")
                || safeName.contains("musiconly")
                || safeName.contains("solo_musica")
                || safeName.contains("only_music")
                || safeCaption.contains("variant: music_only")
                || safeCaption.contains("variant:music_only")
                || safeCaption.contains("variant: solo_musica")
                || safeCaption.contains("variant:solo_musica")
                || safeCaption.contains("music-only: 1")
                || safeCaption.contains("music-only:1")
                || safeCaption.contains("solo musica");
    }

    /**
     * Mirror of isMusicOnlyName for the variant without music. Any caption containing "no music"
     * matches, even inside a longer sentence. Inputs are expected to be lowercased already.
     */
    public static boolean isNoMusicName(String name, String caption) {
        String safeName = name == null ? "" : name;
        String safeCaption = caption == null ? "" : caption;
        return safeName.contains("no_music")
                || safeName.contains("nomusic")
                || safeName.contains("senza_musica")
                || safeName.contains("without_music")
                || safeCaption.contains("variant: no_music")
                || safeCaption.contains("variant:no_music")
                || safeCaption.contains("includes-music: 0")
                || safeCaption.contains("includes-music:0")
                || safeCaption.contains("senza musica")
                || safeCaption.contains("no music")
                || safeCaption.contains("without music");
    }

    /**
     * Picks the media-database file out of recent messages. Each document or video is filtered by
     * name, caption and the required variant, then scored, and the highest score wins. When
     * nothing survives, it throws IllegalStateException listing up to 16 recent file names.
     * Otherwise the returned summary describes up to eight candidates for error messages.
     */
    public static DatabaseCandidatePick selectDatabaseCandidate(ArrayList<TdApi.Message> messages, String selectedName, boolean noMusicRequired, boolean musicOnlyRequired) {
        ArrayList<TelegramFile> candidates = new ArrayList<>();
        for (TdApi.Message message : messages) {
            if (message == null || message.content == null) continue;
            String name = "";
            String caption = "";
            TdApi.File file = null;
            if (message.content instanceof TdApi.MessageDocument) {
                TdApi.MessageDocument content = (TdApi.MessageDocument) message.content;
                if (content.document != null) {
                    name = content.document.fileName == null ? "" : content.document.fileName;
                    file = content.document.document;
                }
                caption = content.caption == null || content.caption.text == null ? "" : content.caption.text;
            } else if (message.content instanceof TdApi.MessageVideo) {
                TdApi.MessageVideo content = (TdApi.MessageVideo) message.content;
                if (content.video != null) {
                    name = content.video.fileName == null ? "" : content.video.fileName;
                    file = content.video.video;
                }
                caption = content.caption == null || content.caption.text == null ? "" : content.caption.text;
            }
            // Only documents and videos with a file and a non-empty name can become candidates.
            // Audio and animation messages are dropped here.
            if (file == null || TextUtils.isEmpty(name)) continue;

            String lowerName = name.toLowerCase(Locale.ROOT);
            String selectedLower = selectedName == null ? "" : selectedName.trim().toLowerCase(Locale.ROOT);
            String lowerCaption = caption.toLowerCase(Locale.ROOT);
            boolean hasDbMarker = lowerCaption.contains("lorvalor-media-db");
            // Selection also matches on base names: with "x.db.gz" selected, files named "x.db",
            // "x.db.gz.enc" or "x.dbz" count as the same base "x.db".
            String selectedBase = normalizeBaseName(selectedLower);
            String nameBase = normalizeBaseName(lowerName);
            boolean exactSelection = !TextUtils.isEmpty(selectedLower) && (lowerName.equals(selectedLower)
                    || (!TextUtils.isEmpty(selectedBase) && selectedBase.equals(nameBase)));
            boolean markerSelection = hasDbMarker;
            boolean musicSelection = musicOnlyRequired && lowerName.contains("music_only");
            boolean missingMusicSelection = noMusicRequired && lowerName.contains("no_music");
            // Per-user state files share the same channel and are excluded before any scoring.
            if (lowerName.contains("user_state") || lowerName.contains("lorvalor_user_state")) continue;
            // With a selected name, a file passes only if it matches that name or base, has the
            // database marker caption, or carries the required variant in its name.
            if (!TextUtils.isEmpty(selectedLower)
                    && !exactSelection
                    && !markerSelection
                    && !musicSelection
                    && !missingMusicSelection) continue;
            // Every candidate must have the index name or the "lorvalor-media-db" caption marker,
            // with or without a selection.
            if (!lowerName.contains("lorvalor_media_index") && !hasDbMarker) continue;

            boolean encrypted = lowerName.endsWith(".enc") || caption.toLowerCase(Locale.ROOT).contains("encrypted: 1");
            boolean isNoMusic = isNoMusicName(lowerName, lowerCaption);
            boolean isMusicOnly = isMusicOnlyName(lowerName, lowerCaption);
            // When a variant is required, files lacking its name or caption markers are dropped
            // here, before any scoring.
            if (noMusicRequired && !isNoMusic) continue;
            if (musicOnlyRequired && !isMusicOnly) continue;
            // A file counts as the full variant only if it carries neither variant marker and
            // either its caption says full/includes music or its name is the index name.
            boolean isFullCandidate = !isNoMusic
                    && !isMusicOnly
                    && (lowerCaption.contains("variant: full")
                    || lowerCaption.contains("variant:full")
                    || lowerCaption.contains("includes-music: 1")
                    || lowerCaption.contains("includes-music:1")
                    || lowerName.contains("lorvalor_media_index"));

            // Worked total for "lorvalor_media_index.db.gz" with caption markers for db,
            // "encrypted: 0", gzip and "variant: full", no selection: 50 for the index name, 240
            // for .db.gz, 40, 80 and 35 for the caption, and 160 for full, giving 605.
            int score = 0;
            // The raw selectedName is compared case-insensitively for 40 points. Failing that, an
            // equal base name gives 30.
            if (!TextUtils.isEmpty(selectedName) && name.equalsIgnoreCase(selectedName)) score += 40;
            else if (!TextUtils.isEmpty(selectedBase) && selectedBase.equals(nameBase)) score += 30;
            if (lowerName.contains("lorvalor_media_index")) score += 50;

            if (lowerName.endsWith(".db.gz") || lowerName.endsWith(".sqlite.gz") || lowerName.endsWith(".sqlite3.gz") || lowerName.endsWith(".dbz")) {
                score += 240;
            } else if (lowerName.endsWith(".db") || lowerName.endsWith(".sqlite") || lowerName.endsWith(".sqlite3")) {
                score += 200;
            } else if (lowerName.endsWith(".enc")) {
                score += 10;
            }

            if (caption.toLowerCase(Locale.ROOT).contains("lorvalor-media-db")) score += 40;
            if (caption.toLowerCase(Locale.ROOT).contains("encrypted: 0")) score += 80;
            if (caption.toLowerCase(Locale.ROOT).contains("compressed: gzip")) score += 35;

            // Variant bonuses outweigh every other term. With a variant required, a match adds 950
            // or 900. Otherwise a full file gains 160 and a variant file loses 120.
            if (musicOnlyRequired) {
                score += isMusicOnly ? 950 : -150;
            } else if (noMusicRequired) {
                score += isNoMusic ? 900 : -35;
            } else if (isFullCandidate) {
                score += 160;
            } else if (isNoMusic || isMusicOnly) {
                score -= 120;
            }
            if (encrypted) score -= 500;

            // An encrypted index file is kept at score 1 instead of being dropped, so
            // fetchDatabase can report that only encrypted copies exist rather than saying nothing
            // was found.
            if (score <= 0 && encrypted && lowerName.contains("lorvalor_media_index")) score = 1;
            if (score <= 0) continue;

            // A size of 0 means TDLib does not know the exact size yet, so the expected size is
            // used instead.
            long size = file.size != 0 ? file.size : file.expectedSize;
            candidates.add(new TelegramFile(file, name, message.id, score, encrypted, size, caption, isNoMusic, isMusicOnly));
        }

        String summary = "-";
        // Error path: up to 16 named files from the scanned messages are listed as "name msg=id",
        // so the exception shows what the channel actually holds.
        if (candidates.isEmpty()) {
            if (!messages.isEmpty()) {
                StringBuilder out = new StringBuilder();
                int count = 0;
                for (TdApi.Message message : messages) {
                    String name = getMessageFileName(message);
                    if (TextUtils.isEmpty(name)) continue;
                    if (count > 0) out.append("; ");
                    out.append(name).append(" msg=").append(message.id);
                    count++;
                    if (count >= 16) break;
                }
                summary = out.length() == 0 ? "nessun documento/video nominato negli ultimi messaggi" : out.toString();
            }
            throw new IllegalStateException(
                    (musicOnlyRequired
                            ? "Nessun database solo musica trovato negli ultimi messaggi del canale. Atteso un file tipo lorvalor_media_index.music_only.db.gz con caption Variant: music_only."
                            : noMusicRequired
                            ? "Nessun database media senza musica trovato negli ultimi messaggi del canale. Atteso un file tipo lorvalor_media_index.no_music.db.gz con caption Variant: no_music / Includes-Music: 0."
                            : "Nessun database media app-compatibile trovato negli ultimi messaggi del canale. Atteso un file tipo lorvalor_media_index.db.gz.")
                            + " Messaggi/documenti recenti: "
                            + summary
            );
        }

        // List.sort is stable, so candidates with equal scores keep the order of the history scan.
        candidates.sort((left, right) -> Integer.compare(right.score, left.score));
        TelegramFile selected = candidates.get(0);
        if (!candidates.isEmpty()) {
            // Summary of at most eight candidates with size, encryption, variant and score. The
            // rest are counted as "+N altri".
            StringBuilder out = new StringBuilder();
            int count = 0;
            for (TelegramFile candidate : candidates) {
                if (candidate == null) continue;
                if (count > 0) out.append("; ");
                out.append(candidate.name)
                        .append(" msg=").append(candidate.messageId)
                        .append(" size=").append(formatBytes(candidate.size))
                        .append(candidate.encrypted ? " encrypted" : " plain")
                        .append(candidate.musicOnly ? " music_only" : (candidate.noMusic ? " no_music" : " full"))
                        .append(" score=").append(candidate.score);
                count++;
                if (count >= 8) break;
            }
            if (candidates.size() > count) {
                out.append("; +").append(candidates.size() - count).append(" altri");
            }
            if (out.length() != 0) {
                summary = out.toString();
            }
        }
        return new DatabaseCandidatePick(selected, summary);
    }

    /**
     * Strips one trailing ".enc", then one compression suffix. Examples: "A.db.gz.enc" becomes
     * "a.db", "x.dbz" becomes "x.db", "x.gzip" becomes "x". A null name gives an empty string.
     */
    public static String normalizeBaseName(String name) {
        String value = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        if (value.endsWith(".enc")) value = value.substring(0, value.length() - 4);
        if (value.endsWith(".gzip")) value = value.substring(0, value.length() - 5);
        else if (value.endsWith(".gz")) value = value.substring(0, value.length() - 3);
        else if (value.endsWith(".dbz")) value = value.substring(0, value.length() - 4) + ".db";
        return value;
    }

    /**
     * Same content types as getFileFromMessage, but returns the file name. Anything else, or a
     * missing name, gives an empty string.
     */
    public static String getMessageFileName(TdApi.Message message) {
        String name = "";
        if (message == null || message.content == null) {
            return name;
        }
        if (message.content instanceof TdApi.MessageVideo) {
            TdApi.MessageVideo content = (TdApi.MessageVideo) message.content;
            if (content.video != null) {
                name = content.video.fileName == null ? "" : content.video.fileName;
            }
        } else if (message.content instanceof TdApi.MessageDocument) {
            TdApi.MessageDocument content = (TdApi.MessageDocument) message.content;
            if (content.document != null) {
                name = content.document.fileName == null ? "" : content.document.fileName;
            }
        } else if (message.content instanceof TdApi.MessageAudio) {
            TdApi.MessageAudio content = (TdApi.MessageAudio) message.content;
            if (content.audio != null) {
                name = content.audio.fileName == null ? "" : content.audio.fileName;
            }
        } else if (message.content instanceof TdApi.MessageAnimation) {
            TdApi.MessageAnimation content = (TdApi.MessageAnimation) message.content;
            if (content.animation != null) {
                name = content.animation.fileName == null ? "" : content.animation.fileName;
            }
        }
        return name;
    }

    /**
     * A Number is converted with longValue, so 12.7 becomes 12. Other objects are parsed from
     * their trimmed text, and any parse failure or null gives 0; for example the text "12.5" gives
     * 0.
     */
    public static long toLong(Object value) {
        if (value instanceof Number) return ((Number) value).longValue();
        if (value == null) return 0;
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Keeps documents and videos whose name ends in ".tdapkg" or ".tdapkg.gz", or whose caption
     * has the package marker. Scoring: ".tdapkg" gets 330, anything else 250, and the marker adds
     * 60, so "a.tdapkg" with the marker scores 390.
     */
    public static ArrayList<TelegramFile> filterPackageCandidates(ArrayList<TdApi.Message> messages) {
        ArrayList<TelegramFile> result = new ArrayList<>();
        for (TdApi.Message message : messages) {
            TelegramFile candidate = toMediaCandidate(0, message);
            if (candidate == null) continue;
            String name = candidate.name.toLowerCase(Locale.ROOT);
            String caption = candidate.caption.toLowerCase(Locale.ROOT);
            if (!name.endsWith(".tdapkg") && !name.endsWith(".tdapkg.gz") && !caption.contains("lorvalor-app-package")) {
                continue;
            }
            int score = name.endsWith(".tdapkg") ? 330 : 250;
            if (caption.contains("lorvalor-app-package")) score += 60;
            result.add(new TelegramFile(candidate.file, candidate.name, candidate.messageId, score, false, candidate.size, candidate.caption, false, false));
        }
        return result;
    }

    /**
     * Lower rank is better: 0 for titles containing "lorvalor" or "stream", 1 for bot, catalog or
     * "pacchett" titles, 10 for anything else. Matching ignores case.
     */
    public static int sourceRank(String channelTitle) {
        String title = channelTitle == null ? "" : channelTitle.toLowerCase(Locale.ROOT);
        if (title.contains("lorvalor") || title.contains("stream")) return 0;
        if (title.contains("bot") || title.contains("catalog") || title.contains("pacchett")) return 1;
        return 10;
    }

    /**
     * Prefers the exact size, then the expected size, then the caller's fallback. Callers pass 0
     * or an already known size.
     */
    public static long knownFileSize(TdApi.File file, long fallback) {
        if (file.size > 0) return file.size;
        if (file.expectedSize > 0) return file.expectedSize;
        return fallback;
    }

    public static String normalizeUsername(String username) {
        String value = username == null ? "" : username.trim();
        while (value.startsWith("@")) {
            value = value.substring(1).trim();
        }
        if (value.startsWith("https://t.me/")) {
            value = value.substring("https://t.me/".length()).trim();
        } else if (value.startsWith("http://t.me/")) {
            value = value.substring("http://t.me/".length()).trim();
        }
        int slashIndex = value.indexOf('/');
        if (slashIndex >= 0) {
            value = value.substring(0, slashIndex);
        }
        int queryIndex = value.indexOf('?');
        if (queryIndex >= 0) {
            value = value.substring(0, queryIndex);
        }
        return value.trim();
    }

    /**
     * Unwraps one level of cause, so an ExecutionException from a future shows the TDLib error
     * text. Falls back to the class name when the message is empty, and gives "" for null.
     */
    public static String statusText(Throwable exception) {
        if (exception == null) {
            return "";
        }
        Throwable cause = exception.getCause() == null ? exception : exception.getCause();
        String message = cause.getMessage();
        return TextUtils.isEmpty(message) ? cause.getClass().getSimpleName() : message;
    }

    /**
     * Maps each TDLib code-delivery type to a short Italian hint. Unlisted types fall back to
     * their class name, and null gives "".
     */
    public static String describeCodeType(TdApi.AuthenticationCodeType type) {
        if (type == null) {
            return "";
        }
        if (type instanceof TdApi.AuthenticationCodeTypeTelegramMessage) {
            return "codice inviato su Telegram";
        }
        if (type instanceof TdApi.AuthenticationCodeTypeSms
                || type instanceof TdApi.AuthenticationCodeTypeSmsWord
                || type instanceof TdApi.AuthenticationCodeTypeSmsPhrase) {
            return "codice via SMS";
        }
        if (type instanceof TdApi.AuthenticationCodeTypeCall
                || type instanceof TdApi.AuthenticationCodeTypeFlashCall
                || type instanceof TdApi.AuthenticationCodeTypeMissedCall) {
            return "codice via chiamata";
        }
        if (type instanceof TdApi.AuthenticationCodeTypeFragment) {
            return "codice via Fragment";
        }
        if (type instanceof TdApi.AuthenticationCodeTypeFirebaseAndroid
                || type instanceof TdApi.AuthenticationCodeTypeFirebaseIos) {
            return "verifica automatica";
        }
        return type.getClass().getSimpleName();
    }

    /**
     * Keeps only characters for which Character.isDigit is true, which includes non-ASCII digits.
     * For example, "id: 12-34" gives "1234".
     */
    public static String digitsOnly(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (Character.isDigit(ch)) {
                out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * Generic candidate builder for documents and videos. The encrypted flag is always false, and
     * the two variant flags come from the lowercased name and caption. Messages without a named
     * file give null.
     */
    public static TelegramFile toMediaCandidate(int score, TdApi.Message message) {
        if (message == null || message.content == null) {
            return null;
        }
        String name = "";
        String caption = "";
        TdApi.File file = null;
        if (message.content instanceof TdApi.MessageDocument) {
            TdApi.MessageDocument content = (TdApi.MessageDocument) message.content;
            if (content.document != null) {
                name = content.document.fileName == null ? "" : content.document.fileName;
                file = content.document.document;
            }
            if (content.caption != null && content.caption.text != null) {
                caption = content.caption.text;
            }
        } else if (message.content instanceof TdApi.MessageVideo) {
            TdApi.MessageVideo content = (TdApi.MessageVideo) message.content;
            if (content.video != null) {
                name = content.video.fileName == null ? "" : content.video.fileName;
                file = content.video.video;
            }
            if (content.caption != null && content.caption.text != null) {
                caption = content.caption.text;
            }
        }
        if (file == null || TextUtils.isEmpty(name)) {
            return null;
        }
        long size = knownFileSize(file, 0L);
        String lowerName = name.toLowerCase(Locale.ROOT);
        String lowerCaption = caption.toLowerCase(Locale.ROOT);
        return new TelegramFile(file, name, message.id, score, false, size, caption,
                isNoMusicName(lowerName, lowerCaption),
                isMusicOnlyName(lowerName, lowerCaption));
    }

    /**
     * Cuts a trimmed id longer than 28 characters to 28 and appends "...", keeping log lines
     * short.
     */
    public static String shortenId(String id) {
        if (TextUtils.isEmpty(id)) {
            return "";
        }
        String trimmed = id.trim();
        if (trimmed.length() <= 28) {
            return trimmed;
        }
        return trimmed.substring(0, 28) + "...";
    }

    /**
     * Exact title "lorvalor" ranks 0, titles containing it rank 1, titles containing "tele" or
     * "disk" rank 2, and all others rank 10. Matching ignores case.
     */
    public static int titleMatchRank(String title) {
        String value = title == null ? "" : title.toLowerCase(Locale.ROOT);
        if (value.equals("lorvalor")) return 0;
        if (value.contains("lorvalor")) return 1;
        if (value.contains("tele") || value.contains("disk")) return 2;
        return 10;
    }

    /**
     * Known chats return at once. A chat marked inaccessible gets one fresh GetChat and throws if
     * it still fails. Otherwise it is tried directly, then again after preloadChats pulls every
     * chat list into TDLib. A chat that still fails is marked inaccessible and raises an error
     * telling the user to join it.
     */
    public final void ensureChannelAccessible(long chatId) {
        if (knownChats.contains(chatId)) {
            return;
        }
        if (inaccessibleChats.contains(chatId) && !isChatReachable(chatId)) {
            throw new IllegalStateException("Canale Telegram non accessibile dall'account Android: " + chatId);
        }
        // The chat passed its recheck or was never marked, so any stale mark is removed before the
        // normal check.
        inaccessibleChats.remove(chatId);

        if (isChatReachable(chatId)) {
            knownChats.add(chatId);
            return;
        }

        preloadChats();
        if (!isChatReachable(chatId)) {
            inaccessibleChats.add(chatId);
            throw new IllegalStateException(
                    "Canale Telegram non accessibile dall'account Android: " + chatId
                            + ". Apri Telegram con lo stesso account, entra nel canale DB, poi usa 'Scegli canale da Telegram'."
            );
        }
        knownChats.add(chatId);
    }

    /**
     * Waits up to 6 s for GetMessage. Any failure, a zero chat id or a zero message id gives
     * false.
     */
    public final boolean canFetchMessage(long chatId, long messageId) {
        if (chatId != 0L && messageId != 0L) {
            try {
                if (sendRequest(new TdApi.GetMessage(chatId, messageId)).get(6L, TimeUnit.SECONDS) instanceof TdApi.Message) {
                    return true;
                }
            } catch (Exception exception) {
                statusText(exception);
            }
        }
        return false;
    }

    /**
     * Reuses the running download for this file when all of these hold. The offset is not before
     * the window start and is within 256 MiB of the later of its start and recorded position. The
     * window is bounded, open-ended, or still ends over 8 MiB past the requested chunk, counted as
     * at least 1 MiB. On a retry, the window is also under 12 s old. Otherwise it restarts the
     * download at the offset. Example: a window 0–128 MiB reused for 100 MiB, since 101 MiB is
     * under 120 MiB, but restarted for 125 MiB.
     */
    public final void ensureBackgroundWindow(ProbeResult ref, long offset, int requestedBytes, int attempt) throws InterruptedException, ExecutionException, TimeoutException {
        long safeOffset = Math.max(0L, offset);
        int fileId = ref.fileId;
        synchronized (fileLock(fileId)) {
            ProgressWindow window = downloadWindows.get(fileId);
            long previousWindowStart = window == null
                    ? safeOffset
                    : Math.max(window.offset, window.position);
            if (window != null
                    && safeOffset >= window.offset
                    && safeOffset <= 268435456L + previousWindowStart
                    && (window.closeToEnd
                    || window.end == Long.MAX_VALUE
                    || Math.max(0L, safeOffset) + Math.max(1048576, Math.max(1, requestedBytes)) < Math.max(window.offset, window.end - 8388608L))
                    && (attempt <= 1 || window.createdAtMs + 12000L >= System.currentTimeMillis())) {
                window.recordSeek(safeOffset);
                return;
            }

            // The new window is sized by chooseWindowSize, then DownloadFile runs at priority 32
            // without the synchronous flag. The wait of up to 15 s covers only TDLib's reply to
            // the command.
            long limit = chooseWindowSize(ref, safeOffset, requestedBytes);
            sendRequest(new TdApi.DownloadFile(fileId, 32, safeOffset, limit, false))
                    .get(15L, TimeUnit.SECONDS);
            // The new window replaces the old record, so later reads measure against this range
            // and start time.
            ProgressWindow next = new ProgressWindow(safeOffset, limit, System.currentTimeMillis(), false);
            downloadWindows.put(fileId, next);
            MediaDatabaseUtils.logInfoAndReport(
                    appContext,
                    "LORVALOR_TDLIB",
                    "tdlib_stream_background_started",
                    "tdFileId=" + fileId
                            + " offset=" + safeOffset
                            + " limit=" + limit
                            + " endOffset=" + next.end
                            + " requestedBytes=" + requestedBytes
                            + " attempt=" + attempt
                            + " referenceOffset=" + previousWindowStart
                            + " previousBounded=" + (window != null && window.closeToEnd)
                            + " restart=" + (window != null)
            );
        }
    }

    /**
     * Budget-limited form of canFetchMessage. A budget under 100 ms gives false without a request,
     * and the wait is at least 150 ms.
     */
    public final boolean canFetchMessageWithin(long chatId, long messageId, long budgetMs) {
        if (chatId != 0L && messageId != 0L && budgetMs >= 100L) {
            try {
                return sendRequest(new TdApi.GetMessage(chatId, messageId))
                        .get(Math.max(150L, budgetMs), TimeUnit.MILLISECONDS) instanceof TdApi.Message;
            } catch (Exception exception) {
                statusText(exception);
                return false;
            }
        }
        return false;
    }

    /**
     * Adds up to 1000 chat ids from the given list to knownChats. A failure or a non-Chats reply
     * leaves the set unchanged.
     */
    public final void loadChatIds(TdApi.ChatList chatList) {
        try {
            TdApi.Object object = sendRequest(new TdApi.GetChats(chatList, 1000)).get(15L, TimeUnit.SECONDS);
            if (!(object instanceof TdApi.Chats) || ((TdApi.Chats) object).chatIds == null) {
                return;
            }
            for (long chatId : ((TdApi.Chats) object).chatIds) {
                knownChats.add(chatId);
            }
        } catch (Exception exception) {
            exception.getMessage();
        }
    }

    /**
     * Clears the pending number and the future first, so a late update cannot complete a future
     * that was already failed. It wraps the message in an IllegalStateException when no error is
     * given.
     */
    public final void failAuth(String message, Throwable error) {
        CompletableFuture<String> future = authFuture;
        phoneNumber = "";
        authFuture = null;
        if (future != null && !future.isDone()) {
            future.completeExceptionally(error == null ? new IllegalStateException(message) : error);
        }
    }

    /**
     * Uploads a backup file as a document. A chat id of 0 targets Saved Messages, and any other id
     * must pass ensureChannelAccessible. The caption is a list of "key: value" lines.
     * filterBackupCandidates later matches its "telegram_user_id:" and "user_uuid:" lines to find
     * this user's backups. Returns the id of the message TDLib reports.
     */
    public final long sendBackupMessage(long chatId, File encryptedFile, BackupResult result) throws InterruptedException, ExecutionException, TimeoutException {
        ensureStarted(appContext);
        awaitReady(30000L);
        if (encryptedFile == null || !encryptedFile.exists() || encryptedFile.length() == 0L) {
            throw new IllegalStateException("Database stato app mancante o vuoto.");
        }
        if (chatId == 0L) {
            chatId = savedMessagesChatId();
        } else {
            ensureChannelAccessible(chatId);
        }
        String caption;
        if (result == null) {
            // Without a BackupResult, the caption holds only the marker line, the file name and
            // the encrypted size.
            caption = "lorvalor-tv-user-backup-v2\nfile: " + encryptedFile.getName() + "\nsize_encrypted: " + encryptedFile.length();
        } else {
            long encryptedSize = encryptedFile.length();
            BackupIdentity identity = result.identity;
            String telegramUserId = identity.telegramUserId;
            // key_scope is "legacy" when the identity has no Telegram user id, and "telegram_user"
            // otherwise.
            caption = "lorvalor-tv-user-backup-v2\n"
                    + "backup_uuid: " + result.backupUuid + "\n"
                    + "user_uuid: " + identity.userUuid + "\n"
                    + "telegram_user_id: " + telegramUserId + "\n"
                    + "key_scope: " + (TextUtils.isEmpty(telegramUserId) ? "legacy" : "telegram_user") + "\n"
                    + "license_hash: " + identity.licenseHash + "\n"
                    + "device_hash: " + identity.deviceHash + "\n"
                    + "username: " + identity.username + "\n"
                    + "plain_size: " + result.plainSize + "\n"
                    + "encrypted: 1\n"
                    + "created_at: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + "\n"
                    + "file: " + result.file.getName() + "\n"
                    + "size_encrypted: " + encryptedSize;
        }
        TdApi.InputMessageDocument inputMessage = new TdApi.InputMessageDocument(
                new TdApi.InputFileLocal(encryptedFile.getAbsolutePath()),
                null,
                true,
                new TdApi.FormattedText(caption, null)
        );
        TdApi.Object object = sendRequest(new TdApi.SendMessage(chatId, null, null, null, null, inputMessage))
                .get(180L, TimeUnit.SECONDS);
        if (!(object instanceof TdApi.Message)) {
            throw new IllegalStateException("TDLib non ha restituito il messaggio di backup.");
        }
        return ((TdApi.Message) object).id;
    }

    /**
     * Waits up to 20 s for the message and extracts its media file. Timeouts are logged, and every
     * failure gives null so callers can try another id.
     */
    public final TdApi.File fetchFileFromMessage(long chatId, long messageId) {
        try {
            TdApi.Object messageObject = sendRequest(new TdApi.GetMessage(chatId, messageId))
                    .get(20L, TimeUnit.SECONDS);
            if (messageObject instanceof TdApi.Message) {
                return getFileFromMessage((TdApi.Message) messageObject);
            }
        } catch (TimeoutException exception) {
            Log.w("TelegramDirect", "Timeout getMessage chat=" + chatId + " msg=" + messageId);
        } catch (Exception exception) {
            exception.getMessage();
        }
        return null;
    }

    /**
     * Uploads a diagnostic log to Saved Messages only, with a default caption when none is given.
     * It waits for the session first and rejects a missing or empty file.
     */
    public final long sendDebugLog(File logFile, String caption) throws InterruptedException, ExecutionException, TimeoutException {
        ensureStarted(appContext);
        awaitReady(30000L);
        if (!logFile.exists() || logFile.length() == 0L) {
            throw new IllegalStateException("Log diagnostico mancante o vuoto.");
        }
        long targetChatId = savedMessagesChatId();
        TdApi.InputMessageDocument inputMessage = new TdApi.InputMessageDocument(
                new TdApi.InputFileLocal(logFile.getAbsolutePath()),
                null,
                true,
                new TdApi.FormattedText(caption == null ? "lorvalor-tv-debug-log" : caption, null)
        );
        TdApi.Object object = sendRequest(new TdApi.SendMessage(targetChatId, null, null, null, null, inputMessage))
                .get(180L, TimeUnit.SECONDS);
        if (!(object instanceof TdApi.Message)) {
            throw new IllegalStateException("TDLib non ha restituito il messaggio log.");
        }
        return ((TdApi.Message) object).id;
    }

    /**
     * Sends the stored number only while TDLib is waiting for one. Success does nothing here,
     * because onUpdate completes the future when the code prompt arrives. A failure fails the
     * future only if it is still the one that was current when the number was sent.
     */
    public final void sendPendingPhoneNumber() {
        if (authState == 1 && !TextUtils.isEmpty(phoneNumber)) {
            String phone = phoneNumber;
            CompletableFuture<String> future = authFuture;
            phoneNumber = "";
            sendRequest(new TdApi.SetAuthenticationPhoneNumber(phone, null))
                    .whenComplete(
                            (result, error) -> {
                                if (error == null) {
                                    return;
                                }
                                synchronized (lock) {
                                    if (authFuture == future && future != null && !future.isDone()) {
                                        authFuture = null;
                                        future.completeExceptionally(error);
                                    }
                                }
                            }
                    );
        }
    }

    /**
     * Polls how many contiguous bytes TDLib has on disk from the offset, aiming for
     * min(expectedBytes, 1 MiB) and at least 1. It returns the target as soon as the prefix
     * reaches it. It sleeps 80, 100, 120 ms and so on between polls, capped at 500 ms; eight polls
     * sleep 1.2 s in total. When polls run out, it logs and returns the partial prefix, or 0 if
     * none.
     */
    public final int readDownloadedPrefix(long offset, int fileId, int expectedBytes, int attempts) throws InterruptedException, ExecutionException, TimeoutException {
        int target = Math.max(1, Math.min(expectedBytes, 1048576));
        int attemptCount = Math.max(1, attempts);
        long lastPrefix = 0L;
        for (int index = 0; index < attemptCount; index++) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Attesa chunk Telegram interrotta");
            }
            TdApi.Object object = sendRequest(new TdApi.GetFileDownloadedPrefixSize(fileId, offset))
                    .get(10L, TimeUnit.SECONDS);
            if (object instanceof TdApi.FileDownloadedPrefixSize) {
                lastPrefix = Math.max(0L, ((TdApi.FileDownloadedPrefixSize) object).size);
                if (lastPrefix >= target) {
                    return target;
                }
            }
            Thread.sleep(Math.min(500L, index * 20L + 80L));
        }
        Context context = appContext;
        if (context != null) {
            LorvalorSupport.appendDebugLog(
                    context,
                    "telegram_downloaded_prefix_empty",
                    "fileId=" + fileId
                            + " offset=" + offset
                            + " requestedBytes=" + target
                            + " prefixBytes=" + lastPrefix,
                    null
            );
        }
        return lastPrefix > 0L ? (int) Math.min(target, lastPrefix) : 0;
    }

    /**
     * The deadline is at least 1 s. It throws IllegalStateException with the status text while
     * login waits on the user (number, code or password) or the session is closed, so callers do
     * not block on a login that will not finish on its own. Only state 0 and transient states keep
     * it polling every 120 ms.
     */
    public final void awaitReady(long timeoutMs) throws InterruptedException, TimeoutException {
        ensureStarted(appContext);
        long deadline = Math.max(1000L, timeoutMs) + System.currentTimeMillis();
        while (!ready && System.currentTimeMillis() < deadline) {
            int state = authState;
            if (state == 2 || state == 3 || state == 1 || state == 5) {
                throw new IllegalStateException(statusMessage);
            }
            Thread.sleep(120L);
        }
        if (!ready) {
            throw new TimeoutException("Telegram non pronto: " + statusMessage);
        }
    }

    /**
     * Returns the chat ids that failed, each chat checked once. A chat fails if
     * ensureChannelAccessible throws, or if its message can be fetched neither by the given id nor
     * by the converted alternative. Exceptions are caught per chat, so one failure does not stop
     * the others.
     */
    public final ArrayList<Long> checkChannelsAccessible(ArrayList<ChatTarget2> refs) throws InterruptedException, TimeoutException {
        ensureStarted(appContext);
        awaitReady(30000L);
        ArrayList<Long> unavailable = new ArrayList<>();
        HashSet<Long> seen = new HashSet<>();
        if (refs == null) {
            return unavailable;
        }
        for (ChatTarget2 ref : refs) {
            if (ref == null) continue;
            long chatId = ref.parseChatIdRef();
            if (chatId != 0L && seen.add(chatId)) {
                try {
                    ensureChannelAccessible(chatId);
                    long messageChatId = ref.parseChatIdRef();
                    long messageId = ref.parseMessageId();
                    if (messageChatId != 0L && messageId != 0L) {
                        // TDLib message ids are server ids shifted left by 20 bits.
                        long serverMessageId;
                        // Example: a server id of 42 is first tried as 42 × 1048576 = 44040192,
                        // then as 42. An id that is already a multiple of 1048576 is also tried
                        // divided back. Any other id gets a single attempt.
                        if (messageId > 0L && messageId < 1048576L) {
                            serverMessageId = messageId;
                            messageId = 1048576L * messageId;
                        } else if (messageId > 0L && messageId % 1048576L == 0L) {
                            serverMessageId = messageId / 1048576L;
                        } else {
                            serverMessageId = 0L;
                        }
                        // The chat fails only if the first fetch fails and either there is no
                        // distinct alternative id or the alternative fetch also fails.
                        if (!canFetchMessage(messageChatId, messageId)
                                && (serverMessageId == 0L || serverMessageId == messageId || !canFetchMessage(messageChatId, serverMessageId))) {
                            inaccessibleChats.add(chatId);
                            throw new IllegalStateException("Messaggio Telegram non accessibile dall'account Android");
                        }
                    }
                } catch (Exception exception) {
                    unavailable.add(chatId);
                    Log.w("TelegramDirect", "Direct channel unavailable chat=" + chatId + " err=" + statusText(exception));
                }
            }
        }
        return unavailable;
    }

    /**
     * Like checkChannelsAccessible, but the whole pass shares one budget of at least 750 ms. The
     * readiness wait of up to 2 s comes out of that budget. Refs reached after the deadline are
     * skipped and not reported. A missing message id counts as available.
     */
    public final ArrayList<Long> checkChannelsAccessibleFast(long budgetMs, ArrayList<ChatTarget2> refs) throws InterruptedException, TimeoutException {
        ensureStarted(appContext);
        long budget = Math.max(750L, budgetMs);
        long deadline = System.currentTimeMillis() + budget;
        awaitReady(Math.min(2000L, budget));
        ArrayList<Long> unavailable = new ArrayList<>();
        HashSet<Long> seen = new HashSet<>();
        if (refs == null) {
            return unavailable;
        }
        for (ChatTarget2 ref : refs) {
            if (ref == null || System.currentTimeMillis() >= deadline) continue;
            long chatId = ref.parseChatIdRef();
            if (chatId == 0L || !seen.add(chatId)) continue;
            try {
                long remainingMs = deadline - System.currentTimeMillis();
                if (!knownChats.contains(chatId)) {
                    // An unknown chat needs at least 250 ms left and gets at most 1.2 s for
                    // GetChat. Passing adds it to knownChats without the full preload.
                    if (remainingMs < 250L || !isChatReachableWithin(chatId, Math.min(1200L, remainingMs))) {
                        unavailable.add(chatId);
                        Log.w("TelegramDirect",
                                "Fast direct channel check unavailable chat=" + chatId + " remainingMs="
                                        + Math.max(0L, remainingMs));
                        continue;
                    }
                    knownChats.add(chatId);
                }
                long messageRemainingMs = deadline - System.currentTimeMillis();
                // With under 250 ms left, the message check is skipped and execution falls through
                // to report the chat unavailable.
                if (messageRemainingMs >= 250L) {
                    long messageBudget = Math.min(1500L, messageRemainingMs);
                    long messageChatId = ref.parseChatIdRef();
                    long serverMessageId = ref.parseMessageId();
                    if (messageChatId == 0L || serverMessageId == 0L) {
                        continue;
                    }
                    long tdMessageId;
                    if (serverMessageId > 0L && serverMessageId < 1048576L) {
                        tdMessageId = 1048576L * serverMessageId;
                    } else if (serverMessageId > 0L && serverMessageId % 1048576L == 0L) {
                        tdMessageId = serverMessageId;
                        serverMessageId = serverMessageId / 1048576L;
                    } else {
                        tdMessageId = serverMessageId;
                        serverMessageId = 0L;
                    }
                    boolean hasAlternative = serverMessageId != 0L && serverMessageId != tdMessageId;
                    // With a distinct alternative id, the budget is split: 1500 ms gives 750 ms
                    // for each try, while 400 ms gives 250 ms for each because of the minimum.
                    long firstBudget = hasAlternative ? Math.max(250L, messageBudget / 2L) : messageBudget;
                    if (canFetchMessageWithin(messageChatId, tdMessageId, firstBudget)) {
                        continue;
                    }
                    long secondBudget = Math.max(250L, messageBudget - firstBudget);
                    if (hasAlternative && canFetchMessageWithin(messageChatId, serverMessageId, secondBudget)) {
                        continue;
                    }
                }
                unavailable.add(chatId);
                Log.w("TelegramDirect",
                        "Fast direct message check unavailable chat=" + chatId + " remainingMs="
                                + Math.max(0L, messageRemainingMs));
            } catch (Exception exception) {
                unavailable.add(chatId);
                Log.w("TelegramDirect", "Fast direct channel check failed chat=" + chatId + " err=" + statusText(exception));
            }
        }
        return unavailable;
    }

    public final boolean isReady() {
        return ready;
    }

    /**
     * Checks the fixed updates channel. If it is not reachable, it joins through the invite link,
     * waiting up to 35 s. If the join reply is not a Chat, it preloads chat lists and checks
     * again, throwing when the channel is still unreachable.
     */
    public final void joinUpdatesChannel() throws InterruptedException, ExecutionException, TimeoutException {
        ensureStarted(appContext);
        awaitReady(30000L);
        if (isChatReachable(-1004398994416L)) {
            knownChats.add(-1004398994416L);
            return;
        }

        if (TextUtils.isEmpty("https://t.me/+exampleInviteLink")) {
            throw new IllegalStateException("Link invito aggiornamenti mancante.");
        }

        TdApi.Object joinResult = sendRequest(new TdApi.JoinChatByInviteLink("https://t.me/+exampleInviteLink"))
                .get(35L, TimeUnit.SECONDS);
        if (joinResult instanceof TdApi.Chat) {
            knownChats.add(((TdApi.Chat) joinResult).id);
            return;
        }

        preloadChats();
        if (!isChatReachable(-1004398994416L)) {
            throw new IllegalStateException("Impossibile entrare nel canale aggiornamenti.");
        }
        knownChats.add(-1004398994416L);
    }

    /**
     * Scans the last 50 messages of the updates channel for APK documents whose caption marks an
     * update. A version_code above 0 is required, and min_sdk, which defaults to 25, must not
     * exceed the device SDK. Among updates newer than currentVersionCode, the highest version code
     * is returned, or null when there is none.
     */
    public final UpdateInfo findLatestAppUpdate(int currentVersionCode) throws InterruptedException, ExecutionException, TimeoutException {
        ensureStarted(appContext);
        awaitReady(30000L);
        ensureChannelAccessible(-1004398994416L);
        TdApi.Object object = sendRequest(
                new TdApi.GetChatHistory(-1004398994416L, 0L, 0, 50, false)
        ).get(35L, TimeUnit.SECONDS);
        if (!(object instanceof TdApi.Messages) || ((TdApi.Messages) object).messages == null) {
            return null;
        }

        ArrayList<UpdateInfo> updates = new ArrayList<>();
        for (TdApi.Message message : ((TdApi.Messages) object).messages) {
            UpdateInfo update = null;
            if (message != null && message.content instanceof TdApi.MessageDocument) {
                TdApi.MessageDocument content = (TdApi.MessageDocument) message.content;
                if (content.document != null && content.document.document != null) {
                    String fileName = content.document.fileName == null ? "" : content.document.fileName.trim();
                    if (fileName.toLowerCase(Locale.ROOT).endsWith(".apk")) {
                        String caption = content.caption != null && content.caption.text != null
                                ? content.caption.text
                                : "";
                        ConcurrentHashMap<String, String> values = new ConcurrentHashMap<>();
                        // Each caption line splits at its first colon, so values may hold colons.
                        // Keys are lowercased with "-" turned into "_", so "Version-Code: 42" is
                        // stored as version_code=42.
                        for (String line : caption.split("\\r?\\n")) {
                            if (line == null) continue;
                            int separator = line.indexOf(':');
                            if (separator <= 0) continue;
                            String key = line.substring(0, separator).trim().toLowerCase(Locale.ROOT).replace('-', '_');
                            String value = line.substring(separator + 1).trim();
                            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                                values.put(key, value);
                            }
                        }
                        if (caption.toLowerCase(Locale.ROOT).contains("lorvalor_apk_update")
                                || "lorvalor_apk_update".equalsIgnoreCase(values.get("type"))) {
                            int versionCode = 0;
                            try {
                                // A missing key throws NullPointerException inside the try, which
                                // leaves versionCode at 0 and rejects the file.
                                versionCode = Integer.parseInt(values.get("version_code").trim());
                            } catch (Exception ignored) {
                            }
                            int minSdk = 25;
                            try {
                                minSdk = Integer.parseInt(values.get("min_sdk").trim());
                            } catch (Exception ignored) {
                            }
                            if (versionCode > 0 && minSdk <= Build.VERSION.SDK_INT) {
                                TdApi.File apkFile = content.document.document;
                                update = new UpdateInfo(
                                        apkFile.id,
                                        fileName,
                                        message.id,
                                        knownFileSize(apkFile, 0L),
                                        versionCode,
                                        values.get("version_name"),
                                        values.get("sha256")
                                );
                            }
                        }
                    }
                }
            }
            if (update != null && update.versionCode > currentVersionCode) {
                updates.add(update);
            }
        }
        if (updates.isEmpty()) {
            return null;
        }
        updates.sort((left, right) -> Integer.compare(right.versionCode, left.versionCode));
        return updates.get(0);
    }

    /**
     * Runs the same choice as fetchDatabase over up to 500 messages, but returns only metadata and
     * the candidate summary without downloading anything.
     */
    public final DatabaseCandidateInfo findDatabaseCandidate(long chatId, String selectedName, boolean noMusicRequired, boolean musicOnlyRequired) throws InterruptedException, ExecutionException, TimeoutException {
        ensureStarted(appContext);
        awaitReady(30000L);
        ensureChannelAccessible(chatId);
        String selectedNameSafe = selectedName == null ? "" : selectedName.trim();
        ArrayList<TdApi.Message> messages = fetchHistory(500, chatId);
        if (messages.isEmpty()) {
            throw new IllegalStateException("Nessun messaggio disponibile nel canale DB.");
        }
        DatabaseCandidatePick pick = selectDatabaseCandidate(messages, selectedNameSafe, noMusicRequired, musicOnlyRequired);
        TelegramFile candidate = pick.candidate;
        return new DatabaseCandidateInfo(candidate.messageId, candidate.size, candidate.name, pick.summary, candidate.caption, candidate.encrypted);
    }

    /**
     * Requires an already ready session and throws at once otherwise, without waiting. Lists the
     * main chat list, which TDLib uses when the list is null, checks each chat with its own
     * GetChat and GetUser, and keeps bots that have a username. Failing chats are skipped. The
     * result is sorted by title, ignoring case.
     */
    public final ArrayList<UserLabel> listPrivateBots() throws InterruptedException, ExecutionException, TimeoutException {
        ensureStarted(appContext);
        if (!ready) {
            throw new IllegalStateException("Telegram non pronto: " + statusMessage);
        }
        TdApi.Object object = sendRequest(new TdApi.GetChats(null, 1000)).get(20L, TimeUnit.SECONDS);
        ArrayList<UserLabel> bots = new ArrayList<>();
        if (!(object instanceof TdApi.Chats)) {
            return bots;
        }
        long[] chatIds = ((TdApi.Chats) object).chatIds;
        if (chatIds == null) {
            return bots;
        }
        for (long chatId : chatIds) {
            try {
                TdApi.Object chatObject = sendRequest(new TdApi.GetChat(chatId)).get(8L, TimeUnit.SECONDS);
                if (chatObject instanceof TdApi.Chat) {
                    UserLabel bot = toBotEntry((TdApi.Chat) chatObject);
                    if (bot != null) {
                        bots.add(bot);
                    }
                }
            } catch (Exception exception) {
                exception.getMessage();
            }
        }
        bots.sort((left, right) -> left.title.compareToIgnoreCase(right.title));
        return bots;
    }

    /**
     * Same scan as listPrivateBots, but keeps supergroups flagged as channels and leaves the
     * username empty.
     */
    public final ArrayList<UserLabel> listChannels() throws InterruptedException, ExecutionException, TimeoutException {
        ensureStarted(appContext);
        if (!ready) {
            throw new IllegalStateException("Telegram non pronto: " + statusMessage);
        }
        TdApi.Object object = sendRequest(new TdApi.GetChats(null, 1000)).get(20L, TimeUnit.SECONDS);
        ArrayList<UserLabel> channels = new ArrayList<>();
        if (!(object instanceof TdApi.Chats)) {
            return channels;
        }
        long[] chatIds = ((TdApi.Chats) object).chatIds;
        if (chatIds == null) {
            return channels;
        }
        for (long chatId : chatIds) {
            try {
                TdApi.Object chatObject = sendRequest(new TdApi.GetChat(chatId)).get(8L, TimeUnit.SECONDS);
                if (chatObject instanceof TdApi.Chat) {
                    TdApi.Chat chat = (TdApi.Chat) chatObject;
                    boolean isChannel = chat.type instanceof TdApi.ChatTypeSupergroup
                            && ((TdApi.ChatTypeSupergroup) chat.type).isChannel;
                    if (isChannel) {
                        channels.add(new UserLabel(chat.id, chat.title, ""));
                    }
                }
            } catch (Exception exception) {
                exception.getMessage();
            }
        }
        channels.sort((left, right) -> left.title.compareToIgnoreCase(right.title));
        return channels;
    }

    /**
     * Reads history from newest to older in pages of up to 100, stopping at limit messages. The
     * page cap is max(12, min(60, ceil(limit/100) + 2)): 500 allows 12 pages, 5000 allows 52. The
     * seen set drops any message repeated across pages.
     */
    public final ArrayList<TdApi.Message> fetchHistory(int limit, long chatId) throws InterruptedException, ExecutionException, TimeoutException {
        ArrayList<TdApi.Message> messages = new ArrayList<>();
        HashSet<Long> seen = new HashSet<>();
        int remaining = Math.max(1, limit);
        int maxPages = Math.max(12, Math.min(60, ((remaining + 99) / 100) + 2));
        long fromMessageId = 0L;
        for (int page = 0; page < maxPages && remaining > 0; page++) {
            int requestLimit = Math.min(100, remaining);
            TdApi.Object object = sendRequest(new TdApi.GetChatHistory(chatId, fromMessageId, 0, requestLimit, false))
                    .get(35L, TimeUnit.SECONDS);
            if (!(object instanceof TdApi.Messages)) {
                break;
            }
            TdApi.Message[] messageArray = ((TdApi.Messages) object).messages;
            if (messageArray == null || messageArray.length == 0) {
                break;
            }
            long lastMessageId = fromMessageId;
            int added = 0;
            for (TdApi.Message message : messageArray) {
                if (message == null) continue;
                lastMessageId = message.id;
                if (seen.add(message.id)) {
                    messages.add(message);
                    added++;
                    remaining--;
                    if (remaining <= 0) break;
                }
            }
            // Stops when a page adds nothing new or the oldest id did not move, so a chat start or
            // a repeating reply cannot loop forever.
            if (added == 0 || lastMessageId == fromMessageId) {
                return messages;
            }
            fromMessageId = lastMessageId;
        }
        return messages;
    }

    /**
     * Increments the file's counter and returns the new value; the first call gives 1. Guarded
     * reads that recorded an older value throw InterruptedException at their next
     * checkSeekGeneration.
     */
    public final long cancelStreamGeneration(int fileId, String reason) {
        long generation = streamGenerations.computeIfAbsent(fileId, ignored -> new AtomicLong()).incrementAndGet();
        MediaDatabaseUtils.logInfoAndReport(
                appContext,
                "LORVALOR_TDLIB",
                "tdlib_stream_cancel_generation",
                "tdFileId=" + fileId + " generation=" + generation + " reason=" + reason
        );
        return generation;
    }

    /**
     * Each listener's activity gets the current text and ready flag. Exceptions are swallowed per
     * listener so one broken activity does not block the rest. Some callers invoke this while
     * holding lock.
     */
    public final void notifyStatusListeners() {
        for (MainActivityCallback callback : statusListeners) {
            try {
                String status = statusText();
                boolean currentReady = ready;
                MainActivity.applyTelegramStatus(callback.activity, status, currentReady);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * First asks TDLib to load pages of the default, main and archive lists, then reads the ids of
     * each list into knownChats. Loading comes first so the id listing sees as many chats as TDLib
     * could fetch.
     */
    public final void preloadChats() {
        int before = knownChats.size();
        loadChatPages(null);
        loadChatPages(new TdApi.ChatListMain());
        loadChatPages(new TdApi.ChatListArchive());
        loadChatIds(null);
        loadChatIds(new TdApi.ChatListMain());
        loadChatIds(new TdApi.ChatListArchive());
        Log.i(
                "TelegramDirect",
                "Preload chat Telegram completato, note=" + knownChats.size()
                        + " nuove=" + Math.max(0, knownChats.size() - before)
        );
    }

    /**
     * Makes one chunk available as fast as possible while holding the file lock. If enough bytes
     * are already on disk, it returns. On a first attempt, if the running window covers the chunk,
     * it also returns. Otherwise it cancels the running download, fetches exactly the requested
     * bytes with the synchronous flag, and starts a lower-priority forward download right after
     * them.
     */
    public final void readUrgentChunk(ProbeResult ref, long offset, int requestedBytes, int attempt) throws InterruptedException, ExecutionException, TimeoutException {
        long safeOffset = Math.max(0L, offset);
        int fileId = ref.fileId;
        Object commandLock = fileLock(fileId);
        long startedMs = System.currentTimeMillis();
        synchronized (commandLock) {
            ProgressWindow existing = downloadWindows.get(fileId);
            long existingWindowStart = existing == null
                    ? safeOffset
                    : Math.max(existing.offset, existing.position);
            int directReady = 0;
            try {
                int directTarget = Math.max(1, Math.min(requestedBytes, 1048576));
                TdApi.Object object = sendRequest(new TdApi.GetFileDownloadedPrefixSize(fileId, safeOffset))
                        .get(2L, TimeUnit.SECONDS);
                if (object instanceof TdApi.FileDownloadedPrefixSize) {
                    directReady = (int) Math.min(directTarget, Math.max(0L, ((TdApi.FileDownloadedPrefixSize) object).size));
                }
            } catch (Exception ignored) {
            }
            // Callers pass at least 1 byte, so this compares the ready prefix, capped at 1 MiB,
            // with the same capped request.
            if (directReady >= Math.min(requestedBytes, 1048576)) {
                if (existing != null) {
                    existing.recordSeek(safeOffset);
                }
                MediaDatabaseUtils.logInfoAndReport(
                        appContext,
                        "LORVALOR_TDLIB",
                        "tdlib_stream_urgent_reuse_background",
                        "tdFileId=" + fileId + " offset=" + safeOffset
                                + " requestedBytes=" + requestedBytes + " attempt=" + attempt
                                + " referenceOffset=" + existingWindowStart
                                + " backgroundOffset=" + (existing == null ? -1L : existing.offset)
                                + " readyBytes=" + directReady
                                + " elapsedMs=" + (System.currentTimeMillis() - startedMs)
                );
                return;
            }
            if (existing != null) {
                long chunkStart = Math.max(0L, safeOffset);
                // A chunk is at most 1 MiB. The check below catches an overflowing sum by treating
                // the end as unbounded.
                long chunkEnd = chunkStart + Math.max(1L, Math.min(Math.max(1, requestedBytes), 1048576L));
                if (chunkEnd < chunkStart) chunkEnd = Long.MAX_VALUE;
                // Only the first attempt trusts a running window to deliver. A retry means the
                // window did not deliver in time, so it is restarted.
                if (chunkStart >= existing.offset && chunkEnd <= existing.end && attempt == 1) {
                    existing.recordSeek(safeOffset);
                    MediaDatabaseUtils.logInfoAndReport(
                            appContext,
                            "LORVALOR_TDLIB",
                            "tdlib_stream_urgent_wait_background",
                            "tdFileId=" + fileId + " offset=" + safeOffset
                                    + " requestedBytes=" + requestedBytes + " attempt=" + attempt
                                    + " backgroundOffset=" + existing.offset
                                    + " backgroundEnd=" + existing.end
                                    + " referenceOffset=" + existingWindowStart
                                    + " readyBytes=" + directReady
                                    + " elapsedMs=" + (System.currentTimeMillis() - startedMs)
                    );
                    return;
                }
            }
            boolean forwardPrefetch = false;
            // A running window, or any retry, is cancelled first so the exact request does not
            // compete with a far-away download. A cancel timeout is logged and ignored.
            if (existing != null || attempt > 1) {
                downloadWindows.remove(fileId);
                try {
                    sendRequest(new TdApi.CancelDownloadFile(fileId, false))
                            .get(750L, TimeUnit.MILLISECONDS);
                } catch (Exception cancelError) {
                    MediaDatabaseUtils.logWarnAndReport(
                            appContext,
                            "LORVALOR_TDLIB",
                            "tdlib_stream_urgent_cancel_timeout",
                            "tdFileId=" + fileId + " offset=" + safeOffset
                                    + " attempt=" + attempt + " hadWindow=" + (existing != null),
                            cancelError
                    );
                }
            }

            long exactLimit = requestedBytes;
            // With the synchronous flag, TDLib replies only after these bytes are downloaded, so
            // the 8 s timeout bounds the whole fetch.
            sendRequest(new TdApi.DownloadFile(fileId, 32, safeOffset, exactLimit, true))
                    .get(8L, TimeUnit.SECONDS);

            // Example: offset 10 MiB with 1 MiB requested gives a forward start of 11 MiB. Forward
            // prefetch runs only while that start is before a known file size, or when the size is
            // unknown.
            long nextOffset = Math.max(safeOffset, Math.max(1, requestedBytes) + safeOffset);
            long knownSize = ref.sizeBytes;
            if (knownSize <= 0L || nextOffset < knownSize) {
                forwardPrefetch = true;
            }
            long forwardLimit;
            if (forwardPrefetch) {
                forwardLimit = chooseWindowSize(ref, nextOffset, requestedBytes);
                // Priority 24 ranks below the exact chunk's 32. The future is not awaited, so the
                // lock is not held for the reply and any error is ignored.
                sendRequest(new TdApi.DownloadFile(fileId, 24, nextOffset, forwardLimit, false));
            } else {
                forwardLimit = 0L;
            }
            // Records the forward range, or, when no prefetch started, the exact chunk with true
            // as the last argument. ensureBackgroundWindow reads that flag as a bounded window.
            ProgressWindow next = new ProgressWindow(
                    forwardPrefetch ? nextOffset : safeOffset,
                    forwardPrefetch ? forwardLimit : exactLimit,
                    System.currentTimeMillis(),
                    !forwardPrefetch
            );
            next.recordSeek(safeOffset);
            downloadWindows.put(fileId, next);
            MediaDatabaseUtils.logInfoAndReport(
                    appContext,
                    "LORVALOR_TDLIB",
                    "tdlib_stream_urgent_forward_prefetch",
                    "tdFileId=" + fileId + " offset=" + safeOffset
                            + " nextOffset=" + nextOffset
                            + " nextLimit=" + forwardLimit
                            + " enabled=" + forwardPrefetch
                            + " attempt=" + attempt
            );
        }
        MediaDatabaseUtils.logInfoAndReport(
                appContext,
                "LORVALOR_TDLIB",
                "tdlib_stream_urgent_chunk_ready",
                "tdFileId=" + fileId + " offset=" + safeOffset
                        + " requestedBytes=" + requestedBytes + " attempt=" + attempt
                        + " elapsedMs=" + (System.currentTimeMillis() - startedMs)
        );
    }

    /**
     * Starts a download window at the offset without any reuse check, sized as if a 1 MiB read
     * were due. Replaces any recorded window. A non-positive file id is ignored.
     */
    public final void primeBackgroundWindow(ProbeResult ref, long offset, String reason) throws InterruptedException, ExecutionException, TimeoutException {
        if (ref.fileId <= 0) return;
        long safeOffset = Math.max(0L, offset);
        int fileId = ref.fileId;
        long startedMs = System.currentTimeMillis();
        synchronized (fileLock(fileId)) {
            long limit = chooseWindowSize(ref, safeOffset, 1048576);
            sendRequest(new TdApi.DownloadFile(fileId, 32, safeOffset, limit, false))
                    .get(15L, TimeUnit.SECONDS);
            ProgressWindow next = new ProgressWindow(safeOffset, limit, System.currentTimeMillis(), false);
            next.recordSeek(safeOffset);
            downloadWindows.put(fileId, next);
            MediaDatabaseUtils.logInfoAndReport(
                    appContext,
                    "LORVALOR_TDLIB",
                    "tdlib_stream_background_primed_window",
                    "tdFileId=" + fileId
                            + " offset=" + safeOffset
                            + " limit=" + limit
                            + " endOffset=" + next.end
                            + " reason=" + reason
            );
        }
        MediaDatabaseUtils.logInfoAndReport(
                appContext,
                "LORVALOR_TDLIB",
                "tdlib_stream_background_primed",
                "tdFileId=" + fileId
                        + " offset=" + safeOffset
                        + " reason=" + reason
                        + " elapsedMs=" + (System.currentTimeMillis() - startedMs)
        );
    }

    /**
     * Keeps this user's five newest backups, by message id, and deletes the rest in batches of 100
     * with revoke set to true. Example: 12 matching backups delete 7. Five or fewer delete
     * nothing. Returns how many ids were submitted.
     */
    public final int deleteOldBackups(long chatId, String selectedUserId) throws InterruptedException, ExecutionException, TimeoutException {
        ensureStarted(appContext);
        awaitReady(30000L);
        if (chatId == 0L) {
            chatId = savedMessagesChatId();
        } else {
            ensureChannelAccessible(chatId);
        }
        ArrayList<TdApi.Message> messages = fetchHistory(1000, chatId);
        ArrayList<TelegramFile> candidates = filterBackupCandidates(digitsOnly(selectedUserId), messages);
        if (candidates.size() <= Math.max(1, 5)) {
            return 0;
        }

        candidates.sort(Comparator.comparingLong((TelegramFile item) -> item.messageId).reversed());
        int deleted = 0;
        for (int start = Math.max(1, 5); start < candidates.size(); start += 100) {
            int end = Math.min(candidates.size(), start + 100);
            long[] ids = new long[end - start];
            for (int i = start; i < end; i++) {
                ids[i - start] = candidates.get(i).messageId;
            }
            sendRequest(new TdApi.DeleteMessages(chatId, ids, true)).get(35L, TimeUnit.SECONDS);
            deleted += ids.length;
        }
        return deleted;
    }

    /**
     * Never throws. When the session is not ready or GetMe fails, it returns empty fields plus the
     * status text. The first active username is used when the user has one.
     */
    public final Account getAccountInfo() {
        if (!ready) {
            return new Account("", "", "", "", statusText());
        }
        try {
            TdApi.Object object = sendRequest(new TdApi.GetMe()).get(12L, TimeUnit.SECONDS);
            if (object instanceof TdApi.User) {
                TdApi.User user = (TdApi.User) object;
                String firstName = user.firstName == null ? "" : user.firstName.trim();
                String lastName = user.lastName == null ? "" : user.lastName.trim();
                String fullName = (firstName + " " + lastName).trim();
                String username = user.usernames != null
                        && user.usernames.activeUsernames != null
                        && user.usernames.activeUsernames.length != 0
                        ? user.usernames.activeUsernames[0]
                        : "";
                String phone = user.phoneNumber != null ? user.phoneNumber.trim() : "";
                return new Account(String.valueOf(user.id), fullName, username, phone, "Telegram pronto");
            }
        } catch (Exception exception) {
            exception.getMessage();
        }
        return new Account("", "", "", "", statusText());
    }

    /**
     * Plain ReadFilePart with a 30 s wait. For streaming reads whose error chain says the file
     * could not be read, it re-downloads exactly the expected bytes, capped at 1 MiB, waits up to
     * eight prefix polls, and reads again with the repaired length. Other errors, non-streaming
     * errors and a repair that yields no bytes rethrow the original error.
     */
    public final TdApi.Object readFilePartWithRepair(
            ProbeResult ref,
            long offset,
            int readableBytes,
            int expectedBytes,
            boolean streaming,
            boolean urgent,
            int attempt
    ) throws InterruptedException, ExecutionException, TimeoutException {
        try {
            return sendRequest(new TdApi.ReadFilePart(ref.fileId, offset, readableBytes))
                    .get(30L, TimeUnit.SECONDS);
        } catch (Exception error) {
            if (streaming) {
                // The future surfaces the TDLib error wrapped in an ExecutionException, so the
                // whole cause chain is searched for the message.
                for (Throwable current = error; current != null; current = current.getCause()) {
                    String message = current.getMessage();
                    if (message != null && message.contains("Failed to read the file")) {
                        long repairStarted = System.currentTimeMillis();
                        int safeExpected = Math.max(1, Math.min(expectedBytes, 1048576));
                        MediaDatabaseUtils.logWarnAndReport(
                                appContext,
                                "LORVALOR_TDLIB",
                                "tdlib_stream_readfilepart_repair",
                                "tdFileId=" + ref.fileId + " offset=" + Math.max(0L, offset)
                                        + " readableBytes=" + readableBytes + " exactBytes=" + safeExpected
                                        + " urgent=" + urgent + " attempt=" + attempt
                                        + " reason=READ_FILE_PART_FAILED",
                                error
                        );
                        sendRequest(new TdApi.DownloadFile(ref.fileId, 32, Math.max(0L, offset), safeExpected, true))
                                .get(8L, TimeUnit.SECONDS);
                        int repairedReadable = readDownloadedPrefix(offset, ref.fileId, safeExpected, 8);
                        if (repairedReadable <= 0) {
                            throw error;
                        }
                        TdApi.Object data = sendRequest(new TdApi.ReadFilePart(ref.fileId, offset, repairedReadable))
                                .get(30L, TimeUnit.SECONDS);
                        MediaDatabaseUtils.logInfoAndReport(
                                appContext,
                                "LORVALOR_TDLIB",
                                "tdlib_stream_readfilepart_repair_done",
                                "tdFileId=" + ref.fileId + " offset=" + Math.max(0L, offset)
                                        + " repairedBytes=" + repairedReadable
                                        + " elapsedMs=" + (System.currentTimeMillis() - repairStarted)
                        );
                        return data;
                    }
                }
            }
            throw error;
        }
    }

    /**
     * Matches backups to this device's identity in priority order. If the caption has a Telegram
     * user id and the local one is known, that id must match. Otherwise, if the caption has a user
     * uuid and the local one is known, that uuid must match. Otherwise the file is matched loosely
     * on selectedUserId. A caption with a different id is skipped outright.
     */
    public final ArrayList<TelegramFile> filterBackupCandidates(String selectedUserId, ArrayList<TdApi.Message> messages) {
        ArrayList<TelegramFile> result = new ArrayList<>();
        String localUserUuid = "";
        String localTelegramUserId;
        try {
            // If building credentials throws, the local Telegram id becomes empty. The uuid keeps
            // whatever was read before the failure, so matching falls to the next rule.
            BackupIdentity localCredentials = TvStreamingSupport.buildAccountCredentials(appContext);
            localUserUuid = TvStreamingSupport.buildUserCredentials(appContext).userUuid;
            localTelegramUserId = localCredentials.telegramUserId;
        } catch (Exception ignored) {
            localTelegramUserId = "";
        }
        for (TdApi.Message message : messages) {
            if (message == null || message.content == null) continue;
            String name = "";
            String caption = "";
            TdApi.File file = null;
            if (message.content instanceof TdApi.MessageDocument) {
                TdApi.MessageDocument content = (TdApi.MessageDocument) message.content;
                if (content.document != null) {
                    name = content.document.fileName == null ? "" : content.document.fileName;
                    file = content.document.document;
                }
                caption = content.caption == null || content.caption.text == null ? "" : content.caption.text;
            }
            if (file == null || TextUtils.isEmpty(name)) continue;
            String lowerName = name.toLowerCase(Locale.ROOT);
            String lowerCaption = caption.toLowerCase(Locale.ROOT);
            // A name matches the first pattern only with at least 12 hex digits or dashes between
            // "backup_" and ".enc".
            boolean looksLikeBackup = lowerName.matches("backup_[0-9a-f-]{12,}\\.enc")
                    || lowerName.startsWith("backup_user_")
                    || lowerName.startsWith("backup_legacy_")
                    || lowerCaption.contains("lorvalor-tv-user-backup-v2")
                    || lowerName.contains("lorvalor_user_state")
                    || lowerCaption.contains("lorvalor-app-state-backup");
            if (!looksLikeBackup) continue;

            TelegramFile candidate = null;
            if (!TextUtils.isEmpty(localTelegramUserId) && lowerCaption.contains("telegram_user_id:")) {
                String expectedTelegramMarker = "telegram_user_id: " + localTelegramUserId;
                String expectedTelegramCompact = "telegram_user_id:" + localTelegramUserId;
                if (!lowerCaption.contains(expectedTelegramMarker.toLowerCase(Locale.ROOT))
                        && !lowerCaption.contains(expectedTelegramCompact.toLowerCase(Locale.ROOT))) {
                    continue;
                }
                // Telegram-id matches score 700 for .enc files and 500 otherwise, above every uuid
                // match (420 or 260) and every loose match (at most 300).
                int score = lowerName.endsWith(".enc") ? 700 : 500;
                long size = file.size != 0 ? file.size : file.expectedSize;
                candidate = new TelegramFile(file, name, message.id, score, true, size, caption);
            } else if (!TextUtils.isEmpty(localUserUuid) && lowerCaption.contains("user_uuid:")) {
                String expectedUserMarker = "user_uuid: " + localUserUuid;
                String expectedUserCompact = "user_uuid:" + localUserUuid;
                if (!lowerCaption.contains(expectedUserMarker.toLowerCase(Locale.ROOT))
                        && !lowerCaption.contains(expectedUserCompact.toLowerCase(Locale.ROOT))) {
                    continue;
                }
                int score = lowerName.endsWith(".enc") ? 420 : 260;
                long size = file.size != 0 ? file.size : file.expectedSize;
                candidate = new TelegramFile(file, name, message.id, score, true, size, caption);
            } else {
                String expectedName = "lorvalor_user_state_" + selectedUserId;
                if (TextUtils.isEmpty(selectedUserId)) {
                    continue;
                }
                // The loose match compares digit strings as substrings, so user "123" also matches
                // a name or caption containing "91234".
                String digitsName = digitsOnly(name + " " + caption);
                if (lowerName.contains(expectedName) || digitsName.contains(selectedUserId)) {
                    int score = lowerName.contains(expectedName) ? 200 : 100;
                    if (lowerName.endsWith(".db") || lowerName.endsWith(".sqlite") || lowerName.endsWith(".sqlite3")) {
                        score += 100;
                    }
                    long size = file.size != 0 ? file.size : file.expectedSize;
                    candidate = new TelegramFile(file, name, message.id, score, false, size, caption);
                }
            }
            if (candidate != null) {
                result.add(candidate);
            }
        }
        return result;
    }

    /**
     * Non-streaming read under the file lock, with no seek guard and with the exact fallback.
     * Requests over 1 MiB are logged and clamped to 1 MiB.
     */
    public final byte[] readRange(ProbeResult ref, long offset, int bytes) {
        if (ref.fileId <= 0) {
            throw new IllegalArgumentException("File Telegram non valido");
        }
        int requested = Math.max(1, bytes);
        int count = Math.min(requested, 1048576);
        if (requested > 1048576) {
            Context context = appContext;
            if (context != null) {
                LorvalorSupport.appendDebugLog(
                        context,
                        "telegram_read_range_clamped",
                        "fileId=" + ref.fileId + " offset=" + offset + " requestedBytes=" + requested + " clampedBytes=" + count
                                + " defaultBytes=524288 maxBytes=1048576",
                        null
                );
            }
        }
        synchronized (fileLock(ref.fileId)) {
            return readRangeInternal(ref, offset, requested, count, "telegram_read_range", false, false, true);
        }
    }

    /**
     * Gives null unless the chat is private, its user is a bot and that bot has an active
     * username. The label is the chat title, or the bot's first and last name when the title is
     * blank.
     */
    public final UserLabel toBotEntry(TdApi.Chat chat) throws InterruptedException, ExecutionException, TimeoutException {
        if (chat == null || !(chat.type instanceof TdApi.ChatTypePrivate)) {
            return null;
        }
        long userId = ((TdApi.ChatTypePrivate) chat.type).userId;
        TdApi.Object userObject = sendRequest(new TdApi.GetUser(userId)).get(8L, TimeUnit.SECONDS);
        if (!(userObject instanceof TdApi.User)) {
            return null;
        }
        TdApi.User user = (TdApi.User) userObject;
        if (!(user.type instanceof TdApi.UserTypeBot)) {
            return null;
        }
        String username = user.usernames != null
                && user.usernames.activeUsernames != null
                && user.usernames.activeUsernames.length > 0
                && user.usernames.activeUsernames[0] != null
                ? user.usernames.activeUsernames[0].trim()
                : "";
        if (TextUtils.isEmpty(username)) {
            return null;
        }
        String label = chat.title == null || chat.title.trim().isEmpty()
                ? ((user.firstName == null ? "" : user.firstName) + " " + (user.lastName == null ? "" : user.lastName)).trim()
                : chat.title.trim();
        return new UserLabel(chat.id, label, username);
    }

    /**
     * Core read loop with up to three attempts. useGenerationGuard marks streaming reads that a
     * seek may cancel. urgentRead sends the download through readUrgentChunk. exactFallback lets a
     * guarded read force an exact download when no bytes are ready. Failed attempts sleep 180, 360
     * and 540 ms. The last error is rethrown unchecked through sneakyThrow.
     */
    public final byte[] readRangeInternal(ProbeResult ref, long offset, int requestedBytes, int countBytes, String tag, boolean useGenerationGuard, boolean urgentRead, boolean exactFallback) {
        try {
            long generation;
            if (useGenerationGuard) {
                AtomicLong current = streamGenerations.get(ref.fileId);
                generation = current == null ? 0L : current.get();
            } else {
                generation = -1L;
            }
            Exception lastError = null;
            for (int attempt = 1; attempt <= 3; attempt++) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Lettura Telegram interrotta");
                }
                if (useGenerationGuard) {
                    checkSeekGeneration(ref.fileId, generation, "before_attempt");
                }
                long attemptStarted = System.nanoTime();
                try {
                    // Guarded, non-urgent reads of files with a known size of at most
                    // 4,000,000,000 bytes fetch the exact chunk directly. Only files that are
                    // larger or of unknown size use background windows.
                    boolean smallDirectRead = useGenerationGuard && !urgentRead && ref.sizeBytes > 0L && ref.sizeBytes <= 4000000000L;
                    if (useGenerationGuard && urgentRead) {
                        readUrgentChunk(ref, offset, countBytes, attempt);
                    } else if (smallDirectRead) {
                        sendRequest(new TdApi.DownloadFile(ref.fileId, 32, offset, countBytes, true))
                                .get(8L, TimeUnit.SECONDS);
                        MediaDatabaseUtils.logInfoAndReport(
                                appContext,
                                "LORVALOR_TDLIB",
                                "tdlib_stream_small_direct_chunk",
                                "tdFileId=" + ref.fileId + " offset=" + offset
                                        + " requestedBytes=" + requestedBytes
                                        + " countBytes=" + countBytes
                                        + " fileSize=" + ref.sizeBytes
                                        + " attempt=" + attempt
                        );
                    } else if (useGenerationGuard) {
                        ensureBackgroundWindow(ref, offset, countBytes, attempt);
                    } else {
                        sendRequest(new TdApi.DownloadFile(ref.fileId, 32, offset, countBytes, true))
                                .get(90L, TimeUnit.SECONDS);
                    }

                    // Prefix polls per attempt: 1 for a prefetch (guarded, no exact fallback), 10
                    // for urgent, 6 for other guarded reads, 8 for plain reads.
                    int prefixAttempts = !exactFallback && useGenerationGuard ? 1 : urgentRead ? 10 : useGenerationGuard ? 6 : 8;
                    int readable = readDownloadedPrefix(offset, ref.fileId, countBytes, prefixAttempts);
                    if (useGenerationGuard && readable > 0 && readable < countBytes) {
                        MediaDatabaseUtils.logWarnAndReport(
                                appContext,
                                "LORVALOR_TDLIB",
                                "tdlib_stream_partial_prefix",
                                "tdFileId=" + ref.fileId + " offset=" + offset
                                        + " requestedBytes=" + requestedBytes
                                        + " countBytes=" + countBytes
                                        + " readableBytes=" + readable
                                        + " urgent=" + urgentRead
                                        + " attempt=" + attempt,
                                null
                        );
                    }
                    // No bytes on a guarded read: an urgent read throws to retry, and a prefetch
                    // returns an empty array with no retry. A streaming read takes the file lock,
                    // polls twice, then fetches the exact chunk synchronously and polls up to
                    // eight more times.
                    if (readable <= 0 && useGenerationGuard) {
                        if (urgentRead) {
                            IllegalStateException timeout = new IllegalStateException("chunk urgente non disponibile entro timeout breve");
                            MediaDatabaseUtils.logWarnAndReport(
                                    appContext,
                                    "LORVALOR_TDLIB",
                                    "tdlib_stream_urgent_prefix_timeout",
                                    "tdFileId=" + ref.fileId + " offset=" + offset
                                            + " requestedBytes=" + requestedBytes
                                            + " countBytes=" + countBytes
                                            + " attempt=" + attempt,
                                    timeout
                            );
                            throw timeout;
                        }
                        if (!exactFallback) {
                            MediaDatabaseUtils.logInfoAndReport(
                                    appContext,
                                    "LORVALOR_TDLIB",
                                    "tdlib_stream_prefetch_not_ready",
                                    "tdFileId=" + ref.fileId + " offset=" + offset
                                            + " requestedBytes=" + requestedBytes
                                            + " countBytes=" + countBytes
                                            + " attempt=" + attempt
                                            + " exactFallback=false"
                            );
                            return new byte[0];
                        }
                        long fallbackStarted = System.currentTimeMillis();
                        Object commandLock = fileLock(ref.fileId);
                        long waitStarted = System.currentTimeMillis();
                        synchronized (commandLock) {
                            long commandLockWaitMs = System.currentTimeMillis() - waitStarted;
                            readable = readDownloadedPrefix(offset, ref.fileId, countBytes, 2);
                            if (readable <= 0) {
                                MediaDatabaseUtils.logWarnAndReport(
                                        appContext,
                                        "LORVALOR_TDLIB",
                                        "tdlib_stream_exact_chunk_fallback",
                                        "tdFileId=" + ref.fileId + " offset=" + offset
                                                + " requestedBytes=" + requestedBytes
                                                + " countBytes=" + countBytes
                                                + " attempt=" + attempt
                                                + " urgent=" + urgentRead
                                                + " commandLockWaitMs=" + commandLockWaitMs,
                                        null
                                );
                                sendRequest(new TdApi.DownloadFile(ref.fileId, 32, offset, countBytes, true))
                                        .get(8L, TimeUnit.SECONDS);
                                readable = readDownloadedPrefix(offset, ref.fileId, countBytes, 8);
                            }
                            MediaDatabaseUtils.logInfoAndReport(
                                    appContext,
                                    "LORVALOR_TDLIB",
                                    "tdlib_stream_exact_chunk_fallback_done",
                                    "tdFileId=" + ref.fileId + " offset=" + offset
                                            + " readableBytes=" + readable
                                            + " urgent=" + urgentRead
                                            + " commandLockWaitMs=" + commandLockWaitMs
                                            + " elapsedMs=" + (System.currentTimeMillis() - fallbackStarted)
                            );
                        }
                    }

                    // Reached when the fallback also found nothing, or for a plain read whose
                    // prefix stayed empty. The throw is caught below and retried.
                    if (readable <= 0) {
                        throw new IllegalStateException("chunk non ancora disponibile");
                    }
                    // Last seek check before reading, so a cancelled read does not fetch data for
                    // an outdated position.
                    if (useGenerationGuard) {
                        checkSeekGeneration(ref.fileId, generation, "before_read_file_part");
                    }

                    TdApi.Object data = readFilePartWithRepair(ref, offset, readable, countBytes, useGenerationGuard, urgentRead, attempt);
                    if (data instanceof TdApi.Data) {
                        byte[] payload = ((TdApi.Data) data).data == null ? new byte[0] : ((TdApi.Data) data).data;
                        // TDLib replies larger than the 1 MiB cap are refused as errors rather
                        // than passed to the player.
                        if (payload.length > 1048576) {
                            throw new IllegalStateException("TDLib ha restituito " + payload.length
                                    + " byte, oltre il massimo 1048576");
                        }
                        Context context = appContext;
                        if (context != null && (attempt > 1 || payload.length < countBytes)) {
                            LorvalorSupport.appendDebugLog(
                                    context,
                                    tag + "_result",
                                    "fileId=" + ref.fileId + " offset=" + offset
                                            + " requestedBytes=" + requestedBytes
                                            + " countBytes=" + countBytes
                                            + " readableBytes=" + readable
                                            + " payloadBytes=" + payload.length
                                            + " attempt=" + attempt,
                                    null
                            );
                        }
                        // An empty payload is retried unless only one byte was asked for.
                        if (payload.length <= 0 && countBytes > 1) {
                            lastError = new IllegalStateException("chunk vuoto");
                        } else {
                            if (useGenerationGuard) {
                                long elapsedNs = Math.max(1L, System.nanoTime() - attemptStarted);
                                // Throughput in MB/s from the nanosecond timer: 1 MiB read in 250
                                // ms logs 4.00.
                                double speedMbps = payload.length / 1024.0 / 1024.0 / (elapsedNs / 1E09);
                                MediaDatabaseUtils.logInfoAndReport(
                                        appContext,
                                        "LORVALOR_TDLIB",
                                        "tdlib_stream_read_result",
                                        "tdFileId=" + ref.fileId + " offset=" + offset
                                                + " requestedBytes=" + requestedBytes
                                                + " countBytes=" + countBytes
                                                + " payloadBytes=" + payload.length
                                                + " urgent=" + urgentRead
                                                + " attempt=" + attempt
                                                + " elapsedMs=" + (elapsedNs / 1000000L)
                                                + " speedMBps=" + String.format(Locale.US, "%.2f", speedMbps)
                                );
                            }
                            return payload;
                        }
                    } else {
                        lastError = new IllegalStateException("TDLib non ha restituito dati");
                    }
                } catch (Exception error) {
                    lastError = error;
                    // Interruption, including a seek cancel from checkSeekGeneration, restores the
                    // thread's flag and ends the loop at once, with no retry.
                    if (error instanceof InterruptedException || Thread.currentThread().isInterrupted()) {
                        Thread.currentThread().interrupt();
                        throw error;
                    }
                    if (useGenerationGuard) {
                        checkSeekGeneration(ref.fileId, generation, "after_exception");
                    }
                }
                Log.w("TelegramDirect", "readRange retry " + attempt + "/3 file=" + ref.fileId + " offset=" + offset + " count=" + countBytes + " err=" + lastError.getMessage());
                Context context = appContext;
                if (context != null) {
                    LorvalorSupport.appendDebugLog(
                            context,
                            tag + "_retry",
                            "fileId=" + ref.fileId + " offset=" + offset + " requestedBytes=" + requestedBytes + " countBytes=" + countBytes + " attempt=" + attempt + " error=" + lastError.getMessage(),
                            lastError
                    );
                    if (useGenerationGuard) {
                        MediaDatabaseUtils.logWarnAndReport(
                                appContext,
                                "LORVALOR_TDLIB",
                                "tdlib_stream_read_retry",
                                "tdFileId=" + ref.fileId + " offset=" + offset
                                        + " requestedBytes=" + requestedBytes
                                        + " countBytes=" + countBytes
                                        + " attempt=" + attempt
                                        + " error=" + lastError.getMessage(),
                                lastError
                        );
                    }
                }
                if (useGenerationGuard) {
                    checkSeekGeneration(ref.fileId, generation, "before_retry_sleep");
                }
                Thread.sleep(attempt * 180L);
            }
            throw lastError == null ? new IllegalStateException("TDLib non ha restituito dati") : lastError;
        } catch (Throwable error) {
            // Checked exceptions from the loop leave without being declared, so callers see
            // TimeoutException or InterruptedException unchanged.
            throw sneakyThrow(error);
        }
    }

    /**
     * Guarded streaming read with the exact fallback. It waits up to 45 s for one of the file's
     * four permits and throws TimeoutException when none frees up. The permit is released in
     * finally, even when the read throws.
     */
    public final byte[] readStreamRange(ProbeResult ref, long offset, int requestedBytes) throws InterruptedException, TimeoutException {
        int fileId = ref.fileId;
        if (fileId <= 0) {
            throw new IllegalArgumentException("File Telegram non valido");
        }
        int requested = Math.max(1, requestedBytes);
        int count = Math.min(requested, 1048576);
        Semaphore semaphore = streamSemaphores.computeIfAbsent(fileId, ignored -> new Semaphore(4, true));
        long waitStarted = System.currentTimeMillis();
        if (!semaphore.tryAcquire(45L, TimeUnit.SECONDS)) {
            throw new TimeoutException("TDLib streaming occupata per file=" + fileId);
        }
        long waitedMs = System.currentTimeMillis() - waitStarted;
        try {
            MediaDatabaseUtils.logInfoAndReport(
                    appContext,
                    "LORVALOR_TDLIB",
                    "tdlib_stream_read_acquired",
                    "tdFileId=" + fileId + " offset=" + offset
                            + " requestedBytes=" + requested + " countBytes=" + count
                            + " waitedMs=" + waitedMs + " permitsAvailable=" + semaphore.availablePermits()
                            + " maxParallelPerFile=4"
            );
            return readRangeInternal(ref, offset, requested, count, "telegram_stream_read_range", true, false, true);
        } finally {
            semaphore.release();
        }
    }

    /**
     * Opportunistic read. It waits only 350 ms for a permit and returns an empty array when busy.
     * With the exact fallback off, bytes not yet downloaded also give an empty array instead of
     * forcing a download.
     */
    public final byte[] prefetchRange(ProbeResult ref, long offset, int requestedBytes) throws InterruptedException {
        int fileId = ref.fileId;
        if (fileId <= 0) {
            throw new IllegalArgumentException("File Telegram non valido");
        }
        int requested = Math.max(1, requestedBytes);
        int count = Math.min(requested, 1048576);
        Semaphore semaphore = streamSemaphores.computeIfAbsent(fileId, ignored -> new Semaphore(4, true));
        long waitStarted = System.currentTimeMillis();
        if (!semaphore.tryAcquire(350L, TimeUnit.MILLISECONDS)) {
            MediaDatabaseUtils.logInfoAndReport(
                    appContext,
                    "LORVALOR_TDLIB",
                    "tdlib_stream_prefetch_skip_busy",
                    "tdFileId=" + fileId + " offset=" + offset
                            + " requestedBytes=" + requested
                            + " waitedMs=" + (System.currentTimeMillis() - waitStarted)
                            + " permitsAvailable=" + semaphore.availablePermits()
            );
            return new byte[0];
        }
        long waitedMs = System.currentTimeMillis() - waitStarted;
        try {
            MediaDatabaseUtils.logInfoAndReport(
                    appContext,
                    "LORVALOR_TDLIB",
                    "tdlib_stream_prefetch_acquired",
                    "tdFileId=" + fileId + " offset=" + offset
                            + " requestedBytes=" + requested + " countBytes=" + count
                            + " waitedMs=" + waitedMs + " permitsAvailable=" + semaphore.availablePermits()
                            + " exactFallback=false"
            );
            return readRangeInternal(ref, offset, requested, count, "telegram_stream_prefetch_range", true, false, false);
        } finally {
            semaphore.release();
        }
    }

    /**
     * Builds TDLib start parameters from the app settings. It requires a positive API id and a
     * 32-hex-digit API hash, creates tdlib/db and tdlib/files under the app files directory, and
     * chooses the local database key. Invalid credentials throw IllegalArgumentException, which
     * onUpdate turns into a failed login.
     */
    public final TdApi.SetTdlibParameters buildTdlibParameters() {
        Context context = appContext;
        if (context == null) {
            throw new IllegalStateException("TelegramDirectClient senza application context");
        }
        SharedPreferences prefs = context.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE);
        String apiIdText = prefs.getString("telegram_api_id", "");
        int apiId = 0;
        try {
            apiId = Integer.parseInt(apiIdText.trim());
        } catch (Exception ignored) {
        }
        String apiHash = prefs.getString("telegram_api_hash", "");
        if (apiHash == null) {
            apiHash = "";
        } else {
            apiHash = apiHash.trim();
        }
        // When no stored id or hash is set, a fallback from MediaDatabaseUtils.xorDecodeChars is
        // used, but only when it has the form of a 32-hex-digit hash.
        if (apiId <= 0 && MediaDatabaseUtils.xorDecodeChars().matches("[0-9a-fA-F]{32}")) {
            apiId = 123456;
        }
        if (TextUtils.isEmpty(apiHash) && MediaDatabaseUtils.xorDecodeChars().matches("[0-9a-fA-F]{32}")) {
            apiHash = MediaDatabaseUtils.xorDecodeChars();
        }
        if (apiId <= 0) {
            throw new IllegalArgumentException("API ID non valido: deve essere un numero positivo.");
        }
        if (!apiHash.matches("[0-9a-fA-F]{32}")) {
            throw new IllegalArgumentException("API Hash non valido: deve avere 32 caratteri esadecimali.");
        }

        File root = new File(context.getFilesDir(), "tdlib");
        File databaseDirectory = new File(root, "db");
        File filesDirectory = new File(root, "files");
        databaseDirectory.mkdirs();
        filesDirectory.mkdirs();

        String encoded = prefs.getString("telegram_db_key", "");
        byte[] databaseKey;
        // A stored key starting with "b64:" is Base64-decoded. Any other stored text is used as
        // its UTF-8 bytes.
        if (!TextUtils.isEmpty(encoded)) {
            if (encoded.startsWith("b64:")) {
                try {
                    databaseKey = Base64.decode(encoded.substring(4), Base64.NO_WRAP);
                } catch (Exception exception) {
                    // A malformed Base64 value falls back to the whole stored text, prefix
                    // included, as key bytes.
                    databaseKey = encoded.getBytes(StandardCharsets.UTF_8);
                }
            } else {
                databaseKey = encoded.getBytes(StandardCharsets.UTF_8);
            }
        } else {
            String[] existing = databaseDirectory.list();
            if (databaseDirectory.exists() && existing != null && existing.length > 0) {
                // Databases created before a random key was stored keep the legacy key.
                databaseKey = "lorvalor-tv".getBytes(StandardCharsets.UTF_8);
            } else {
                // First start with an empty database directory: a random 32-byte key is created
                // and saved as "b64:..." so later starts reuse it.
                databaseKey = new byte[32];
                new SecureRandom().nextBytes(databaseKey);
                prefs.edit().putString("telegram_db_key", "b64:" + Base64.encodeToString(databaseKey, Base64.NO_WRAP)).apply();
            }
        }

        // The flags are, in order: test data center off, file, chat-info and message databases on,
        // secret chats off.
        return new TdApi.SetTdlibParameters(
                false,
                databaseDirectory.getAbsolutePath(),
                filesDirectory.getAbsolutePath(),
                databaseKey,
                true,
                true,
                true,
                false,
                apiId,
                apiHash,
                Locale.getDefault().getLanguage(),
                "Lorvalor TV",
                "Android " + Build.VERSION.RELEASE,
                "telegram-alpha"
        );
    }

    /**
     * Urgent guarded read with no semaphore, so a read after a seek is never queued behind
     * prefetches. readUrgentChunk inside the loop serializes it with the file lock instead.
     */
    public final byte[] readUrgentRange(ProbeResult ref, long offset, int requestedBytes) {
        int fileId = ref.fileId;
        if (fileId <= 0) {
            throw new IllegalArgumentException("File Telegram non valido");
        }
        int requested = Math.max(1, requestedBytes);
        int count = Math.min(requested, 1048576);
        MediaDatabaseUtils.logInfoAndReport(
                appContext,
                "LORVALOR_TDLIB",
                "tdlib_stream_urgent_read",
                "tdFileId=" + fileId + " offset=" + Math.max(0L, offset)
                        + " requestedBytes=" + requested + " countBytes=" + count
        );
        return readRangeInternal(ref, offset, requested, count, "telegram_stream_urgent_read_range", true, true, true);
    }

    /**
     * Bumps the seek generation first so in-flight reads abort, then forgets the window and asks
     * TDLib to cancel without waiting for the reply. Errors are only logged.
     */
    public final void cancelDownload(int fileId) {
        if (fileId <= 0) return;
        try {
            cancelStreamGeneration(fileId, "async_cancel_download");
            downloadWindows.remove(fileId);
            sendRequest(new TdApi.CancelDownloadFile(fileId, false));
        } catch (Exception error) {
            Log.w("TelegramDirect", "cancelDownload failed file=" + fileId, error);
        }
    }

    /**
     * Opens the bot by public username and registers the app with "/login tdapk media=<id>". After
     * a 650 ms pause it sends the file request and polls the bot chat for up to 120 s. Each poll
     * collects media parts tagged with TDLIB markers, keyed by part index. It returns them in
     * index order once enough arrive, and throws on a recognised bot error reply.
     */
    public final ArrayList<ChatTarget2> requestBotDelivery(String botUsername, String command, long mediaId, int parts, ResultCallback callback) throws InterruptedException, ExecutionException, TimeoutException {
        String username = normalizeUsername(botUsername);
        if (TextUtils.isEmpty(username)) {
            throw new IllegalArgumentException("Bot Librerie non configurato per questa libreria");
        }
        // With a positive media id, markers must name that id. With a zero or negative id, a
        // command is required and any positive media id in a marker is accepted.
        int mediaSign = Long.compare(mediaId, 0L);
        if (mediaSign <= 0 && TextUtils.isEmpty(command)) {
            throw new IllegalArgumentException("Identificativo media mancante");
        }
        ensureStarted(appContext);
        awaitReady(30000L);
        callback.onResult(8, "Apro @" + username + "...");
        String lookup = normalizeUsername(username);
        TdApi.Object chatObject;
        long botChatId;
        if (!TextUtils.isEmpty(lookup)
                && (chatObject = sendRequest(new TdApi.SearchPublicChat(lookup)).get(25L, TimeUnit.SECONDS)) instanceof TdApi.Chat) {
            TdApi.Chat chat = (TdApi.Chat) chatObject;
            knownChats.add(chat.id);
            botChatId = chat.id;
        } else {
            botChatId = 0L;
        }
        if (botChatId == 0L) {
            throw new IllegalStateException("Non riesco ad aprire il bot @" + username);
        }
        callback.onResult(18, "Registro accesso Lorvalor TV...");
        sendTextMessage(botChatId, "/login tdapk media=" + mediaId);
        Thread.sleep(650L);
        String request = TextUtils.isEmpty(command) ? "/file tditem:" + mediaId : command.trim();
        callback.onResult(28, "Richiedo il file al bot...");
        // message.date is in seconds. Messages older than 3 s before the request are ignored, so
        // replies to earlier requests are not collected. A date of 0 passes.
        long sinceSeconds = System.currentTimeMillis() / 1000L - 3L;
        sendTextMessage(botChatId, request);
        int expectedParts = Math.max(1, parts);
        long deadline = System.currentTimeMillis() + 120000L;
        TreeMap<Integer, ChatTarget2> received = new TreeMap<>();
        int polls = 0;
        int announcedTotal = 0;
        while (System.currentTimeMillis() < deadline) {
            // Reads at least 80 recent messages, or three per expected part: 40 parts read 120.
            int historyLimit = Math.max(80, expectedParts * 3);
            TreeMap<Integer, ChatTarget2> pageParts = new TreeMap<>();
            int requestLimit = Math.max(20, historyLimit);
            polls++;
            TdApi.Object historyObject = sendRequest(new TdApi.GetChatHistory(botChatId, 0L, 0, requestLimit, false))
                    .get(35L, TimeUnit.SECONDS);
            TdApi.Message[] messages;
            com.google.android.gms.common.api.internal.BotDeliveryPage page;
            if (historyObject instanceof TdApi.Messages && (messages = ((TdApi.Messages) historyObject).messages) != null) {
                String botError = "";
                int announcedParts = 0;
                for (TdApi.Message message : messages) {
                    if (message == null) continue;
                    if (sinceSeconds > 0L) {
                        int date = message.date;
                        if (date > 0 && date < sinceSeconds) {
                            continue;
                        }
                    }
                    TdApi.MessageContent content = message.content;
                    String text;
                    if (content instanceof TdApi.MessageText) {
                        TdApi.FormattedText formatted = ((TdApi.MessageText) content).text;
                        text = formatted == null || formatted.text == null ? "" : formatted.text;
                    } else if (content instanceof TdApi.MessageVideo) {
                        TdApi.FormattedText caption = ((TdApi.MessageVideo) content).caption;
                        text = caption == null || caption.text == null ? "" : caption.text;
                    } else if (content instanceof TdApi.MessageDocument) {
                        TdApi.FormattedText caption = ((TdApi.MessageDocument) content).caption;
                        text = caption == null || caption.text == null ? "" : caption.text;
                    } else if (content instanceof TdApi.MessageAudio) {
                        TdApi.FormattedText caption = ((TdApi.MessageAudio) content).caption;
                        text = caption == null || caption.text == null ? "" : caption.text;
                    } else if (content instanceof TdApi.MessageAnimation) {
                        TdApi.FormattedText caption = ((TdApi.MessageAnimation) content).caption;
                        text = caption == null || caption.text == null ? "" : caption.text;
                    } else {
                        text = "";
                    }

                    // Only incoming text is checked for errors, and only until the first one is
                    // found. Replies without a known error phrase are ignored, so ordinary bot
                    // chatter does not abort.
                    if (!message.isOutgoing && TextUtils.isEmpty(botError)) {
                        String reply = text.trim();
                        if (!TextUtils.isEmpty(reply)) {
                            String lowerReply = reply.toLowerCase(Locale.ROOT);
                            if (!lowerReply.startsWith("errore invio file") && !lowerReply.contains("permissionerror")
                                    && !lowerReply.contains("filenotfounderror") && !lowerReply.contains("bot senza permessi")
                                    && !lowerReply.contains("utente senza accesso") && !lowerReply.contains("non autorizzato")
                                    && !lowerReply.contains("non associato alla libreria")) {
                                reply = "";
                            }
                        }
                        if (!TextUtils.isEmpty(reply)) {
                            botError = reply;
                        }
                    }

                    // Delivered parts carry a "TDLIB:<media>:<part>:<total>" marker.
                    androidx.recyclerview.widget.BotPartMarker part = null;
                    // Example: the text "ok TDLIB:77:2:3 done" yields the token "TDLIB:77:2:3",
                    // which is part 2 of 3 for media 77. Tokens without exactly four fields, or
                    // with non-positive numbers, are ignored.
                    if (!TextUtils.isEmpty(text)) {
                        String marker = mediaSign > 0 ? "TDLIB:" + mediaId + ":" : "TDLIB:";
                        int markerIndex = text.indexOf(marker);
                        if (markerIndex >= 0) {
                            String token = text.substring(markerIndex).trim();
                            int tokenEnd = 0;
                            while (tokenEnd < token.length() && !Character.isWhitespace(token.charAt(tokenEnd))) {
                                tokenEnd++;
                            }
                            if (tokenEnd > 0) {
                                token = token.substring(0, tokenEnd);
                            }
                            String[] fields = token.split(":");
                            if (fields.length == 4) {
                                try {
                                    if (mediaSign > 0 ? Long.parseLong(fields[1]) == mediaId : Long.parseLong(fields[1]) > 0L) {
                                        int partIndex = Integer.parseInt(fields[2]);
                                        int totalParts = Integer.parseInt(fields[3]);
                                        if (partIndex > 0 && totalParts > 0) {
                                            part = new androidx.recyclerview.widget.BotPartMarker();
                                            part.partIndex = partIndex;
                                            part.totalParts = totalParts;
                                        }
                                    }
                                } catch (Exception ignored) {
                                    part = null;
                                }
                            }
                        }
                    }

                    if (part != null) {
                        TdApi.File file = getFileFromMessage(message);
                        if (file != null) {
                            announcedParts = Math.max(announcedParts, part.totalParts);
                            String remoteId = file.remote == null || file.remote.id == null ? "" : file.remote.id;
                            String mimeType = "";
                            if (content instanceof TdApi.MessageVideo && ((TdApi.MessageVideo) content).video != null) {
                                TdApi.Video video = ((TdApi.MessageVideo) content).video;
                                mimeType = video.mimeType == null ? "" : video.mimeType;
                            } else if (content instanceof TdApi.MessageDocument && ((TdApi.MessageDocument) content).document != null) {
                                TdApi.Document document = ((TdApi.MessageDocument) content).document;
                                mimeType = document.mimeType == null ? "" : document.mimeType;
                            } else if (content instanceof TdApi.MessageAudio && ((TdApi.MessageAudio) content).audio != null) {
                                TdApi.Audio audio = ((TdApi.MessageAudio) content).audio;
                                mimeType = audio.mimeType == null ? "" : audio.mimeType;
                            } else if (content instanceof TdApi.MessageAnimation && ((TdApi.MessageAnimation) content).animation != null) {
                                TdApi.Animation animation = ((TdApi.MessageAnimation) content).animation;
                                mimeType = animation.mimeType == null ? "" : animation.mimeType;
                            }
                            // Parts are keyed by index, so a later entry for the same index
                            // replaces an earlier one, and received.putAll does the same across
                            // polls.
                            pageParts.put(part.partIndex, new ChatTarget2(
                                    "chat:" + botChatId,
                                    String.valueOf(message.id),
                                    remoteId,
                                    getMessageFileName(message),
                                    mimeType,
                                    knownFileSize(file, 0L)
                            ));
                        }
                    }
                }
                page = new com.google.android.gms.common.api.internal.BotDeliveryPage(pageParts, announcedParts, botError);
            } else {
                page = new com.google.android.gms.common.api.internal.BotDeliveryPage(pageParts, 0, "");
            }
            String pageError = (String) page.botError;
            if (!TextUtils.isEmpty(pageError)) {
                throw new IllegalStateException(pageError);
            }
            @SuppressWarnings("unchecked")
            TreeMap<Integer, ChatTarget2> foundParts = (TreeMap<Integer, ChatTarget2>) page.parts;
            received.putAll(foundParts);
            announcedTotal = Math.max(announcedTotal, page.announcedParts);
            // Done when the collected parts reach the larger of the caller's count and the highest
            // announced total: a caller expecting 1 part and a marker "…:1:3" waits for 3.
            int target = Math.max(expectedParts, announcedTotal);
            if (target <= 0) {
                target = 1;
            }
            if (received.size() >= target) {
                ArrayList<ChatTarget2> result = new ArrayList<>(received.values());
                callback.onResult(100, "File ricevuto dal bot.");
                Log.i("TelegramDirect", "Library bot delivery ready @" + username + " item=" + mediaId
                        + " parts=" + result.size() + " target=" + target);
                return result;
            }
            // Progress starts at 35 on the first poll and rises 5 per poll up to 92. The pause
            // grows from 1080 ms by 180 ms per poll, capped at 2.5 s.
            callback.onResult(Math.min(92, polls * 5 + 30), "Attendo il bot (" + received.size() + "/" + target + ")...");
            Thread.sleep(Math.min(2500L, polls * 180L + 900L));
        }
        throw new TimeoutException("Il bot @" + username + " non ha inviato tutte le parti richieste");
    }

    /**
     * Copies the keys first because cancelDownload removes entries from downloadWindows while this
     * loop runs.
     */
    public final void cancelAllStreams() {
        HashSet<Integer> fileIds = new HashSet<>(downloadWindows.keySet());
        int cancelled = 0;
        for (Integer fileId : fileIds) {
            if (fileId != null && fileId > 0) {
                cancelDownload(fileId);
                cancelled++;
            }
        }
        MediaDatabaseUtils.logInfoAndReport(
                appContext,
                "LORVALOR_TDLIB",
                "tdlib_cancel_streaming_downloads",
                "reason=" + MediaDatabaseUtils.sanitizeLogText("player_release") + " cancelled=" + cancelled
        );
    }

    /**
     * Clears login, caches and chat sets under the lock, then asks TDLib to close. If sending the
     * close fails, the client is dropped and restarted at once. Otherwise the Closed update
     * triggers the restart, with a 5 s watchdog in case it never arrives. With no client at all, a
     * start is scheduled directly.
     */
    public final void closeClient(MainActivity activity) {
        appContext = activity.getApplicationContext();
        Client current;
        synchronized (lock) {
            current = client;
            ready = false;
            authState = 0;
            statusMessage = current == null ? "Avvio Telegram" : "Chiudo Telegram...";
            resolvedFiles.clear();
            knownChats.clear();
            inaccessibleChats.clear();
            phoneNumber = "";
            codeMessage = "";
            passwordHint = "";
            authFuture = null;
            closing = true;
            // restarting stays true until the Closed update or the watchdog, which keeps
            // ensureStarted from creating a second client meanwhile.
            restarting = current != null;
            if (current == null) {
                client = null;
            }
            notifyStatusListeners();
        }

        if (current != null) {
            try {
                current.send(new TdApi.Close(), null);
            } catch (Exception ignored) {
                synchronized (lock) {
                    client = null;
                    restarting = false;
                }
                scheduleReconnect(0L);
            }
            // Restart anyway if TDLib did not report the close in time.
            scheduler.schedule(() -> {
                // Only a close that is still marked restarting after 5 s is treated as stalled. A
                // Closed update would already have cleared the flag and scheduled its own
                // reconnect.
                boolean stalled;
                synchronized (lock) {
                    stalled = restarting;
                    if (stalled) {
                        client = null;
                        restarting = false;
                    }
                }
                if (stalled) {
                    scheduleReconnect(0L);
                }
            }, 5L, TimeUnit.SECONDS);
            return;
        }

        scheduleReconnect(0L);
    }

    /**
     * Turns a chat, message and remote file reference into a TDLib file id and size, cached per
     * reference. It tries the message first, with the same id conversion as
     * checkChannelsAccessible, then the remote file id. It throws with whichever error is most
     * informative when neither works.
     */
    public final ProbeResult resolveFile(ChatTarget2 ref) throws InterruptedException, TimeoutException {
        ensureStarted(appContext);
        awaitReady(30000L);
        String chatRef = ref.chatRef;
        String numericRef = ref.numericRef;
        String handle = ref.fileId;
        String cacheKey = chatRef + "|" + numericRef + "|" + handle;
        ProbeResult cached = resolvedFiles.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        long chatId = ref.parseChatIdRef();
        long messageId = ref.parseMessageId();
        String label = ref.fileName;
        TdApi.File file = null;
        Exception lastMessageError = null;

        if (chatId != 0L && messageId != 0L) {
            Log.i("TelegramDirect", "Resolve Telegram chat=" + chatId + " serverMsg=" + messageId + " file=" + label);
            try {
                ensureChannelAccessible(chatId);
                // TDLib message ids are server ids shifted left by 20 bits.
                long tdMessageId;
                long alternativeMessageId;
                // Example: message 42 is fetched as 44040192 first and, if that yields no file, as
                // 42.
                if (messageId > 0L && messageId < 1048576L) {
                    tdMessageId = 1048576L * messageId;
                    alternativeMessageId = messageId;
                } else if (messageId > 0L && messageId % 1048576L == 0L) {
                    tdMessageId = messageId;
                    alternativeMessageId = messageId / 1048576L;
                } else {
                    tdMessageId = messageId;
                    alternativeMessageId = 0L;
                }
                file = fetchFileFromMessage(chatId, tdMessageId);
                if (file == null && alternativeMessageId != 0L && alternativeMessageId != tdMessageId) {
                    Log.i("TelegramDirect", "Resolve Telegram retry chat=" + chatId + " msg=" + alternativeMessageId + " file=" + label);
                    file = fetchFileFromMessage(chatId, alternativeMessageId);
                }
                if (file == null) {
                    lastMessageError = new IllegalStateException("Messaggio Telegram non risolto: chat=" + chatId + " msg=" + messageId);
                }
            } catch (Exception exception) {
                lastMessageError = exception;
                file = null;
                Log.w("TelegramDirect", "Resolve from message failed chat=" + chatId + " msg=" + messageId + " file=" + label + " err=" + statusText(lastMessageError));
            }
        }

        Exception remoteError = null;
        // The remote-id path runs only when the message path gave no file, including when it was
        // skipped because the chat or message id was 0.
        if (file == null && !TextUtils.isEmpty(handle)) {
            try {
                Log.i("TelegramDirect", "Resolve Telegram remote fileId=" + shortenId(handle) + " chat=" + chatId + " msg=" + messageId + " file=" + label);
                TdApi.Object object = sendRequest(new TdApi.GetRemoteFile(handle, null))
                        .get(20L, TimeUnit.SECONDS);
                if (object instanceof TdApi.File) {
                    file = (TdApi.File) object;
                }
            } catch (Exception exception) {
                Log.w("TelegramDirect", "Resolve from remote file failed fileId=" + shortenId(handle) + " chat=" + chatId + " msg=" + messageId + " err=" + statusText(exception));
                remoteError = exception;
            }
        }

        if (file == null) {
            Context context = appContext;
            if (context != null) {
                LorvalorSupport.appendDebugLog(
                        context,
                        "telegram_resolve_failed",
                        "channel=" + ref.chatRef
                                + " normalizedChat=" + chatId
                                + " message=" + numericRef
                                + " fileId=" + shortenId(handle)
                                + " file=" + label
                                + " messageError=" + statusText(lastMessageError)
                                + " remoteError=" + statusText(remoteError),
                        remoteError != null ? remoteError : lastMessageError
                );
            }
            // A chat marked inaccessible gets a message naming the channel, since the file cannot
            // be reached through it.
            if (chatId != 0L && inaccessibleChats.contains(chatId)) {
                throw new IllegalStateException(
                        "Canale Telegram non accessibile dall'account Android: " + chatId
                                + ". File remoto non risolto: " + statusText(remoteError),
                        lastMessageError
                );
            }
            String lastError = statusText(remoteError);
            if (TextUtils.isEmpty(lastError)) {
                lastError = statusText(lastMessageError);
            }
            throw new IllegalStateException(
                    TextUtils.isEmpty(lastError)
                            ? "File Telegram non risolto"
                            : "File Telegram non risolto: " + lastError,
                    remoteError == null ? lastMessageError : remoteError
            );
        }

        // The size falls back to the size carried in the reference when TDLib knows none. Only
        // successful lookups are cached.
        ProbeResult resolved = new ProbeResult(knownFileSize(file, ref.sizeBytes), file.id, ref.mimeType, ref.fileName);
        resolvedFiles.put(cacheKey, resolved);
        return resolved;
    }

    /**
     * Saved Messages is the private chat with the account itself, opened through GetMe and
     * CreatePrivateChat. Its id is added to knownChats.
     */
    public final long savedMessagesChatId() throws InterruptedException, ExecutionException, TimeoutException {
        TdApi.Object me = sendRequest(new TdApi.GetMe())
                .get(20L, TimeUnit.SECONDS);
        if (!(me instanceof TdApi.User)) {
            throw new IllegalStateException("Account Telegram non disponibile per Messaggi Salvati.");
        }
        TdApi.Object chat = sendRequest(new TdApi.CreatePrivateChat(((TdApi.User) me).id, false))
                .get(20L, TimeUnit.SECONDS);
        if (!(chat instanceof TdApi.Chat)) {
            throw new IllegalStateException("Impossibile aprire Messaggi Salvati.");
        }
        long chatId = ((TdApi.Chat) chat).id;
        knownChats.add(chatId);
        return chatId;
    }

    /**
     * Does nothing until some call has supplied a context. Negative delays run immediately on the
     * scheduler thread.
     */
    public final void scheduleReconnect(long delayMs) {
        Context context = appContext;
        if (context == null) return;
        scheduler.schedule(
                () -> ensureStarted(context),
                Math.max(0L, delayMs),
                TimeUnit.MILLISECONDS
        );
    }

    public final String currentCodeMessage() {
        return TextUtils.isEmpty(codeMessage)
                ? "Il codice puo' arrivare nell'app Telegram gia' collegata oppure via SMS."
                : codeMessage;
    }

    /**
     * Pages through SearchChatMessages using TDLib's nextFromMessageId until limit messages are
     * gathered. The page cap is max(1, min(12, ceil(limit/100) + 1)), so 300 allows 4 pages. Any
     * error ends the search and returns what was found.
     */
    public final ArrayList<TdApi.Message> searchDocuments(long chatId, String query, TdApi.SearchMessagesFilterDocument filter, int limit) {
        ArrayList<TdApi.Message> result = new ArrayList<>();
        HashSet<Long> seen = new HashSet<>();
        int remaining = Math.max(1, limit);
        int maxPages = Math.max(1, Math.min(12, ((remaining + 99) / 100) + 1));
        long fromMessageId = 0L;
        for (int page = 0; page < maxPages && remaining > 0; page++) {
            int requestLimit = Math.min(100, remaining);
            try {
                TdApi.Object object = sendRequest(
                        new TdApi.SearchChatMessages(chatId, null, query, null, fromMessageId, 0, requestLimit, filter)
                ).get(35L, TimeUnit.SECONDS);
                if (!(object instanceof TdApi.FoundChatMessages)) break;
                TdApi.FoundChatMessages found = (TdApi.FoundChatMessages) object;
                TdApi.Message[] messages = found.messages;
                if (messages == null || messages.length == 0) break;
                for (TdApi.Message message : messages) {
                    if (message == null || !seen.add(message.id)) continue;
                    result.add(message);
                    remaining--;
                    if (remaining <= 0) break;
                }
                long nextFromMessageId = found.nextFromMessageId;
                if (nextFromMessageId == 0L || nextFromMessageId == fromMessageId) return result;
                fromMessageId = nextFromMessageId;
            } catch (Exception exception) {
                exception.getMessage();
                break;
            }
        }
        return result;
    }

    /**
     * Sends through the client current at call time. TDLib errors become
     * IllegalStateException("Errore Telegram code: message"). The future completes on the TDLib
     * callback thread, so callers block with .get on their own thread while that thread stays
     * free.
     */
    public final CompletableFuture<TdApi.Object> sendRequest(TdApi.Function function) {
        CompletableFuture<TdApi.Object> future = new CompletableFuture<>();
        Client current = client;
        if (current == null) {
            future.completeExceptionally(new IllegalStateException("TDLib non avviato"));
            return future;
        }
        current.send(
                function,
                object -> {
                    if (object instanceof TdApi.Error) {
                        TdApi.Error error = (TdApi.Error) object;
                        future.completeExceptionally(
                                new IllegalStateException("Errore Telegram " + error.code + ": " + error.message)
                        );
                    } else {
                        future.complete(object);
                    }
                }
        );
        return future;
    }

    /**
     * The same monitor is returned for every call with one file id.
     */
    public final Object fileLock(int fileId) {
        return fileLocks.computeIfAbsent(fileId, ignored -> new Object());
    }

    /**
     * Stores the number and a fresh future, then sends the number only if TDLib already waits for
     * one. Otherwise onUpdate sends it when that state arrives. The future completes with the code
     * hint once the code prompt appears. A watchdog fails it after 35 s if it is still pending and
     * still current.
     */
    public final CompletableFuture<String> requestAuthCode(String phone) {
        ensureStarted(appContext);
        CompletableFuture<String> future = new CompletableFuture<>();
        phoneNumber = phone == null ? "" : phone.trim();
        authFuture = future;
        sendPendingPhoneNumber();
        scheduler.schedule(() -> {
            if (authFuture == future && !future.isDone()) {
                failAuth("Telegram non ha ancora chiesto il numero. Verifica credenziali Telegram e connessione Android.", null);
            }
        }, 35L, TimeUnit.SECONDS);
        return future;
    }

    /**
     * A zero chat id or empty text sends nothing. Otherwise it waits up to 35 s for TDLib to
     * accept the message.
     */
    public final void sendTextMessage(long chatId, String text) throws InterruptedException, ExecutionException, TimeoutException {
        if (chatId != 0L && !TextUtils.isEmpty(text)) {
            TdApi.InputMessageText inputMessage = new TdApi.InputMessageText(new TdApi.FormattedText(text, null), null, true);
            sendRequest(new TdApi.SendMessage(chatId, null, null, null, null, inputMessage)).get(35L, TimeUnit.SECONDS);
        }
    }

    /**
     * Starts a whole-file download of the APK and polls GetFile every 500 ms. The deadline is the
     * larger of 10 minutes and size/512 ms: 300 MiB allows 614 s. Progress stays between 1 and 99
     * until completion. It throws if the download did not finish or the local file is missing or
     * empty.
     */
    public final File downloadAppUpdate(UpdateInfo update, ResultCallback callback) throws InterruptedException, ExecutionException, TimeoutException {
        ensureStarted(appContext);
        awaitReady(30000L);
        if (update == null || update.id <= 0) {
            throw new IllegalStateException("Aggiornamento APK non valido.");
        }
        int fileId = update.id;

        callback.onResult(1, "Download nuova versione...");
        TdApi.Object object = sendRequest(
                new TdApi.DownloadFile(update.id, 32, 0L, 0L, false)
        ).get(35L, TimeUnit.SECONDS);
        TdApi.File file = object instanceof TdApi.File ? (TdApi.File) object : null;
        long total = update.fileSize > 0L
                ? update.fileSize
                : file == null ? 0L : knownFileSize(file, 0L);
        long started = System.currentTimeMillis();
        long deadline = started + Math.max(600000L, total > 0L ? total / 512L : 0L);
        int lastPercent = -1;

        while (System.currentTimeMillis() < deadline) {
            TdApi.Object fileObject = sendRequest(new TdApi.GetFile(fileId)).get(20L, TimeUnit.SECONDS);
            if (fileObject instanceof TdApi.File) {
                file = (TdApi.File) fileObject;
            }
            long downloaded = file == null || file.local == null
                    ? 0L
                    : file.local.downloadedSize;
            if (total <= 0L) {
                total = file == null ? 0L : knownFileSize(file, 0L);
            }
            if (total > 0L) {
                int percent = (int) Math.max(1L, Math.min(99L, downloaded * 100L / total));
                if (percent != lastPercent) {
                    callback.onResult(percent, "Download nuova versione " + percent + "% ("
                            + formatBytes(downloaded) + " / "
                            + formatBytes(total) + ")");
                    lastPercent = percent;
                }
            }
            if (file != null && file.local != null && file.local.isDownloadingCompleted) {
                break;
            }
            Thread.sleep(500L);
        }

        if (file == null || file.local == null || !file.local.isDownloadingCompleted || TextUtils.isEmpty(file.local.path)) {
            throw new IllegalStateException("Download nuova versione non completato.");
        }
        File result = new File(file.local.path);
        if (!result.exists() || result.length() == 0L) {
            throw new IllegalStateException("APK scaricato non valido.");
        }
        callback.onResult(100, "Download nuova versione completato.");
        return result;
    }

    /**
     * Records the application context, then does nothing if a client exists or a restart is
     * pending. It loads the native libraries in this order, sets TDLib logging to level 1, and
     * creates the client with onUpdate as its update handler. A library load failure only sets the
     * status, leaving client null.
     */
    public final void ensureStarted(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        synchronized (lock) {
            if (client != null) {
                return;
            }
            if (restarting) {
                statusMessage = "Riavvio Telegram in corso...";
                notifyStatusListeners();
                return;
            }
            try {
                System.loadLibrary("cryptox");
                System.loadLibrary("sslx");
                System.loadLibrary("tdjni");
            } catch (UnsatisfiedLinkError error) {
                statusMessage = "TDLib nativa non caricata: " + error.getMessage();
                Log.e("TelegramDirect", statusMessage, error);
                notifyStatusListeners();
                return;
            }
            Client.setLogMessageHandler(0, null);
            try {
                Client.execute(new TdApi.SetLogVerbosityLevel(1));
            } catch (Exception ignored) {
            }
            // The two exception handlers only record the error in the status text. They do not
            // reset the session.
            client = Client.create(
                    this::onUpdate,
                    exception -> statusMessage = "Errore TDLib: " + statusText(exception),
                    exception -> statusMessage = "Errore TDLib: " + statusText(exception)
            );
            client.send(new TdApi.SetLogVerbosityLevel(1), result -> {});
            statusMessage = "TDLib avviato";
            notifyStatusListeners();
        }
    }

    /**
     * Reacts only to authorization state changes and maps each to authState, ready and the status
     * text. Code prompts, password prompts and the ready state complete the pending login future
     * with a hint. The closed state restarts only when closeClient asked for it.
     */
    private void onUpdate(TdApi.Object object) {
        if (!(object instanceof TdApi.UpdateAuthorizationState)) {
            return;
        }
        TdApi.AuthorizationState state = ((TdApi.UpdateAuthorizationState) object).authorizationState;
        String authResult = null;
        if (state instanceof TdApi.AuthorizationStateWaitTdlibParameters) {
            authState = 0;
            statusMessage = closing ? "Chiudo Telegram..." : "Imposto parametri TDLib";
            try {
                // A failure to build the parameters, such as missing API credentials, fails the
                // pending login with that error. Errors in TDLib's reply go to
                // TdlibParametersErrorHandler.
                sendRequest(buildTdlibParameters()).whenComplete(new TdlibParametersErrorHandler(this));
            } catch (Exception exception) {
                statusMessage = statusText(exception);
                failAuth(statusMessage, exception);
            }
        } else if (state instanceof TdApi.AuthorizationStateWaitPhoneNumber) {
            authState = 1;
            ready = false;
            statusMessage = "Inserisci il numero Telegram";
            // Sends a number that requestAuthCode stored before TDLib asked for it.
            sendPendingPhoneNumber();
        } else if (state instanceof TdApi.AuthorizationStateWaitCode) {
            authState = 2;
            ready = false;
            TdApi.AuthorizationStateWaitCode waitCode = (TdApi.AuthorizationStateWaitCode) state;
            codeMessage = waitCode.codeInfo == null ? "" : describeCodeType(waitCode.codeInfo.type);
            passwordHint = "";
            statusMessage = "Inserisci il codice ricevuto";
            authResult = currentCodeMessage();
        } else if (state instanceof TdApi.AuthorizationStateWaitPassword) {
            authState = 3;
            ready = false;
            TdApi.AuthorizationStateWaitPassword waitPassword = (TdApi.AuthorizationStateWaitPassword) state;
            passwordHint = waitPassword.passwordHint == null ? "" : waitPassword.passwordHint;
            statusMessage = "Inserisci la password Telegram";
            authResult = passwordHint;
        } else if (state instanceof TdApi.AuthorizationStateReady) {
            authState = 4;
            statusMessage = "Telegram pronto";
            ready = true;
            codeMessage = "";
            passwordHint = "";
            authResult = "";
        } else if (state instanceof TdApi.AuthorizationStateClosed) {
            authState = 5;
            ready = false;
            boolean reconnect;
            // The client is dropped under the lock so ensureStarted cannot see a closed instance.
            // The restart flag is read and cleared in the same step.
            synchronized (lock) {
                client = null;
                reconnect = restarting;
                restarting = false;
                closing = false;
            }
            statusMessage = reconnect ? "Riavvio Telegram..." : "TDLib chiuso";
            if (reconnect) {
                scheduleReconnect(450L);
            }
        } else {
            ready = false;
            statusMessage = "Stato Telegram: " + state.getClass().getSimpleName();
        }
        if (authResult != null) {
            CompletableFuture<String> future = authFuture;
            authFuture = null;
            phoneNumber = "";
            if (future != null && !future.isDone()) {
                future.complete(authResult);
            }
        }
        notifyStatusListeners();
    }

    /**
     * Downloads the chat's small profile photo synchronously at priority 16, then polls for up to
     * 12 s until TDLib reports a finished local file. It copies that file to
     * files/bot_avatars/<name>.jpg and returns the path. Every missing piece gives "".
     */
    public final String downloadChatAvatar(long chatId, String botName) throws IOException, InterruptedException, ExecutionException, TimeoutException {
        ensureStarted(appContext);
        awaitReady(30000L);

        TdApi.Object object = sendRequest(new TdApi.GetChat(chatId)).get(8L, TimeUnit.SECONDS);
        if (!(object instanceof TdApi.Chat)) {
            return "";
        }
        TdApi.Chat chat = (TdApi.Chat) object;
        if (chat.photo == null || chat.photo.small == null || chat.photo.small.id == 0) {
            return "";
        }

        int fileId = chat.photo.small.id;
        TdApi.Object downloadObject = sendRequest(
                new TdApi.DownloadFile(fileId, 16, 0L, 0L, true)
        ).get(20L, TimeUnit.SECONDS);
        TdApi.File file = downloadObject instanceof TdApi.File ? (TdApi.File) downloadObject : chat.photo.small;

        long deadline = System.currentTimeMillis() + 12000L;
        while (System.currentTimeMillis() < deadline) {
            TdApi.Object fileObject = sendRequest(new TdApi.GetFile(fileId)).get(8L, TimeUnit.SECONDS);
            if (fileObject instanceof TdApi.File) {
                file = (TdApi.File) fileObject;
            }
            if (file.local != null
                    && file.local.isDownloadingCompleted
                    && !TextUtils.isEmpty(file.local.path)) {
                break;
            }
            Thread.sleep(250L);
        }

        if (file.local == null
                || !file.local.isDownloadingCompleted
                || TextUtils.isEmpty(file.local.path)) {
            return "";
        }

        File source = new File(file.local.path);
        if (!source.exists() || source.length() <= 0L) {
            return "";
        }

        // Example: "@My_Bot" becomes "my_bot". Characters outside a–z, 0–9, ".", "_" and "-"
        // become "_". An empty name falls back to the absolute chat id.
        String safeName = botName == null
                ? ""
                : botName.replace("@", "").trim().toLowerCase(Locale.ROOT);
        if (TextUtils.isEmpty(safeName)) {
            safeName = String.valueOf(Math.abs(chatId));
        }

        File avatarDirectory = new File(appContext.getFilesDir(), "bot_avatars");
        avatarDirectory.mkdirs();
        File output = new File(avatarDirectory, safeName.replaceAll("[^a-z0-9._-]", "_") + ".jpg");

        try (FileInputStream inputStream = new FileInputStream(source);
             FileOutputStream outputStream = new FileOutputStream(output, false)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        }

        return output.exists() && output.length() > 0L ? output.getAbsolutePath() : "";
    }

    public final String statusText() {
        return ready ? "Telegram pronto" : statusMessage;
    }

    /**
     * Downloads the file of one known message as a patch, scored 200, after checking the chat.
     * Messages without a named document or video are rejected.
     */
    public final FileEntry2 downloadPatchDatabase(long chatId, long messageId, StatusCallback callback) throws InterruptedException, ExecutionException, TimeoutException {
        ensureStarted(appContext);
        awaitReady(30000L);
        ensureChannelAccessible(chatId);
        TdApi.Object object = sendRequest(new TdApi.GetMessage(chatId, messageId)).get(35L, TimeUnit.SECONDS);
        if (!(object instanceof TdApi.Message)) {
            throw new IllegalStateException("Messaggio database non disponibile: " + messageId);
        }
        TelegramFile candidate = toMediaCandidate(200, (TdApi.Message) object);
        if (candidate == null || candidate.file == null) {
            throw new IllegalStateException("Il messaggio non contiene un file database scaricabile.");
        }
        return downloadMedia(chatId, candidate, callback, "patch");
    }

    /**
     * Sizes a download window. The base is 64 MiB on low-RAM devices and 128 MiB otherwise. It
     * grows to 256 MiB for files of at least 40 GiB, and to 384 MiB for files of at least 70 GiB
     * with 12 GiB free. A quarter of the free space left after a 768 MiB or 1 GiB reserve caps it,
     * with a 32 MiB minimum. The result is then held between 32 MiB and 512 MiB and cut to the
     * bytes left in the file.
     */
    public final long chooseWindowSize(ProbeResult ref, long offset, int requestedBytes) {
        long safeOffset = Math.max(0L, offset);
        long requestFloor = Math.max(524288, Math.max(1, requestedBytes));
        PlaybackProfile settings = PlaybackProfile.detect(appContext);
        long freeDiskBytes;
        try {
            Context context = appContext;
            File filesDir = context == null ? null : context.getFilesDir();
            if (filesDir != null) {
                freeDiskBytes = new StatFs(filesDir.getAbsolutePath()).getAvailableBytes();
            } else {
                freeDiskBytes = 0L;
            }
        } catch (Exception ignored) {
            freeDiskBytes = 0L;
        }

        boolean lowRam = settings.lowRam;
        // 64 MiB on low-RAM devices, 128 MiB otherwise; larger for very large files.
        long baseWindow = lowRam ? 67108864L : 134217728L;
        long fileSize = Math.max(0L, ref.sizeBytes);
        if (!lowRam && fileSize >= 42949672960L) {
            baseWindow = 268435456L;
        }
        if (!lowRam && fileSize >= 75161927680L && freeDiskBytes >= 12884901888L) {
            baseWindow = 402653184L;
        }

        // Example: with 1280 MiB free on a normal device, (1280 − 1024)/4 = 64 MiB, so the window
        // drops from 128 to 64 MiB.
        long freeWindowLimit = freeDiskBytes > 0L
                ? Math.min(baseWindow, Math.max(33554432L, Math.max(0L, freeDiskBytes - (lowRam ? 805306368L : 1073741824L)) / 4L))
                : baseWindow;
        // Requests are at least 512 KiB, so 8 × request is at least 4 MiB. The 32 MiB floor wins
        // unless a request exceeds 4 MiB, and nothing goes above 512 MiB.
        long chosen = Math.min(Math.max(freeWindowLimit, Math.max(Math.max(requestFloor, 8L * requestFloor), 33554432L)), 536870912L);
        // Example: 128 MiB chosen at an offset 50 MiB before the end gives 50 MiB. An unknown
        // size, or an offset past the end, keeps the full value.
        return Math.max(1L, fileSize > 0L && safeOffset < fileSize ? Math.min(chosen, Math.max(1L, fileSize - safeOffset)) : chosen);
    }

    /**
     * Downloads a whole file at priority 32 and polls GetFile every 700 ms. The deadline is the
     * larger of 30 minutes and size/1024 ms. Progress is reported from 20 to 90 percent. It throws
     * if the file did not finish, is missing, or is shorter than the expected size.
     */
    public final FileEntry2 downloadMedia(long chatId, TelegramFile candidate, StatusCallback callback, String label) throws InterruptedException, ExecutionException, TimeoutException {
        if (candidate == null || candidate.file == null) {
            throw new IllegalStateException("File " + label + " non valido.");
        }
        TdApi.File source = candidate.file;
        Log.i("TelegramDirect", "Download media " + label + " chat=" + chatId + " msg=" + candidate.messageId + " file=" + candidate.name);
        if (callback != null) callback.onResult(20, "Scarico " + candidate.name + "...");
        TdApi.Object object = sendRequest(new TdApi.DownloadFile(source.id, 32, 0L, 0L, false))
                .get(35L, TimeUnit.SECONDS);
        TdApi.File file = object instanceof TdApi.File ? (TdApi.File) object : source;
        long expectedSize = candidate.size;
        boolean sizeKnown = expectedSize > 0L;
        long total = sizeKnown ? expectedSize : knownFileSize(file, 0L);
        long deadline = System.currentTimeMillis() + Math.max(1800000L, total > 0L ? total / 1024L : 0L);
        int lastPercent = -1;
        while (System.currentTimeMillis() < deadline) {
            TdApi.Object fileObject = sendRequest(new TdApi.GetFile(source.id)).get(35L, TimeUnit.SECONDS);
            if (fileObject instanceof TdApi.File) {
                file = (TdApi.File) fileObject;
            }
            long downloaded = file.local == null ? 0L : file.local.downloadedSize;
            if (total <= 0L) {
                total = knownFileSize(file, 0L);
            }
            if (callback != null && total > 0L) {
                // Example: 250 of 500 MiB reports 20 + 35 = 55 percent.
                int percent = (int) Math.max(0L, Math.min(70L, downloaded * 70L / total)) + 20;
                if (percent != lastPercent) {
                    callback.onResult(percent, "Scarico " + label + " " + percent + "% ("
                            + formatBytes(downloaded) + " / "
                            + formatBytes(total) + ")");
                    lastPercent = percent;
                }
            }
            if (file.local != null && file.local.isDownloadingCompleted) {
                break;
            }
            Thread.sleep(700L);
        }
        if (file.local == null || !file.local.isDownloadingCompleted) {
            throw new IllegalStateException("Download " + label + " non completato. Riprova: TDLib continuera' dal parziale se possibile.");
        }
        String path = file.local.path;
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            throw new IllegalStateException("TDLib non ha scaricato il file " + label + ".");
        }
        File resultFile = new File(path);
        if (sizeKnown && resultFile.length() < expectedSize) {
            throw new IllegalStateException("Download " + label + " incompleto: "
                    + formatBytes(resultFile.length())
                    + " / "
                    + formatBytes(expectedSize));
        }
        if (callback != null) {
            // The label's first letter is uppercased for the message, so "database" shows as
            // "Database scaricato. Verifico...".
            callback.onResult(90, (TextUtils.isEmpty(label)
                    ? "File"
                    : label.substring(0, 1).toUpperCase(Locale.ROOT) + label.substring(1))
                    + " scaricato. Verifico...");
        }
        return new FileEntry2(resultFile, candidate.name, candidate.messageId, candidate.size, candidate.caption);
    }

    /**
     * Returns string and integer options as text. A missing client, an empty name or any other
     * option type gives "".
     */
    public final String getOptionValue(String name) throws InterruptedException, ExecutionException, TimeoutException {
        if (client != null && !TextUtils.isEmpty(name)) {
            TdApi.Object object = sendRequest(new TdApi.GetOption(name)).get(8L, TimeUnit.SECONDS);
            if (object instanceof TdApi.OptionValueString) {
                return ((TdApi.OptionValueString) object).value;
            }
            if (object instanceof TdApi.OptionValueInteger) {
                return String.valueOf(((TdApi.OptionValueInteger) object).value);
            }
        }
        return "";
    }

    /**
     * Finds this user's newest backup in Saved Messages (chat id 0) or in a channel, then
     * downloads it. The deadline is the larger of 5 minutes and size/1024 ms. Progress runs from
     * 20 to 95 percent. It throws when no messages, no matching backup, or no finished local file
     * are found.
     */
    public final FileEntry2 fetchBackupState(long chatId, String selectedUserId, StatusCallback callback) throws InterruptedException, ExecutionException, TimeoutException {
        ensureStarted(appContext);
        awaitReady(30000L);
        boolean savedMessages = chatId == 0L;
        if (savedMessages) {
            chatId = savedMessagesChatId();
        } else {
            ensureChannelAccessible(chatId);
        }
        if (callback != null) {
            callback.onResult(5, savedMessages
                    ? "Cerco backup stato app nei Messaggi Salvati..."
                    : "Cerco backup stato app nel canale...");
        }
        String userId = digitsOnly(selectedUserId);
        ArrayList<TdApi.Message> messages = fetchHistory(1000, chatId);
        if (messages.isEmpty()) {
            throw new IllegalStateException("Nessun messaggio disponibile nel canale DB.");
        }
        ArrayList<TelegramFile> candidates = filterBackupCandidates(userId, messages);
        if (candidates.isEmpty()) {
            throw new IllegalStateException("Nessun backup stato app trovato per questo utente.");
        }
        // The newest message comes first. Score decides only between candidates with the same
        // message id.
        candidates.sort(Comparator.comparingLong((TelegramFile item) -> item.messageId)
                .reversed()
                .thenComparing(Comparator.comparingInt((TelegramFile item) -> item.score).reversed()));
        TelegramFile candidate = candidates.get(0);
        if (callback != null) {
            callback.onResult(20, "Scarico " + candidate.name + "...");
        }
        TdApi.Object object = sendRequest(
                new TdApi.DownloadFile(candidate.file.id, 32, 0L, 0L, false)
        ).get(35L, TimeUnit.SECONDS);
        TdApi.File source = candidate.file;
        TdApi.File file = object instanceof TdApi.File ? (TdApi.File) object : source;
        long total = candidate.size;
        if (total <= 0L) {
            total = file.size;
            if (total <= 0L) {
                total = file.expectedSize;
            }
        }
        long deadline = System.currentTimeMillis() + Math.max(300000L, total > 0L ? total / 1024L : 0L);
        int lastPercent = -1;
        while (System.currentTimeMillis() < deadline) {
            TdApi.Object fileObject = sendRequest(new TdApi.GetFile(source.id)).get(35L, TimeUnit.SECONDS);
            if (fileObject instanceof TdApi.File) {
                file = (TdApi.File) fileObject;
            }
            long downloaded = file.local == null ? 0L : file.local.downloadedSize;
            if (total <= 0L) {
                total = file.size;
                if (total <= 0L) {
                    total = file.expectedSize;
                }
            }
            if (callback != null && total > 0L) {
                int percent = (int) Math.max(0L, Math.min(75L, downloaded * 75L / total)) + 20;
                if (percent != lastPercent) {
                    callback.onResult(percent, "Scarico backup " + percent + "%");
                    lastPercent = percent;
                }
            }
            if (file.local != null && file.local.isDownloadingCompleted) {
                break;
            }
            Thread.sleep(500L);
        }
        if (file.local == null || !file.local.isDownloadingCompleted || TextUtils.isEmpty(file.local.path)) {
            throw new IllegalStateException("Download backup stato app non completato.");
        }
        File resultFile = new File(file.local.path);
        if (!resultFile.exists() || resultFile.length() == 0L) {
            throw new IllegalStateException("Backup stato app scaricato non valido.");
        }
        if (callback != null) {
            callback.onResult(95, "Backup scaricato. Installo...");
        }
        return new FileEntry2(resultFile, candidate.name, candidate.messageId, candidate.size, candidate.caption);
    }

    /**
     * Looks for app packages in a bot chat, using up to 5000 history messages. If none are found,
     * it searches documents for the package marker, then for "tdapkg", then for any document. It
     * downloads up to 80 of the best-scored packages one after another, each message once. It
     * throws with instructions when nothing is found.
     */
    public final ArrayList<FileEntry2> fetchBotPackages(long chatId, StatusCallback callback) throws InterruptedException, ExecutionException, TimeoutException {
        ensureStarted(appContext);
        awaitReady(30000L);
        ensureChannelAccessible(chatId);
        callback.onResult(5, "Cerco pacchetti Lorvalor App nella chat bot...");
        ArrayList<TdApi.Message> messages = fetchHistory(5000, chatId);
        if (messages.isEmpty()) {
            throw new IllegalStateException(
                    "Questa Bot non ha nessun file da Guarda su App.\n\n"
                            + "Per attivare il bot, entra nella chat del bot selezionata, scegli un contenuto e premi il tasto "
                            + "Guarda su App. Dopo che il bot ha generato il file, torna nell'APK e premi Importa."
            );
        }

        ArrayList<TelegramFile> candidates = filterPackageCandidates(messages);
        if (candidates.isEmpty()) {
            candidates.addAll(filterPackageCandidates(
                    searchDocuments(
                            chatId,
                            "lorvalor-app-package",
                            new TdApi.SearchMessagesFilterDocument(),
                            300
                    )
            ));
        }
        if (candidates.isEmpty()) {
            candidates.addAll(filterPackageCandidates(
                    searchDocuments(
                            chatId,
                            "tdapkg",
                            new TdApi.SearchMessagesFilterDocument(),
                            300
                    )
            ));
        }
        if (candidates.isEmpty()) {
            candidates.addAll(filterPackageCandidates(
                    searchDocuments(
                            chatId,
                            "",
                            new TdApi.SearchMessagesFilterDocument(),
                            500
                    )
            ));
        }
        if (candidates.isEmpty()) {
            throw new IllegalStateException(
                    "Questa Bot non ha nessun file da Guarda su App.\n\n"
                            + "Per attivare il bot, entra nella chat del bot selezionata, scegli un contenuto e premi il tasto "
                            + "Guarda su App. Dopo che il bot ha generato il file, torna nell'APK e premi Importa."
            );
        }

        candidates.sort((left, right) -> Integer.compare(right.score, left.score));
        ArrayList<FileEntry2> result = new ArrayList<>();
        HashSet<Long> seen = new HashSet<>();
        int maxPackages = Math.min(candidates.size(), 80);
        for (int index = 0; index < maxPackages; index++) {
            TelegramFile candidate = candidates.get(index);
            if (candidate == null || !seen.add(candidate.messageId)) continue;
            // Progress before each download: 0 of 10 done gives 10 percent, 5 of 10 gives 45.
            int percent = (int) Math.min(70L, (result.size() * 70L) / Math.max(1, maxPackages)) + 10;
            callback.onResult(percent, "Scarico pacchetto " + candidate.name + "...");
            result.add(downloadMedia(chatId, candidate, callback, "pacchetto App"));
        }
        callback.onResult(95, "Pacchetti scaricati. Importo nel catalogo...");
        return result;
    }

    /**
     * A file with no counter reads as 0, matching what a read records before any cancel. A
     * mismatch throws InterruptedException, which readRangeInternal does not retry.
     */
    public final void checkSeekGeneration(int fileId, long generation, String stage) throws InterruptedException {
        AtomicLong current = streamGenerations.get(fileId);
        long currentValue = current == null ? 0L : current.get();
        if (currentValue != generation) {
            throw new InterruptedException("Lettura Telegram annullata da seek: file=" + fileId + " phase=" + stage
                    + " generation=" + generation + " current=" + currentValue);
        }
    }

    /**
     * Picks the database like findDatabaseCandidate. If the best file is encrypted, it refuses to
     * download it and lists what was seen, because only plain copies can be imported.
     */
    public final FileEntry2 fetchDatabase(long chatId, String selectedName, StatusCallback callback, boolean noMusicRequired, boolean musicOnlyRequired) throws InterruptedException, ExecutionException, TimeoutException {
        ensureStarted(appContext);
        awaitReady(30000L);
        ensureChannelAccessible(chatId);
        callback.onResult(5, "Cerco database nel canale...");
        String selectedNameSafe = selectedName == null ? "" : selectedName.trim();
        ArrayList<TdApi.Message> messages = fetchHistory(500, chatId);
        if (messages.isEmpty()) {
            throw new IllegalStateException("Nessun messaggio disponibile nel canale DB.");
        }
        DatabaseCandidatePick pick = selectDatabaseCandidate(messages, selectedNameSafe, noMusicRequired, musicOnlyRequired);
        TelegramFile candidate = pick.candidate;
        if (candidate.encrypted) {
            throw new IllegalStateException(
                    "Nel canale ho trovato solo DB cifrati (.enc), non importabili direttamente dall'APK. "
                            + "Pubblica anche la copia app-compatibile non cifrata .db.gz da Lorvalor Desktop. "
                            + "File DB visti: "
                            + pick.summary
            );
        }
        return downloadMedia(chatId, candidate, callback, "database");
    }

    /**
     * Waits up to 8 s for GetChat. Any error or other reply gives false.
     */
    public final boolean isChatReachable(long chatId) {
        try {
            TdApi.Object object = sendRequest(new TdApi.GetChat(chatId))
                    .get(8L, TimeUnit.SECONDS);
            if (object instanceof TdApi.Chat) {
                Log.i("TelegramDirect", "Chat Telegram pronta id=" + chatId + " title=" + ((TdApi.Chat) object).title);
                return true;
            }
        } catch (Exception exception) {
            exception.getMessage();
        }
        return false;
    }

    /**
     * Finds the newest compatible incremental manifest, downloads it, gunzips it into memory and
     * parses the JSON. The result holds the patch list, the variant, the latest version and the
     * snapshot hash. A manifest whose variant or name does not match the required variant is
     * rejected after download.
     */
    public final PatchManifest fetchManifest(long chatId, String selectedName, StatusCallback callback, boolean noMusicRequired, boolean musicOnlyRequired) throws IOException, InterruptedException, ExecutionException, TimeoutException, JSONException {
        ensureStarted(appContext);
        awaitReady(30000L);
        ensureChannelAccessible(chatId);
        if (callback != null) callback.onResult(3, "Cerco manifest incrementale...");
        ArrayList<TdApi.Message> messages = fetchHistory(500, chatId);
        ArrayList<TelegramFile> candidates = new ArrayList<>();
        String selectedBase = normalizeBaseName(selectedName == null ? "" : selectedName.toLowerCase(Locale.ROOT));
        for (TdApi.Message message : messages) {
            TelegramFile candidate = toMediaCandidate(0, message);
            if (candidate == null) continue;
            String name = candidate.name.toLowerCase(Locale.ROOT);
            String caption = candidate.caption.toLowerCase(Locale.ROOT);
            if (!name.endsWith(".manifest.json.gz")
                    && !name.endsWith(".manifest.gz")
                    && !caption.contains("lorvalor-media-db-manifest")) {
                continue;
            }
            boolean noMusic = isNoMusicName(name, caption);
            boolean musicOnly = isMusicOnlyName(name, caption);
            if (noMusicRequired && !noMusic) continue;
            if (musicOnlyRequired && !musicOnly) continue;
            // Example: a "x.no_music.manifest.json.gz" with the manifest caption marker and a
            // no_music requirement scores 280 + 500 = 780.
            int score = caption.contains("lorvalor-media-db-manifest") ? 280 : 200;
            if (name.contains("lorvalor_media_index")) score += 40;
            // The selected base loses ".db", so selecting "lorvalor_media_index.no_music.db.gz"
            // adds 30 to manifests whose name contains "lorvalor_media_index.no_music".
            if (!TextUtils.isEmpty(selectedBase) && name.contains(selectedBase.replace(".db", ""))) score += 30;
            if (musicOnlyRequired) score += musicOnly ? 520 : -120;
            else if (noMusicRequired) score += noMusic ? 500 : -100;
            else if (!noMusic && !musicOnly) score += 90;
            else score -= 80;
            candidates.add(new TelegramFile(candidate.file, candidate.name, candidate.messageId, score, false, candidate.size, candidate.caption, noMusic, musicOnly));
        }
        if (candidates.isEmpty()) {
            throw new IllegalStateException("Manifest incrementale non trovato nel canale DB.");
        }
        candidates.sort((left, right) -> Integer.compare(right.score, left.score));
        FileEntry2 manifestEntry = downloadMedia(chatId, candidates.get(0), callback, "manifest");
        String text;
        try (FileInputStream fileInput = new FileInputStream(manifestEntry.file);
             GZIPInputStream input = new GZIPInputStream(fileInput);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            text = output.toString(StandardCharsets.UTF_8.name());
        }
        // Malformed JSON throws JSONException to the caller. Missing fields become empty strings
        // or 0 through the opt getters.
        JSONObject state = new JSONObject(text == null ? "{}" : text);
        String latestVersion = state.optString("latest_version", "");
        String variant = state.optString("variant", "");
        JSONObject snapshot = state.optJSONObject("snapshot");
        if (snapshot != null) {
            snapshot.optString("file_name", "");
        }
        if (snapshot != null) {
            toLong(snapshot.opt("message_id"));
        }
        String snapshotSha256 = snapshot == null ? "" : snapshot.optString("sha256", "");
        ArrayList<PatchInfo> patches = new ArrayList<>();
        JSONArray array = state.optJSONArray("patches");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.optJSONObject(i);
                if (row == null) continue;
                String fromVersion = row.optString("from_version", "");
                String toVersion = row.optString("to_version", "");
                String fileName = row.optString("file_name", "");
                long messageId = toLong(row.opt("message_id"));
                String sha256 = row.optString("sha256", "");
                patches.add(new PatchInfo(messageId, fromVersion, toVersion, fileName, sha256));
            }
        }
        PatchManifest manifest = new PatchManifest(patches, variant, latestVersion, snapshotSha256, manifestEntry.name, manifestEntry.messageId);
        String manifestVariant = manifest.variant;
        String manifestName = manifest.fileName;
        if (noMusicRequired
                && !"no_music".equalsIgnoreCase(manifestVariant)
                && !"nomusic".equalsIgnoreCase(manifestVariant)
                && !manifestName.toLowerCase(Locale.ROOT).contains("no_music")) {
            throw new IllegalStateException("Manifest trovato, ma non e' la variante no_music.");
        }
        if (musicOnlyRequired
                && !"music_only".equalsIgnoreCase(manifestVariant)
                && !"musiconly".equalsIgnoreCase(manifestVariant)
                && !"solo_musica".equalsIgnoreCase(manifestVariant)
                && !manifestName.toLowerCase(Locale.ROOT).contains("music_only")) {
            throw new IllegalStateException("Manifest trovato, ma non e' la variante music_only.");
        }
        return manifest;
    }

    /**
     * Budget-limited form of isChatReachable. A budget under 100 ms gives false without a request,
     * and the wait is at least 150 ms.
     */
    public final boolean isChatReachableWithin(long chatId, long budgetMs) {
        if (chatId != 0L && budgetMs >= 100L) {
            try {
                TdApi.Object object = sendRequest(new TdApi.GetChat(chatId))
                        .get(Math.max(150L, budgetMs), TimeUnit.MILLISECONDS);
                if (object instanceof TdApi.Chat) {
                    Log.i("TelegramDirect", "Fast chat check pronta id=" + chatId + " title=" + ((TdApi.Chat) object).title);
                    return true;
                }
            } catch (Exception exception) {
                statusText(exception);
            }
        }
        return false;
    }

    /**
     * Resolves the reference, starts a whole-file download and polls GetFile until TDLib reports a
     * finished, non-empty local file. Poll timeouts are tolerated up to eight in a row. The whole
     * download is capped at 12 hours. Progress is sent at most every 650 ms and stays below 100
     * until completion.
     */
    public final File downloadOffline(ChatTarget2 ref, DownloadProgressCallback callback) throws InterruptedException, ExecutionException, TimeoutException {
        ProbeResult resolved = resolveFile(ref);
        int fileId = resolved.fileId;
        if (fileId <= 0) {
            throw new IllegalStateException("File Telegram non valido per il download offline.");
        }

        long knownSize = Math.max(0L, resolved.sizeBytes);
        callback.onResult(0, "Avvio download " + resolved.fileName);
        sendRequest(new TdApi.DownloadFile(resolved.fileId, 32, 0L, 0L, false))
                .get(45L, TimeUnit.SECONDS);

        long startedAt = System.currentTimeMillis();
        long lastProgressAt = 0L;
        int consecutiveTimeouts = 0;
        while (true) {
            TdApi.Object object;
            try {
                object = sendRequest(new TdApi.GetFile(fileId)).get(25L, TimeUnit.SECONDS);
            } catch (TimeoutException error) {
                consecutiveTimeouts++;
                long now = System.currentTimeMillis();
                if (now - lastProgressAt >= 1200L) {
                    callback.onResult(0, "Telegram sta preparando il download...");
                    lastProgressAt = now;
                }
                if (consecutiveTimeouts >= 8 || now - startedAt > 43200000L) {
                    throw error;
                }
                Thread.sleep(1200L);
                continue;
            }
            if (!(object instanceof TdApi.File)) {
                throw new IllegalStateException("TDLib non ha restituito il file scaricato.");
            }
            TdApi.File file = (TdApi.File) object;
            long downloaded = file.local == null ? 0L : Math.max(0L, file.local.downloadedSize);
            // A size from resolveFile is trusted first. Otherwise the larger of the downloaded
            // bytes and TDLib's size is used, so the percentage never passes 99.
            long total = knownSize > 0L ? knownSize : Math.max(downloaded, knownFileSize(file, knownSize));
            int percent = total > 0L
                    ? Math.max(0, Math.min(99, (int) ((downloaded * 100L) / Math.max(1L, total))))
                    : 0;
            long now = System.currentTimeMillis();
            if (now - lastProgressAt >= 650L) {
                callback.onResult(percent, "Download " + percent + "%");
                lastProgressAt = now;
            }

            if (file.local != null
                    && file.local.isDownloadingCompleted
                    && !TextUtils.isEmpty(file.local.path)) {
                File localFile = new File(file.local.path);
                if (localFile.exists() && localFile.length() > 0L) {
                    callback.onResult(100, "Download completato");
                    return localFile;
                }
            }

            if (now - startedAt > 43200000L) {
                throw new TimeoutException("Download offline troppo lungo.");
            }
            Thread.sleep(700L);
            // A successful poll ends the run of timeouts, so only eight failures in a row abort.
            consecutiveTimeouts = 0;
        }
    }

    /**
     * Asks TDLib to load up to four batches of 200 chats, pausing 150 ms between them. The first
     * error ends the loop, which also happens when TDLib has no more chats to load.
     */
    public final void loadChatPages(TdApi.ChatList chatList) {
        for (int attempt = 0; attempt < 4; attempt++) {
            try {
                sendRequest(new TdApi.LoadChats(chatList, 200)).get(12L, TimeUnit.SECONDS);
                Thread.sleep(150L);
            } catch (Exception exception) {
                (exception.getMessage() == null ? "" : exception.getMessage()).contains("404");
                return;
            }
        }
    }

    /**
     * The unchecked generic cast lets any Throwable, checked or not, leave through a method that
     * declares none. The RuntimeException return type lets callers write "throw sneakyThrow(e)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
