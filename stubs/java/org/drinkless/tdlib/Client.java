// Stand-in for TDLib's Java binding (org.drinkless.tdlib.Client), which is not served here.
// It loads no native library and opens no connection: it answers every request from the local
// account of LocalAccount and calls every handler on its own thread ("TDLib thread"), never
// inside create() or send().
package org.drinkless.tdlib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers TDLib requests from one worker per instance: the login states advance from the account's
 * login data, then chats, messages and files are served from that account. Updates queued by post
 * run after the answer that queued them. Unlike TDLib, whose instances share one receiver thread,
 * each Client here has its own worker, which ends after 10 s idle and is recreated on the next
 * task, so handlers are not always called on the same Thread object.
 */
public final class Client {
    public interface ResultHandler {
        void onResult(TdApi.Object object);
    }

    public interface ExceptionHandler {
        void onException(Throwable e);
    }

    public interface LogMessageHandler {
        void onLogMessage(int verbosityLevel, String message);
    }

    private static final int WAIT_PARAMETERS = 0;
    private static final int WAIT_PHONE = 1;
    private static final int WAIT_CODE = 2;
    private static final int WAIT_PASSWORD = 3;
    private static final int READY = 4;
    private static final int CLOSED = 5;
    // A background download copies this many bytes per step, with an UpdateFile after each.
    private static final long DOWNLOAD_STEP = 262144L;

    private static volatile int verbosityLevel = 5;
    private static volatile int maxLogLevel;
    private static volatile LogMessageHandler logMessageHandler;

    private final ScheduledThreadPoolExecutor thread;
    private final ResultHandler updateHandler;
    private final ExceptionHandler updateExceptionHandler;
    private final ExceptionHandler defaultExceptionHandler;
    // The fields below are used on the client's thread only.
    private boolean started;
    private int state = WAIT_PARAMETERS;
    private LocalAccount account;
    private File databaseDirectory;
    private File filesDirectory;

