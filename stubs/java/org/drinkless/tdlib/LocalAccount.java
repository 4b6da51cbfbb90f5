// Stand-in for the Telegram servers behind TDLib: one local account read from a folder.
//
// The folder (system property tdlib.account.dir, default stubs/account under the working
// directory) holds account.json and the files its messages name, by paths relative to the folder:
//   me:       {id, first_name, last_name, username, phone_number, login_code, code_type (the end of
//              an AuthenticationCodeType class name, e.g. "Sms"), password ("" = no 2-step
//              password), password_hint}
//   users:    [{id, first_name, last_name, username, bot, script}], where a bot's script is a list
//              of {match: regex on the text sent to it, delay_ms, replies: [message]} and $1..$n in
//              a reply's text or caption take the groups of the match
//   options:  {name: string or integer}, answered by GetOption
//   chats:    [{id, type: channel|supergroup|private, title, username, invite_link, member
//              (default true), archived, photo: file path, messages: [message]}]; a private chat's
//              id is its user's id, Saved Messages is the private chat of "me"
//   message:  {id: server id (the TDLib id is id * 2^20), date (Unix s), outgoing, album_id,
//              text} or, for a file, {kind: document|video|audio|animation, file: path, name,
//              mime, duration (s), title, caption, remote_id (default "local:" + path),
//              raw: {document_id, access_hash, file_reference (hex), dc_id}}
// One Account object per folder lives as long as the process: sent and deleted messages and the
// download state of files change it in memory only, never on disk.
package org.drinkless.tdlib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

final class LocalAccount {
    private static final HashMap<String, LocalAccount> OPEN = new HashMap<>();

    final File dir;
    final JSONObject me;
    final JSONObject options;
    final LinkedHashMap<Long, JSONObject> users = new LinkedHashMap<>();
    final LinkedHashMap<Long, ChatData> chats = new LinkedHashMap<>();
    final HashMap<Integer, FileData> filesById = new HashMap<>();
    final HashMap<String, FileData> filesByRemoteId = new HashMap<>();

    static synchronized LocalAccount open() throws Exception {
        File dir = new File(System.getProperty("tdlib.account.dir", "stubs/account")).getCanonicalFile();
        LocalAccount account = OPEN.get(dir.getPath());
        if (account == null) {
            account = new LocalAccount(dir);
            OPEN.put(dir.getPath(), account);
        }
        return account;
    }

    private LocalAccount(File dir) throws Exception {
        this.dir = dir;
        JSONObject root = new JSONObject(new String(Files.readAllBytes(new File(dir, "account.json").toPath()), StandardCharsets.UTF_8));
        me = root.getJSONObject("me");
        options = root.optJSONObject("options") == null ? new JSONObject() : root.getJSONObject("options");
        users.put(me.getLong("id"), me);
        JSONArray userArray = root.optJSONArray("users");
        for (int i = 0; userArray != null && i < userArray.length(); i++) {
            users.put(userArray.getJSONObject(i).getLong("id"), userArray.getJSONObject(i));
        }
        JSONArray chatArray = root.getJSONArray("chats");
        for (int i = 0; i < chatArray.length(); i++) {
            JSONObject json = chatArray.getJSONObject(i);
            ChatData chat = new ChatData(json);
            if (json.has("photo")) {
                chat.photo = file(json.getString("photo"), "local:" + json.getString("photo"), null);
            }
            JSONArray messages = json.optJSONArray("messages");
            for (int j = 0; messages != null && j < messages.length(); j++) {
                MessageData message = message(messages.getJSONObject(j), null);
                chat.messages.put(message.id, message);
                chat.lastId = Math.max(chat.lastId, message.id >> 20);
            }
            chats.put(chat.id, chat);
        }
    }

    // Builds a message from its account.json form; groups, when given, fill $1..$n of a bot reply.
    MessageData message(JSONObject json, java.util.regex.Matcher groups) throws JSONException {
        MessageData message = new MessageData();
        message.id = json.optLong("id") << 20;
        message.date = json.optInt("date", (int) (System.currentTimeMillis() / 1000L));
        message.outgoing = json.optBoolean("outgoing");
        message.albumId = json.optLong("album_id");
        message.text = fill(json.optString("text", null), groups);
        message.caption = fill(json.optString("caption", ""), groups);
        if (json.has("file")) {
            String path = json.getString("file");
            message.kind = json.optString("kind", "document");
            message.file = file(path, json.optString("remote_id", "local:" + path), json.optJSONObject("raw"));
            message.name = json.optString("name", new File(path).getName());
            message.mime = json.optString("mime", "application/octet-stream");
            message.title = json.optString("title", "");
            message.duration = json.optInt("duration");
        }
        return message;
    }

