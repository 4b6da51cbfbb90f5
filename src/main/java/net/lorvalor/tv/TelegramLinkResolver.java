/*
 * Turns a shared Telegram message link into a list of playable file choices using TDLib requests.
 * resolveShareLink parses the link, finds the chat either from a numeric /c/ reference or by
 * public username lookup, fetches the linked message and an optional root message through
 * fetchMessageOrScaled, then scans up to 100 surrounding history messages. buildMediaItem turns
 * each video, document, animation or audio message into a file entry when its MIME type or
 * extension marks it as media, and cleanTitle plus the part number decide which files are merged
 * into multipart groups. The result records which choice holds the linked message and a detected
 * content type.
 */
package net.lorvalor.tv;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.drinkless.tdlib.TdApi;

/**
 * Risolve link Telegram (t.me / telegram.me) nei file multimediali del messaggio linkato
 * e dei messaggi vicini: file singolo, blocco di parti (part/pt/cd/disc), album o blocco vicino.
 */
public final class TelegramLinkResolver {

    /**
     * Takes the first t.me or telegram.me URL inside free text, stopping at whitespace, angle
     * brackets or quotes, so a link pasted inside a longer message still resolves.
     */
    public static final Pattern telegramLinkPattern = Pattern.compile(
            "(https?://(?:t\\.me|telegram\\.me)/[^\\s<>\"']+)",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Two alternatives: group 1 is the number after part, pt, cd or disc bounded by separators,
     * e.g. "Show Part 2.mp4" gives 2; group 2 is a trailing numeric suffix with an optional short
     * extension, e.g. "film.001" gives 1. Leading zeros are skipped and at most three digits are
     * read.
     */
    public static final Pattern partNumberPattern = Pattern.compile(
            "(?i)(?:^|[\\s._\\-\\(\\[])(?:part|pt|cd|disc)\\s*0*([0-9]{1,3})(?:[\\s._\\-\\)\\]]|$)|\\.0*([0-9]{1,3})(?:\\.[a-z0-9]{2,5})?$"
    );

    /**
     * Captures a final extension of 2 to 6 characters, used when the MIME type alone does not mark
     * a file as media.
     */
    public static final Pattern extensionPattern = Pattern.compile("\\.([a-z0-9]{2,6})$", Pattern.CASE_INSENSITIVE);

    /** Client TDLib condiviso. */
    public final AppSession client;

    /** Contesto dell'applicazione. */
    public final Context context;

    /**
     * Only the application context is kept, so the resolver does not hold the activity itself; the
     * client is the shared AppSession instance.
     */
    public TelegramLinkResolver(MainActivity rawActivity) {
        context = rawActivity.getApplicationContext();
        client = AppSession.instance;
    }

    /** Risolve un link t.me (chat privata /c/, thread, username pubblico) nei file tra cui scegliere. */
    public final Selection resolveShareLink(String shared) throws InterruptedException, ExecutionException, TimeoutException {
        // When the text holds no recognisable link, the whole trimmed text is tried as the URL;
        // the host check below then rejects anything that is not t.me or telegram.me.
        String candidate = "";
        if (!TextUtils.isEmpty(shared)) {
            Matcher detected = telegramLinkPattern.matcher(shared);
            if (detected.find()) candidate = detected.group(1);
        }
        if (TextUtils.isEmpty(candidate)) candidate = shared == null ? "" : shared.trim();
        String sourceUrl = candidate == null ? "" : candidate.trim();
        if (TextUtils.isEmpty(sourceUrl)) {
            throw new IllegalArgumentException("Impossibile aprire questo contenuto. Verifica di avere accesso al canale o alla chat Telegram.");
        }

        Uri uri = Uri.parse(sourceUrl);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        if (!"t.me".equals(host) && !"telegram.me".equals(host)) {
            throw new IllegalArgumentException("Impossibile aprire questo contenuto. Verifica di avere accesso al canale o alla chat Telegram.");
        }

        List<String> path = uri.getPathSegments();
        // At least two path segments are needed: a username and message id, or c followed by chat
        // reference and message id.
        if (path == null || path.size() < 2) {
            throw new IllegalArgumentException("Impossibile aprire questo contenuto. Verifica di avere accesso al canale o alla chat Telegram.");
        }

        // Single mode is on if the raw link text contains ?single or the single query parameter is
        // true; it widens the neighbour scan below.
        boolean forceSingle = sourceUrl.contains("?single") || uri.getBooleanQueryParameter("single", false);

        MediaItem2 parsed;
        // For /c/<chat>/<message> the last segment is the message id; with four or more segments,
        // e.g. /c/123/45/67, the third segment (45) is read as the root or thread id and 67 as the
        // message.
        if ("c".equals(path.get(0)) && path.size() >= 3) {
            String privateRef = path.get(1);
            long messageId = MediaItem2.parseLongOrZero(path.get(path.size() - 1));
            long root = path.size() >= 4 ? MediaItem2.parseLongOrZero(path.get(2)) : 0L;
            if (messageId <= 0) {
                throw new IllegalArgumentException("Impossibile aprire questo contenuto. Verifica di avere accesso al canale o alla chat Telegram.");
            }
            parsed = new MediaItem2(root, messageId, sourceUrl, privateRef, "", forceSingle);
        } else {
            String publicRef = path.get(0);
            // Public links use /<username>/<message>; any further segments are ignored.
            long messageId = MediaItem2.parseLongOrZero(path.get(1));
            if (TextUtils.isEmpty(publicRef) || messageId <= 0) {
                throw new IllegalArgumentException("Impossibile aprire questo contenuto. Verifica di avere accesso al canale o alla chat Telegram.");
            }
            parsed = new MediaItem2(0L, messageId, sourceUrl, "", publicRef, forceSingle);
        }

        long scanStartedMs = System.currentTimeMillis();
        MediaDatabaseUtils.logEvent(context, "LORVALOR_TDLIB", "telegram_share_link_received",
                "link=" + MediaDatabaseUtils.maskForLog(parsed.uri)
                        + " format=" + (TextUtils.isEmpty(parsed.name)
                        ? "public_username"
                        : (parsed.position > 0 ? "private_thread" : "private_chat")));
        // The TDLib session must be started and ready before any chat or message request is sent.
        client.ensureStarted(context);
        client.awaitReady(30000L);

        androidx.recyclerview.widget.c_2 chatTarget;
        if (!TextUtils.isEmpty(parsed.name)) {
            // Link /c/<id>: gli id interni lunghi diventano id chat con il prefisso -100.
            String privateRef = parsed.name.trim();
            long chatId;
            if (!TextUtils.isEmpty(privateRef)) {
                // Example: private reference 12345678 (eight or more digits, no sign) becomes
                // -10012345678; shorter or already signed values are parsed as given, and anything
                // unparsable gives 0, which is rejected.
                String chatIdText = !privateRef.startsWith("-") && privateRef.matches("\\d{8,}")
                        ? "-100".concat(privateRef) : privateRef;
                try {
                    chatId = Long.parseLong(chatIdText);
                } catch (Exception e) {
                    chatId = 0L;
                }
            } else {
                chatId = 0L;
            }
            if (chatId == 0) throw new IllegalArgumentException("Impossibile aprire questo contenuto. Verifica di avere accesso al canale o alla chat Telegram.");
            chatTarget = new androidx.recyclerview.widget.c_2(chatId, parsed.name);
        } else {
            // Each TDLib reply is awaited for at most 30 seconds; a timeout or failure here
            // propagates to the caller, and a reply that is not a Chat is turned into
            // IllegalStateException.
            TdApi.Object chatObject = client.sendRequest(new TdApi.SearchPublicChat(parsed.artist)).get(30L, TimeUnit.SECONDS);
            if (!(chatObject instanceof TdApi.Chat)) {
                throw new IllegalStateException("Impossibile aprire questo contenuto. Verifica di avere accesso al canale o alla chat Telegram.");
            }
            TdApi.Chat chat = (TdApi.Chat) chatObject;
            chatTarget = new androidx.recyclerview.widget.c_2(chat.id, "chat:" + chat.id);
        }
        // Nel log gli id chat lunghi vengono abbreviati.
        String chatIdLabel = Long.toString(chatTarget.chatId);
        // Example: -10012345678 (12 characters) is logged as -1001...5678.
        if (chatIdLabel.length() > 8) chatIdLabel = chatIdLabel.substring(0, 5) + "..." + chatIdLabel.substring(chatIdLabel.length() - 4);
        MediaDatabaseUtils.logEvent(context, "LORVALOR_TDLIB", "telegram_share_chat_resolved",
                "source=" + (TextUtils.isEmpty(parsed.name) ? "username:" + parsed.artist : "c:" + parsed.name)
                        + " chatId=" + chatIdLabel
                        + " channelRef=" + MediaDatabaseUtils.maskForLog((String) chatTarget.payload));

        // parsed.duration carries the message id from the link and parsed.position the root or
        // thread id, 0 when absent; both go through fetchMessageOrScaled.
        TdApi.Message targetMessage = fetchMessageOrScaled(chatTarget.chatId, parsed.duration);
        if (targetMessage == null) {
            throw new IllegalStateException("Impossibile aprire questo contenuto. Verifica di avere accesso al canale o alla chat Telegram.");
        }

        TdApi.Message rootMessage = null;
        // The root message is fetched only for thread links whose root differs from the linked
        // message; a missing root is tolerated and leaves rootMessage null.
        if (parsed.position > 0 && parsed.position != parsed.duration) {
            rootMessage = fetchMessageOrScaled(chatTarget.chatId, parsed.position);
        }
        // targetId uses the short link-visible form that buildMediaItem also writes into each
        // file's id text, so it can be matched against the scanned files.
        long targetId = shortenId(targetMessage.id);
        MediaDatabaseUtils.logEvent(context, "LORVALOR_TDLIB", "telegram_share_message_resolved",
                new StringBuilder("messageId=").append(targetId).append(" rootOrThread=")
                        .append(parsed.position)
                        .append(" single=").append(parsed.isAudio).toString());

        // Keyed by message id, so a message seen both as target or root and again in the history
        // scan appears only once.
        Map<Long, TelegramFile2> byMessage = new HashMap<>();
        TelegramFile2 targetItem = buildMediaItem(chatTarget, targetMessage);
        if (targetItem != null) byMessage.put(targetItem.idValue, targetItem);
        TelegramFile2 rootItem = buildMediaItem(chatTarget, rootMessage);
        if (rootItem != null) byMessage.put(rootItem.idValue, rootItem);

        // La cronologia parte dal messaggio radice/thread quando disponibile.
        long anchorId = rootMessage != null ? rootMessage.id : targetMessage.id;
        List<TdApi.Message> history = new ArrayList<>();
        try {
            // Offset -50: include anche fino a 50 messaggi più recenti dell'ancora.
            TdApi.Object historyObject = client.sendRequest(
                    new TdApi.GetChatHistory(chatTarget.chatId, anchorId, -50, 100, false)
            ).get(30L, TimeUnit.SECONDS);
            if (historyObject instanceof TdApi.Messages && ((TdApi.Messages) historyObject).messages != null) {
                Collections.addAll(history, ((TdApi.Messages) historyObject).messages);
            }
        } catch (Exception e) {
            MediaDatabaseUtils.logEventError(context, "LORVALOR_TDLIB", "telegram_share_nearby_scan_failed",
                    "reason=" + MediaDatabaseUtils.maskForLog(e.getMessage()), e);
        }

        long albumId = targetMessage.mediaAlbumId;
        // Album membership comes from the linked message, or from the root when the linked message
        // is not in an album; 0 disables the album test.
        if (albumId == 0 && rootMessage != null) albumId = rootMessage.mediaAlbumId;
        TelegramFile2 linkedItem = byMessage.get(targetId);
        // The linked file's title key lets other parts of the same sequence join; it is empty when
        // the linked message gave no file, which turns off sequence matching.
        String targetTitleKey = cleanTitle(firstNonEmpty(
                linkedItem == null ? "" : linkedItem.title,
                ""
        ));
        // Fixed before the scan, so neighbours are admitted by proximity alone only when neither
        // the linked nor the root message produced a file.
        boolean nothingFound = byMessage.isEmpty();
        for (TdApi.Message current : history) {
            TelegramFile2 item = buildMediaItem(chatTarget, current);
            if (item == null) continue;
            boolean sameAlbum = albumId != 0 && current.mediaAlbumId == albumId;
            // Distances are counted in message ids against the root and the linked id, with a
            // window of 100 on either side.
            boolean nearForum = parsed.position > 0 && Math.abs(item.idValue - parsed.position) <= 100;
            boolean nearPost = Math.abs(item.idValue - parsed.duration) <= 100;
            boolean sameSequence = !TextUtils.isEmpty(targetTitleKey)
                    && targetTitleKey.equals(cleanTitle(item.title))
                    && item.rank > 0;
            // Entrano: stesso album, stessa sequenza di parti, i vicini se il messaggio linkato
            // non ha dato file, i vicini se il link chiede ?single.
            if (sameAlbum || sameSequence || (nothingFound && nearPost)
                    || (parsed.isAudio && (nearForum || nearPost))) {
                byMessage.put(item.idValue, item);
            }
        }

        // Sorted by id so the singles and each title list start out in message order.
        List<TelegramFile2> files = new ArrayList<>(byMessage.values());
        files.sort(Comparator.comparingLong(file -> file.idValue));
        List<MediaGroup> choices;
        if (files.isEmpty()) {
            choices = Collections.emptyList();
        } else {
            Map<String, List<TelegramFile2>> byTitle = new HashMap<>();
            List<TelegramFile2> singles = new ArrayList<>();
            for (TelegramFile2 file : files) {
                String titleKey = cleanTitle(file.title);
                // Only files with a non-empty title key and a positive rank are grouping
                // candidates; everything else is offered on its own.
                if (!TextUtils.isEmpty(titleKey) && file.rank > 0) {
                    byTitle.computeIfAbsent(titleKey, key -> new ArrayList<>()).add(file);
                    continue;
                }
                singles.add(file);
            }
            Set<Long> grouped = new HashSet<>();
            List<MediaGroup> groups = new ArrayList<>();
            for (Map.Entry<String, List<TelegramFile2>> entry : byTitle.entrySet()) {
                List<TelegramFile2> parts = entry.getValue();
                // A title with one part does not form a group and is offered as a single choice.
                if (parts.size() <= 1) {
                    singles.addAll(parts);
                    continue;
                }
                // Parts are reordered by a shared comparator before the group title is taken, so
                // which title parts.get(0) holds depends on that ordering.
                parts.sort(new androidx.media3.datasource.cache.a_2(17));
                ArrayList<ChatTarget2> partList = new ArrayList<>();
                long totalSize = 0L;
                long maxDuration = 0L;
                boolean containsTarget = false;
                for (TelegramFile2 file : parts) {
                    partList.add(new ChatTarget2(file.key, file.idText, file.path, file.title, file.subtitle, file.sizeBytes));
                    // Somma delle dimensioni saturata a Long.MAX_VALUE.
                    if (Long.MAX_VALUE - Math.max(0L, totalSize) < Math.max(0L, file.sizeBytes)) {
                        totalSize = Long.MAX_VALUE;
                    } else {
                        totalSize = Math.max(0L, file.sizeBytes) + Math.max(0L, totalSize);
                    }
                    // The group reports its longest part duration, not a sum.
                    maxDuration = Math.max(maxDuration, file.durationMs);
                    grouped.add(file.idValue);
                    // A group is marked as containing the target when any of its parts is the
                    // linked message.
                    containsTarget |= file.idValue == targetId;
                }
                String firstTitle = parts.get(0).title;
                // Example: first title "Movie Part 01.mkv" loses ".mkv", then " Part 01" becomes a
                // space, giving "Movie"; unlike cleanTitle the original case is kept, and if
                // stripping leaves nothing the trimmed original title is used.
                String groupTitle = trimOrEmpty(firstTitle).replaceAll("\\.[a-z0-9]{2,6}$", "")
                        .replaceAll("(?i)(?:[\\s._\\-\\(\\[])(?:part|pt|cd|disc)\\s*0*[0-9]{1,3}(?:[\\s._\\-\\)\\]]|$)", " ")
                        .replaceAll("\\.0*[0-9]{1,3}$", "").replaceAll("\\s+", " ").trim();
                String title = TextUtils.isEmpty(groupTitle) ? trimOrEmpty(firstTitle) : groupTitle;
                groups.add(new MediaGroup(title, partList, totalSize, maxDuration, true, containsTarget));
            }
            // choices refers to the same list as groups, so the singles added below are part of
            // the returned choices.
            choices = groups;
            for (TelegramFile2 file : singles) {
                // grouped holds the ids of files already placed in a multipart group; those are
                // skipped here.
                if (grouped.contains(file.idValue)) continue;
                ArrayList<ChatTarget2> partList = new ArrayList<>();
                partList.add(new ChatTarget2(file.key, file.idText, file.path, file.title, file.subtitle, file.sizeBytes));
                boolean containsTarget = file.idValue == targetId;
                groups.add(new MediaGroup(file.title, partList, file.sizeBytes, file.durationMs, false, containsTarget));
            }
            // Groups and singles are ordered together after building, so the HashMap iteration
            // order of byTitle does not decide the final order.
            groups.sort(new androidx.media3.datasource.cache.a_2(18));
        }
        // Empty when no supported media file was found among the linked, root and scanned
        // messages.
        if (choices.isEmpty()) {
            throw new IllegalStateException("Impossibile aprire questo contenuto. Verifica di avere accesso al canale o alla chat Telegram.");
        }
        String mediaType;
        // Checked in order: a lone multipart group wins over album; album needs the linked message
        // to be in an album and more than one file; otherwise several choices form a nearby block
        // and one is a single file.
        if (choices.size() == 1 && choices.get(0).multipart) mediaType = "multipart";
        else if (targetMessage.mediaAlbumId != 0 && files.size() > 1) mediaType = "album";
        else if (choices.size() > 1) mediaType = "nearby_block";
        else mediaType = "single_file";
        MediaDatabaseUtils.logEvent(context, "LORVALOR_TDLIB", "telegram_share_content_detected",
                new StringBuilder("type=").append(mediaType).append(" files=").append(files.size())
                        .append(" choices=").append(choices.size())
                        .append(" elapsedMs=").append(System.currentTimeMillis() - scanStartedMs).toString());

        // Preselects the first choice containing the linked message; e.g. choices [A, B(target),
        // C] give index 1, and 0 is used when none contains it.
        int selectedIndex = 0;
        while (selectedIndex < choices.size() && !choices.get(selectedIndex).containsTarget) selectedIndex++;
        if (selectedIndex >= choices.size()) selectedIndex = 0;
        return new Selection(choices, selectedIndex, mediaType);
    }

    public final TdApi.Message fetchMessageOrScaled(long chatId, long messageId) {
        long fullMessageId = messageId;
        // Example: link id 5 is first requested as 5 * 1048576 = 5242880; if that returns nothing,
        // plain 5 is tried. Ids of 1048576 and above, zero or negative are requested once as
        // given.
        if (messageId > 0 && messageId < 1048576L) fullMessageId = messageId * 1048576L;
        TdApi.Message message = fetchMessage(chatId, fullMessageId);
        if (message == null && fullMessageId != messageId) message = fetchMessage(chatId, messageId);
        return message;
    }

    public final TdApi.Message fetchMessage(long chatId, long messageId) {
        try {
            TdApi.Object messageObject = client.sendRequest(new TdApi.GetMessage(chatId, messageId))
                    .get(30L, TimeUnit.SECONDS);
            // Any failure, timeout or non-Message reply yields null, leaving the caller to decide
            // whether that is fatal.
            return messageObject instanceof TdApi.Message ? (TdApi.Message) messageObject : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    // ------------------------------------------------------------------ media item

    public static TelegramFile2 buildMediaItem(androidx.recyclerview.widget.c_2 chatTarget, TdApi.Message message) {
        // Returns null for messages without content, for content other than video, document,
        // animation and audio, for those without a file, and for non-media files.
        if (message == null || message.content == null) return null;
        TdApi.File file = null;
        String fileName = "", mimeType = "", caption = "";
        long durationMs = 0;
        if (message.content instanceof TdApi.MessageVideo) {
            TdApi.MessageVideo video = (TdApi.MessageVideo) message.content;
            if (video.video != null) {
                file = video.video.video;
                fileName = video.video.fileName;
                mimeType = video.video.mimeType;
                // Duration is multiplied by 1000 into milliseconds; zero or negative stays 0.
                durationMs = video.video.duration > 0 ? video.video.duration * 1000L : 0;
            }
            caption = video.caption != null ? trimOrEmpty(video.caption.text) : "";
        } else if (message.content instanceof TdApi.MessageDocument) {
            TdApi.MessageDocument document = (TdApi.MessageDocument) message.content;
            if (document.document != null) {
                file = document.document.document;
                fileName = document.document.fileName;
                mimeType = document.document.mimeType;
            }
            caption = document.caption != null ? trimOrEmpty(document.caption.text) : "";
        } else if (message.content instanceof TdApi.MessageAnimation) {
            TdApi.MessageAnimation animation = (TdApi.MessageAnimation) message.content;
            if (animation.animation != null) {
                file = animation.animation.animation;
                fileName = animation.animation.fileName;
                mimeType = animation.animation.mimeType;
                durationMs = animation.animation.duration > 0 ? animation.animation.duration * 1000L : 0;
            }
            caption = animation.caption != null ? trimOrEmpty(animation.caption.text) : "";
        } else if (message.content instanceof TdApi.MessageAudio) {
            TdApi.MessageAudio audio = (TdApi.MessageAudio) message.content;
            if (audio.audio != null) {
                file = audio.audio.audio;
                // Audio falls back to the track title when it has no file name.
                fileName = firstNonEmpty(audio.audio.fileName, audio.audio.title);
                mimeType = audio.audio.mimeType;
                durationMs = audio.audio.duration > 0 ? audio.audio.duration * 1000L : 0;
            }
            caption = audio.caption != null ? trimOrEmpty(audio.caption.text) : "";
        }
        if (file == null) return null;

        // Se il file non ha nome, si usa una riga della caption che somiglia a un nome di file multimediale.
        String captionName = "";
        if (!TextUtils.isEmpty(caption)) for (String line : caption.split("\\R")) {
            line = line.trim();
            // Example: a caption line 'My.Show.S01E02.mkv' is taken as the name with quote
            // characters removed; only the first matching line is used.
            if (line.matches("(?i).+\\.(mkv|mp4|m4v|mov|avi|ts|m2ts|webm|mp3|flac|m4a|aac|ogg|opus|wav|ac3|eac3).*")) {
                captionName = line.replaceAll("[\"'`]", "");
                break;
            }
        }

        // Name preference: file name, caption-derived name, then a generated label with the short
        // message id.
        fileName = firstNonEmpty(fileName, captionName, "Telegram file " + shortenId(message.id));
        String cleanMime = trimOrEmpty(mimeType).toLowerCase(Locale.ROOT);
        // A video/ or audio/ MIME type is enough; otherwise the extension must be in the same
        // media list as the caption check.
        boolean supported = cleanMime.startsWith("video/") || cleanMime.startsWith("audio/");
        if (!supported) {
            Matcher extension = extensionPattern.matcher(trimOrEmpty(fileName));
            String ext = extension.find() ? extension.group(1) : "";
            supported = ext.toLowerCase(Locale.ROOT).matches("mkv|mp4|m4v|mov|avi|ts|m2ts|webm|mp3|flac|m4a|aac|ogg|opus|wav|ac3|eac3");
        }
        if (!supported) return null;

        long size = Math.max(0L, file.size);
        // Numero di parte dal nome (part/pt/cd/disc o estensione numerica), altrimenti 0.
        String partSource = firstNonEmpty(fileName, caption);
        Matcher part = partNumberPattern.matcher(trimOrEmpty(partSource));
        int position = 0;
        if (part.find()) {
            // Only one of the two groups is set, depending on which pattern alternative matched.
            String raw = part.group(1) != null ? part.group(1) : part.group(2);
            try {
                position = Integer.parseInt(raw);
            } catch (Exception ignored) {
                position = 0;
            }
        }
        return new TelegramFile2(
                (String) chatTarget.payload,
                Long.toString(shortenId(message.id)),
                Integer.toString(file.id), fileName, trimOrEmpty(mimeType), size, durationMs, position
        );
    }

    // ------------------------------------------------------------------ util

    public static String trimOrEmpty(String value) { return value == null ? "" : value.trim(); }

    public static String firstNonEmpty(String... values) {
        // Returns the first value that is non-empty after trimming, already trimmed; null entries
        // are skipped and input with no non-empty value gives "".
        for (String value : values) if (!TextUtils.isEmpty(trimOrEmpty(value))) return trimOrEmpty(value);
        return "";
    }

    /** Riporta gli id messaggio TDLib multipli di 2^20 al numero visibile nel link. */
    public static long shortenId(long messageId) {
        // Example: 5242880 becomes 5, while 5242881 or any non-positive id is returned unchanged.
        return messageId > 0L && messageId % 1048576L == 0L ? messageId / 1048576L : messageId;
    }

    /** Chiave di raggruppamento: titolo in minuscolo senza estensione né numero di parte. */
    public static String cleanTitle(String value) {
        // Example: "Film.Part02.MKV" becomes "film.part02.mkv", then "film.part02", then "film";
        // "film.mkv.001" and "film.mkv.002" both become "film.mkv", so they share a grouping key.
        String source = trimOrEmpty(value).toLowerCase(Locale.ROOT);
        if (TextUtils.isEmpty(source)) return "";
        return source.replaceAll("\\.[a-z0-9]{2,6}$", "")
                .replaceAll("(?i)(?:[\\s._\\-\\(\\[])(?:part|pt|cd|disc)\\s*0*[0-9]{1,3}(?:[\\s._\\-\\)\\]]|$)", " ")
                .replaceAll("\\.0*[0-9]{1,3}$", "").replaceAll("\\s+", " ").trim();
    }

}