    private Client(ResultHandler updateHandler, ExceptionHandler updateExceptionHandler, ExceptionHandler defaultExceptionHandler) {
        this.updateHandler = updateHandler;
        this.updateExceptionHandler = updateExceptionHandler;
        this.defaultExceptionHandler = defaultExceptionHandler;
        thread = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread worker = new Thread(runnable, "TDLib thread");
            worker.setDaemon(true);
            return worker;
        });
        thread.setKeepAliveTime(10L, TimeUnit.SECONDS);
        thread.allowCoreThreadTimeOut(true);
    }

    public static Client create(ResultHandler updateHandler, ExceptionHandler updateExceptionHandler, ExceptionHandler defaultExceptionHandler) {
        return new Client(updateHandler, updateExceptionHandler, defaultExceptionHandler);
    }

    /**
     * Here the handler only ever gets this stub's own failure lines at levels 1 and 2, and only
     * while both the verbosity level and maxVerbosityLevel allow them; no log output of TDLib
     * itself arrives.
     */
    public static void setLogMessageHandler(int maxVerbosityLevel, LogMessageHandler handler) {
        maxLogLevel = maxVerbosityLevel;
        logMessageHandler = handler;
    }

    // Of the requests the app sends, only SetLogVerbosityLevel can run synchronously.
    public static TdApi.Object execute(TdApi.Function query) {
        if (query instanceof TdApi.SetLogVerbosityLevel) {
            verbosityLevel = ((TdApi.SetLogVerbosityLevel) query).newVerbosityLevel;
            return new TdApi.Ok();
        }
        // Every other request gets this error here, including ones TDLib can run synchronously,
        // such as getLogVerbosityLevel or getTextEntities.
        return new TdApi.Error(400, "The method can't be executed synchronously");
    }

    // As in TDLib, the instance starts with its first request: the first update
    // (WaitTdlibParameters) comes just before that request's answer.
    public void send(TdApi.Function query, ResultHandler resultHandler) {
        thread.execute(() -> {
            if (!started) {
                started = true;
                deliver(updateHandler, new TdApi.UpdateAuthorizationState(new TdApi.AuthorizationStateWaitTdlibParameters()), updateExceptionHandler);
            }
            TdApi.Object result;
            try {
                result = answer(query);
            } catch (Exception e) {
                result = new TdApi.Error(500, String.valueOf(e));
            }
            if (result instanceof TdApi.Error) {
                log(2, query.getClass().getSimpleName() + " failed: " + ((TdApi.Error) result).message);
            }
            deliver(resultHandler, result, defaultExceptionHandler);
        });
    }

    private static void deliver(ResultHandler handler, TdApi.Object object, ExceptionHandler exceptionHandler) {
        if (handler == null) return;
        try {
            handler.onResult(object);
        } catch (Throwable e) {
            if (exceptionHandler != null) exceptionHandler.onException(e);
        }
    }

    // Queues an update behind the answer being built.
    private void post(TdApi.Update update) {
        thread.execute(() -> deliver(updateHandler, update, updateExceptionHandler));
    }

    private static void log(int level, String message) {
        LogMessageHandler handler = logMessageHandler;
        if (handler != null && level <= verbosityLevel && level <= maxLogLevel) {
            handler.onLogMessage(level, message);
        }
    }

    private TdApi.Object answer(TdApi.Function query) throws Exception {
        if (query instanceof TdApi.SetLogVerbosityLevel) {
            return execute(query);
        }
        if (state == CLOSED) {
            return new TdApi.Error(500, "Request aborted");
        }
        if (account == null) {
            account = LocalAccount.open();
        }
        JSONObject me = account.me;
        if (query instanceof TdApi.GetOption) {
            java.lang.Object value = account.options.opt(((TdApi.GetOption) query).name);
            if (value instanceof Number) return new TdApi.OptionValueInteger(((Number) value).longValue());
            if (value instanceof String) return new TdApi.OptionValueString((String) value);
            return new TdApi.OptionValueEmpty();
        }
        if (query instanceof TdApi.Close) {
            // TDLib passes through AuthorizationStateClosing before Closed. This stub posts Closed
            // at once and leaves the stored session file in place, and every later request except
            // SetLogVerbosityLevel gets Request aborted.
            setState(CLOSED);
            return new TdApi.Ok();
        }
        if (query instanceof TdApi.SetTdlibParameters) {
            if (state != WAIT_PARAMETERS) return new TdApi.Error(400, "Unexpected setTdlibParameters");
            databaseDirectory = new File(((TdApi.SetTdlibParameters) query).databaseDirectory);
            filesDirectory = new File(((TdApi.SetTdlibParameters) query).filesDirectory);
            File session = new File(databaseDirectory, "stand-in-session");
            boolean loggedIn = session.exists()
                    && new String(Files.readAllBytes(session.toPath()), StandardCharsets.UTF_8).equals(String.valueOf(me.getLong("id")));
            setState(loggedIn ? READY : WAIT_PHONE);
            return new TdApi.Ok();
        }
        if (query instanceof TdApi.SetAuthenticationPhoneNumber) {
            if (state != WAIT_PHONE) return new TdApi.Error(400, "Unexpected setAuthenticationPhoneNumber");
            String phone = ((TdApi.SetAuthenticationPhoneNumber) query).phoneNumber;
            if (!digits(phone).equals(digits(me.getString("phone_number")))) return new TdApi.Error(400, "PHONE_NUMBER_INVALID");
            setState(WAIT_CODE);
            return new TdApi.Ok();
        }
        if (query instanceof TdApi.CheckAuthenticationCode) {
            if (state != WAIT_CODE) return new TdApi.Error(400, "Unexpected checkAuthenticationCode");
            if (!me.getString("login_code").equals(((TdApi.CheckAuthenticationCode) query).code)) return new TdApi.Error(400, "PHONE_CODE_INVALID");
            setState(me.optString("password", "").isEmpty() ? READY : WAIT_PASSWORD);
            return new TdApi.Ok();
        }
        if (query instanceof TdApi.CheckAuthenticationPassword) {
            if (state != WAIT_PASSWORD) return new TdApi.Error(400, "Unexpected checkAuthenticationPassword");
            if (!me.getString("password").equals(((TdApi.CheckAuthenticationPassword) query).password)) return new TdApi.Error(400, "PASSWORD_HASH_INVALID");
            setState(READY);
            return new TdApi.Ok();
        }
        if (state != READY) {
            return new TdApi.Error(401, "Unauthorized");
        }
        synchronized (account) {
            return answerReady(query);
        }
    }

    private void setState(int newState) throws Exception {
        state = newState;
        JSONObject me = account.me;
        TdApi.AuthorizationState update;
        if (newState == WAIT_PHONE) {
            update = new TdApi.AuthorizationStateWaitPhoneNumber();
        } else if (newState == WAIT_CODE) {
            update = new TdApi.AuthorizationStateWaitCode(new TdApi.AuthenticationCodeInfo((TdApi.AuthenticationCodeType)
                    Class.forName(TdApi.class.getName() + "$AuthenticationCodeType" + me.optString("code_type", "TelegramMessage"))
                            .getDeclaredConstructor().newInstance()));
        } else if (newState == WAIT_PASSWORD) {
            update = new TdApi.AuthorizationStateWaitPassword(me.optString("password_hint", ""));
        } else if (newState == READY) {
            // The login is kept in the database directory, as TDLib keeps its session there.
            databaseDirectory.mkdirs();
            Files.write(new File(databaseDirectory, "stand-in-session").toPath(), String.valueOf(me.getLong("id")).getBytes(StandardCharsets.UTF_8));
            update = new TdApi.AuthorizationStateReady();
        } else {
            update = new TdApi.AuthorizationStateClosed();
        }
        post(new TdApi.UpdateAuthorizationState(update));
    }

    private TdApi.Object answerReady(TdApi.Function query) throws Exception {
        if (query instanceof TdApi.GetMe) {
            return toUser(account.me);
        }
        if (query instanceof TdApi.GetUser) {
            JSONObject user = account.users.get(((TdApi.GetUser) query).userId);
            return user == null ? new TdApi.Error(404, "User not found") : toUser(user);
        }
        if (query instanceof TdApi.GetChat) {
            LocalAccount.ChatData chat = findChat(((TdApi.GetChat) query).chatId);
            return chat == null ? new TdApi.Error(400, "Chat not found") : toChat(chat);
        }
        if (query instanceof TdApi.GetChats) {
            TdApi.GetChats request = (TdApi.GetChats) query;
            boolean archive = request.chatList instanceof TdApi.ChatListArchive;
            return new TdApi.Chats(account.chats.values().stream()
                    .filter(chat -> chat.member && chat.archived == archive)
                    .mapToLong(chat -> chat.id).limit(Math.max(0, request.limit)).toArray());
        }
        if (query instanceof TdApi.LoadChats) {
            // Every chat of the account is loaded from the start, so there is never more to load.
            return new TdApi.Error(404, "Not Found");
        }
        if (query instanceof TdApi.CreatePrivateChat) {
            long userId = ((TdApi.CreatePrivateChat) query).userId;
            LocalAccount.ChatData chat = account.chats.get(userId);
            if (chat == null || !account.users.containsKey(userId)) return new TdApi.Error(400, "Chat not found");
            chat.member = true;
            return toChat(chat);
        }
        if (query instanceof TdApi.SearchPublicChat) {
            String username = ((TdApi.SearchPublicChat) query).username;
            for (LocalAccount.ChatData chat : account.chats.values()) {
                JSONObject user = account.users.get(chat.id);
                String name = user == null ? chat.username : user.optString("username", "");
                if (!name.isEmpty() && name.equalsIgnoreCase(username)) {
                    chat.member |= user != null;
                    return toChat(chat);
                }
            }
            return new TdApi.Error(400, "USERNAME_NOT_OCCUPIED");
        }
        if (query instanceof TdApi.JoinChatByInviteLink) {
            for (LocalAccount.ChatData chat : account.chats.values()) {
                if (!chat.inviteLink.isEmpty() && chat.inviteLink.equals(((TdApi.JoinChatByInviteLink) query).inviteLink)) {
                    chat.member = true;
                    return toChat(chat);
                }
            }
            return new TdApi.Error(400, "INVITE_HASH_INVALID");
        }
        if (query instanceof TdApi.GetChatHistory) {
            TdApi.GetChatHistory request = (TdApi.GetChatHistory) query;
            LocalAccount.ChatData chat = findChat(request.chatId);
            if (chat == null) return new TdApi.Error(400, "Chat not found");
            // Newest first, from the first message older than fromMessageId; a negative offset
            // also takes that many newer ones (fromMessageId itself included).
            ArrayList<LocalAccount.MessageData> messages = new ArrayList<>(chat.messages.descendingMap().values());
            int first = 0;
            while (request.fromMessageId != 0L && first < messages.size() && messages.get(first).id >= request.fromMessageId) {
                first++;
            }
            int start = Math.min(messages.size(), Math.max(0, first + request.offset));
            return new TdApi.Messages(toMessages(messages.subList(start, Math.min(messages.size(), start + Math.max(0, request.limit)))));
        }
        if (query instanceof TdApi.GetMessage) {
            LocalAccount.ChatData chat = findChat(((TdApi.GetMessage) query).chatId);
            if (chat == null) return new TdApi.Error(400, "Chat not found");
            LocalAccount.MessageData message = chat.messages.get(((TdApi.GetMessage) query).messageId);
            return message == null ? new TdApi.Error(404, "Not Found") : toMessage(message);
        }
        if (query instanceof TdApi.SearchChatMessages) {
            TdApi.SearchChatMessages request = (TdApi.SearchChatMessages) query;
            LocalAccount.ChatData chat = findChat(request.chatId);
            if (chat == null) return new TdApi.Error(400, "Chat not found");
            String text = request.query == null ? "" : request.query.toLowerCase(Locale.ROOT);
            ArrayList<LocalAccount.MessageData> found = new ArrayList<>();
            long next = 0L;
            for (LocalAccount.MessageData message : chat.messages.descendingMap().values()) {
                if (request.fromMessageId != 0L && message.id >= request.fromMessageId) continue;
                // TDLib searches on the server. Here any message whose text, caption and name,
                // joined, contain the query as a case-insensitive substring is taken, and only the
                // document filter is applied; any other filter is ignored. With limit 2 and three
                // matches, the third match stops the loop, and the second match's id becomes the
                // next offset.
                if (request.filter instanceof TdApi.SearchMessagesFilterDocument && !"document".equals(message.kind)) continue;
                String searched = (message.text == null ? "" : message.text) + "\n" + message.caption + "\n" + (message.name == null ? "" : message.name);
                if (!searched.toLowerCase(Locale.ROOT).contains(text)) continue;
                if (found.size() >= Math.max(1, request.limit)) {
                    next = found.get(found.size() - 1).id;
                    break;
                }
                found.add(message);
            }
            return new TdApi.FoundChatMessages(toMessages(found), next);
        }
        if (query instanceof TdApi.SendMessage) {
            return sendMessage((TdApi.SendMessage) query);
        }
        if (query instanceof TdApi.DeleteMessages) {
            LocalAccount.ChatData chat = findChat(((TdApi.DeleteMessages) query).chatId);
            if (chat == null) return new TdApi.Error(400, "Chat not found");
            // Unlike TDLib, no update about the deleted messages is posted. Ids that are not in
            // the chat are skipped without error.
            for (long messageId : ((TdApi.DeleteMessages) query).messageIds) {
                chat.messages.remove(messageId);
            }
            return new TdApi.Ok();
        }
        if (query instanceof TdApi.GetRemoteFile) {
            LocalAccount.FileData file = account.filesByRemoteId.get(((TdApi.GetRemoteFile) query).remoteFileId);
            return file == null ? new TdApi.Error(400, "Wrong remote file identifier specified") : file.toFile();
        }
        if (query instanceof TdApi.GetLorvalorRawMtprotoDocumentReference) {
            TdApi.GetLorvalorRawMtprotoDocumentReference request = (TdApi.GetLorvalorRawMtprotoDocumentReference) query;
            LocalAccount.ChatData chat = findChat(request.chatId);
            LocalAccount.MessageData message = chat == null ? null : chat.messages.get(request.messageId);
            if (message == null || message.file == null || message.file.id != request.fileId) return new TdApi.Error(400, "Message file not found");
            JSONObject raw = message.file.raw;
            if (raw == null) return new TdApi.Error(400, "No document reference for this file");
            return new TdApi.LorvalorRawMtprotoDocumentReference(message.file.id, raw.getLong("document_id"), raw.getLong("access_hash"),
                    hex(raw.getString("file_reference")), raw.getInt("dc_id"), message.file.size());
        }
        return answerFile(query);
    }

    private TdApi.Object answerFile(TdApi.Function query) throws Exception {
        int fileId;
        if (query instanceof TdApi.GetFile) fileId = ((TdApi.GetFile) query).fileId;
        else if (query instanceof TdApi.DownloadFile) fileId = ((TdApi.DownloadFile) query).fileId;
        else if (query instanceof TdApi.CancelDownloadFile) fileId = ((TdApi.CancelDownloadFile) query).fileId;
        else if (query instanceof TdApi.GetFileDownloadedPrefixSize) fileId = ((TdApi.GetFileDownloadedPrefixSize) query).fileId;
        else if (query instanceof TdApi.ReadFilePart) fileId = ((TdApi.ReadFilePart) query).fileId;
        else return new TdApi.Error(400, "Unsupported request " + query.getClass().getSimpleName());
        LocalAccount.FileData file = account.filesById.get(fileId);
        if (file == null) return new TdApi.Error(400, "Invalid file identifier");

        // Priority plays no part here. A background download copies 262144 bytes per step, 10 ms
        // apart, with an UpdateFile after each step. A synchronous one copies the whole range
        // before answering.
        if (query instanceof TdApi.DownloadFile) {
            TdApi.DownloadFile request = (TdApi.DownloadFile) query;
            long size = file.size();
            if (size <= 0L) return new TdApi.Error(400, "File is missing on the server: " + file.source);
            long offset = Math.min(size, Math.max(0L, request.offset));
            long end = request.limit <= 0L ? size : Math.min(size, offset + request.limit);
            // A new download of the file replaces the one running, as in TDLib.
            long generation = ++file.generation;
            if (request.synchronous) {
                if (file.prefix(offset) < end - offset) {
                    file.copy(filesDirectory, offset, end);
                    post(new TdApi.UpdateFile(file.toFile()));
                }
            } else {
                thread.execute(() -> downloadStep(file, generation, offset, end));
            }
            return file.toFile();
        }
        if (query instanceof TdApi.CancelDownloadFile) {
            file.generation++;
            return new TdApi.Ok();
        }
        if (query instanceof TdApi.GetFileDownloadedPrefixSize) {
            return new TdApi.FileDownloadedPrefixSize(file.prefix(((TdApi.GetFileDownloadedPrefixSize) query).offset));
        }
        if (query instanceof TdApi.ReadFilePart) {
            TdApi.ReadFilePart request = (TdApi.ReadFilePart) query;
            long available = file.prefix(request.offset);
            long count = request.count > 0L ? request.count : available;
            if (available < count) return new TdApi.Error(400, "Failed to read the file: the part is not downloaded");
            byte[] data = new byte[(int) count];
            if (count > 0L) {
                try (RandomAccessFile input = new RandomAccessFile(file.local, "r")) {
                    input.seek(request.offset);
                    input.readFully(data);
                }
            }
            return new TdApi.Data(data);
        }
        return file.toFile();
    }

    // One step of a background download: copies the next part and reports it with UpdateFile.
    private void downloadStep(LocalAccount.FileData file, long generation, long position, long end) {
        TdApi.File progress;
        long next;
        synchronized (account) {
            long start = position + file.prefix(position);
            if (file.generation != generation || start >= end) return;
            next = Math.min(end, start + DOWNLOAD_STEP);
            try {
                file.copy(filesDirectory, start, next);
            } catch (IOException e) {
                log(1, "Download of file " + file.id + " failed: " + e);
                return;
            }
            progress = file.toFile();
        }
        deliver(updateHandler, new TdApi.UpdateFile(progress), updateExceptionHandler);
        if (next < end) {
            thread.schedule(() -> downloadStep(file, generation, next, end), 10L, TimeUnit.MILLISECONDS);
        }
    }

    private TdApi.Object sendMessage(TdApi.SendMessage request) throws Exception {
        LocalAccount.ChatData chat = findChat(request.chatId);
        if (chat == null) return new TdApi.Error(400, "Chat not found");
        LocalAccount.MessageData message = new LocalAccount.MessageData();
        // TDLib first answers with a message that has a temporary id and is still being sent, then
        // reports the final one with UpdateMessageSendSucceeded. Here the final id is given at
        // once: a counter at 6 becomes 7, and 7 << 20 = 7340032.
        message.id = ++chat.lastId << 20;
        message.date = (int) (System.currentTimeMillis() / 1000L);
        message.outgoing = true;
        message.caption = "";
        if (request.inputMessageContent instanceof TdApi.InputMessageText) {
            message.text = ((TdApi.InputMessageText) request.inputMessageContent).text.text;
        } else {
            // Content that is neither text nor a document with a local file makes this cast or the
            // next one throw, and send turns that into a 500 error. A document is copied before
            // the answer rather than uploaded in the background with progress updates as TDLib
            // does.
            TdApi.InputMessageDocument document = (TdApi.InputMessageDocument) request.inputMessageContent;
            File path = new File(((TdApi.InputFileLocal) document.document).path);
            if (!path.isFile()) return new TdApi.Error(400, "File not found: " + path);
            // The "server" keeps its own copy; the sender's file stays its local copy.
            int uploadId = account.filesById.size() + 1;
            File upload = new File(databaseDirectory, "uploads/" + uploadId + "_" + path.getName());
            upload.getParentFile().mkdirs();
            Files.copy(path.toPath(), upload.toPath(), StandardCopyOption.REPLACE_EXISTING);
            message.kind = "document";
            message.file = account.file(upload.getAbsolutePath(), "upload:" + uploadId, null);
            message.file.local = path;
            message.file.ranges.put(0L, path.length());
            message.name = path.getName();
            String mime = URLConnection.guessContentTypeFromName(message.name);
            message.mime = mime == null ? "application/octet-stream" : mime;
            message.title = "";
            message.caption = document.caption == null || document.caption.text == null ? "" : document.caption.text;
        }
        chat.messages.put(message.id, message);
        post(new TdApi.UpdateNewMessage(toMessage(message)));

        // A bot answers a text as the first rule of its script that matches it says.
        JSONObject bot = account.users.get(chat.id);
        // Replies come only from the chat user's script. A bot without a script, and any document,
        // get no answer.
        JSONArray script = bot == null || message.text == null ? null : bot.optJSONArray("script");
        for (int i = 0; script != null && i < script.length(); i++) {
            JSONObject rule = script.getJSONObject(i);
            Matcher matcher = Pattern.compile(rule.getString("match")).matcher(message.text.trim());
            if (matcher.matches()) {
                JSONArray replies = rule.getJSONArray("replies");
                thread.schedule(() -> botReplies(chat, replies, matcher), rule.optLong("delay_ms", 300L), TimeUnit.MILLISECONDS);
                break;
            }
        }
        return toMessage(message);
    }

    private void botReplies(LocalAccount.ChatData chat, JSONArray replies, Matcher matcher) {
        ArrayList<TdApi.Message> added = new ArrayList<>();
        synchronized (account) {
            try {
                for (int i = 0; i < replies.length(); i++) {
                    LocalAccount.MessageData reply = account.message(replies.getJSONObject(i), matcher);
                    reply.id = ++chat.lastId << 20;
                    reply.date = (int) (System.currentTimeMillis() / 1000L);
                    reply.outgoing = false;
                    chat.messages.put(reply.id, reply);
                    added.add(toMessage(reply));
                }
            } catch (JSONException e) {
                log(1, "Bad bot script reply: " + e);
            }
        }
        for (TdApi.Message message : added) {
            deliver(updateHandler, new TdApi.UpdateNewMessage(message), updateExceptionHandler);
        }
    }

    private LocalAccount.ChatData findChat(long chatId) {
        LocalAccount.ChatData chat = account.chats.get(chatId);
        return chat != null && chat.member ? chat : null;
    }

    private static TdApi.User toUser(JSONObject user) throws JSONException {
        String username = user.optString("username", "");
        return new TdApi.User(user.getLong("id"), user.optString("first_name", ""), user.optString("last_name", ""),
                new TdApi.Usernames(username.isEmpty() ? new String[0] : new String[] {username}),
                user.optString("phone_number", ""), user.optBoolean("bot") ? new TdApi.UserTypeBot() : null);
    }

    private static TdApi.Chat toChat(LocalAccount.ChatData chat) {
        TdApi.ChatType type = "private".equals(chat.type)
                ? new TdApi.ChatTypePrivate(chat.id)
                : new TdApi.ChatTypeSupergroup("channel".equals(chat.type));
        return new TdApi.Chat(chat.id, type, chat.title, chat.photo == null ? null : new TdApi.ChatPhotoInfo(chat.photo.toFile()));
    }

    private static TdApi.Message[] toMessages(List<LocalAccount.MessageData> messages) {
        TdApi.Message[] result = new TdApi.Message[messages.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = toMessage(messages.get(i));
        }
        return result;
    }

    private static TdApi.Message toMessage(LocalAccount.MessageData message) {
        TdApi.MessageContent content;
        TdApi.FormattedText caption = new TdApi.FormattedText(message.caption, new TdApi.TextEntity[0]);
        if (message.file == null) {
            content = new TdApi.MessageText(new TdApi.FormattedText(message.text == null ? "" : message.text, new TdApi.TextEntity[0]));
        } else if ("video".equals(message.kind)) {
            content = new TdApi.MessageVideo(new TdApi.Video(message.duration, message.name, message.mime, message.file.toFile()), caption);
        } else if ("audio".equals(message.kind)) {
            content = new TdApi.MessageAudio(new TdApi.Audio(message.duration, message.title, message.name, message.mime, message.file.toFile()), caption);
        } else if ("animation".equals(message.kind)) {
            content = new TdApi.MessageAnimation(new TdApi.Animation(message.duration, message.name, message.mime, message.file.toFile()), caption);
        } else {
            content = new TdApi.MessageDocument(new TdApi.Document(message.name, message.mime, message.file.toFile()), caption);
        }
        return new TdApi.Message(message.id, message.outgoing, message.date, message.albumId, content);
    }

    private static String digits(String value) {
        return value == null ? "" : value.replaceAll("[^0-9]", "");
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