    private static String fill(String text, java.util.regex.Matcher groups) {
        for (int i = groups == null || text == null ? 0 : groups.groupCount(); i > 0; i--) {
            text = text.replace("$" + i, groups.group(i));
        }
        return text;
    }

    // The same remote id is the same file (and file id), wherever it is posted.
    FileData file(String path, String remoteId, JSONObject raw) {
        FileData file = filesByRemoteId.get(remoteId);
        if (file == null) {
            File source = new File(path);
            file = new FileData(filesById.size() + 1, remoteId, source.isAbsolute() ? source : new File(dir, path), raw);
            filesById.put(file.id, file);
            filesByRemoteId.put(remoteId, file);
        }
        return file;
    }

    static final class ChatData {
        final long id;
        final String type;
        final String title;
        final String username;
        final String inviteLink;
        final boolean archived;
        boolean member;
        FileData photo;
        // The highest server message id ever used in the chat: ids are never reused.
        long lastId;
        final TreeMap<Long, MessageData> messages = new TreeMap<>();

        ChatData(JSONObject json) throws JSONException {
            id = json.getLong("id");
            type = json.getString("type");
            title = json.optString("title", "");
            username = json.optString("username", "");
            inviteLink = json.optString("invite_link", "");
            archived = json.optBoolean("archived");
            member = json.optBoolean("member", true);
        }
    }

    static final class MessageData {
        long id;
        int date;
        boolean outgoing;
        long albumId;
        String text;
        String caption;
        String kind;
        FileData file;
        String name;
        String mime;
        String title;
        int duration;
    }

    // A file of the account ("on the server") and its downloaded copy in TDLib's files directory.
    static final class FileData {
        final int id;
        final String remoteId;
        final File source;
        final JSONObject raw;
        File local;
        // Downloaded byte ranges of the local copy: start -> end (exclusive), never overlapping.
        final TreeMap<Long, Long> ranges = new TreeMap<>();
        // Raised by every DownloadFile and CancelDownloadFile, so an older background copy stops.
        long generation;

        FileData(int id, String remoteId, File source, JSONObject raw) {
            this.id = id;
            this.remoteId = remoteId;
            this.source = source;
            this.raw = raw;
        }

        long size() {
            return source.length();
        }

        // A local copy deleted from outside counts as not downloaded, as TDLib notices it.
        void checkLocal() {
            if (local != null && !local.exists()) {
                local = null;
                ranges.clear();
            }
        }

        long prefix(long offset) {
            checkLocal();
            Map.Entry<Long, Long> range = ranges.floorEntry(offset);
            return range != null && range.getValue() > offset ? range.getValue() - offset : 0L;
        }

        long downloaded() {
            checkLocal();
            long total = 0L;
            for (Map.Entry<Long, Long> range : ranges.entrySet()) {
                total += range.getValue() - range.getKey();
            }
            return total;
        }

        // Copies bytes [start, end) of the source into the local copy under filesDirectory.
        void copy(File filesDirectory, long start, long end) throws IOException {
            checkLocal();
            if (local == null) {
                filesDirectory.mkdirs();
                local = new File(filesDirectory, id + "_" + source.getName());
            }
            byte[] buffer = new byte[65536];
            try (RandomAccessFile in = new RandomAccessFile(source, "r");
                 RandomAccessFile out = new RandomAccessFile(local, "rw")) {
                in.seek(start);
                out.seek(start);
                for (long position = start; position < end; ) {
                    int read = in.read(buffer, 0, (int) Math.min(buffer.length, end - position));
                    if (read < 0) throw new IOException("Unexpected end of " + source);
                    out.write(buffer, 0, read);
                    position += read;
                }
            }
            Map.Entry<Long, Long> before = ranges.floorEntry(start);
            if (before != null && before.getValue() >= start) {
                start = before.getKey();
                end = Math.max(end, before.getValue());
            }
            Map.Entry<Long, Long> next;
            while ((next = ranges.ceilingEntry(start)) != null && next.getKey() <= end) {
                end = Math.max(end, next.getValue());
                ranges.remove(next.getKey());
            }
            ranges.put(start, end);
        }

        TdApi.File toFile() {
            long size = size();
            boolean completed = size > 0L && prefix(0L) >= size;
            return new TdApi.File(id, size, size,
                    new TdApi.LocalFile(local == null ? "" : local.getAbsolutePath(), completed, downloaded()),
                    new TdApi.RemoteFile(remoteId));
        }
    }
}
