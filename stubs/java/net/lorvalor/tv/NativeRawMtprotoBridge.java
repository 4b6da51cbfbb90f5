// Stand-in for the app's native raw MTProto library, which the real app reaches through JNI and
// which can't be had here. It loads no native code and opens no connection: every call works
// against the local Telegram account of the TDLib stand-in (org.drinkless.tdlib.LocalAccountAccess,
// folder set by the system property tdlib.account.dir). Logging in checks the account's phone
// number, login code and 2-step password; a session is the account's user id, as the TDLib
// stand-in stores it; openFile finds a document by the raw reference (document_id, access_hash,
// file_reference, dc_id) its messages carry, and readBytes reads that file's bytes from disk,
// failing with FILE_REFERENCE_EXPIRED when the reference no longer matches the account's.
package net.lorvalor.tv;

import android.content.Context;

import org.drinkless.tdlib.LocalAccountAccess;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

public final class NativeRawMtprotoBridge {
    public static volatile boolean libraryLoaded;

    private static volatile String lastError = "";
    private static volatile String lastReadError = "";
    private static boolean configured;
    // The phone a login code was sent for (null when none) and whether the password step is due.
    private static String codePhone;
    private static boolean passwordDue;
    // The user id of the authorized session, 0 when there is none.
    private static long sessionUserId;
    private static long nextHandle = 1L;
    private static final HashMap<Long, OpenFile> files = new HashMap<>();

    private NativeRawMtprotoBridge() {
    }

    private static final class OpenFile {
        final long documentId;
        final long accessHash;
        final String fileReference;
        final File source;
        RandomAccessFile input;
        volatile boolean cancelled;

        OpenFile(long documentId, long accessHash, String fileReference, File source) {
            this.documentId = documentId;
            this.accessHash = accessHash;
            this.fileReference = fileReference;
            this.source = source;
        }
    }

    // There is no library to load: it counts as loaded when the local account can be read.
    public static synchronized void loadLibrary() {
        try {
            LocalAccountAccess.me();
            libraryLoaded = true;
        } catch (Exception e) {
            libraryLoaded = false;
            lastError = "local account unavailable: " + e;
        }
    }

    public static synchronized boolean initCore() {
        if (!libraryLoaded) lastError = "library not loaded";
        return libraryLoaded;
    }

    // The stand-in talks to no server, so the API id and hash are not checked; the session is
    // given to restoreSession or openSession afterwards.
    public static synchronized int configure(int apiId, String apiHash, byte[] session) {
        loadLibrary();
        configured = libraryLoaded;
        return configured ? 0 : -1;
    }

    public static int configure(Context context) {
        return configure(TvStreamingSupport.getTelegramApiId(context), TvStreamingSupport.getTelegramApiHash(context),
                TvStreamingSupport.loadRawSession(context));
    }

    public static synchronized int requestLoginCode(String phone) {
        try {
            if (!ready()) return -1;
            if (!digits(phone).equals(digits(LocalAccountAccess.me().getString("phone_number")))) return fail("PHONE_NUMBER_INVALID");
            codePhone = phone;
            passwordDue = false;
            return 0;
        } catch (Exception e) {
            return fail(e.toString());
        }
    }

    // 0: logged in; 2: the account has a 2-step password, submitPassword comes next.
    public static synchronized int submitCode(String code) {
        try {
            if (!ready()) return -1;
            if (codePhone == null) return fail("PHONE_CODE_EXPIRED");
            JSONObject me = LocalAccountAccess.me();
            if (!me.getString("login_code").equals(code == null ? "" : code.trim())) return fail("PHONE_CODE_INVALID");
            if (!me.optString("password", "").isEmpty()) {
                passwordDue = true;
                return 2;
            }
            authorize(me);
            return 0;
        } catch (Exception e) {
            return fail(e.toString());
        }
    }

    public static synchronized int submitPassword(String password) {
        try {
            if (!ready()) return -1;
            if (!passwordDue) return fail("PASSWORD_NOT_REQUESTED");
            JSONObject me = LocalAccountAccess.me();
            if (!me.getString("password").equals(password)) return fail("PASSWORD_HASH_INVALID");
            authorize(me);
            return 0;
        } catch (Exception e) {
            return fail(e.toString());
        }
    }

    private static void authorize(JSONObject me) throws Exception {
        sessionUserId = me.getLong("id");
        codePhone = null;
        passwordDue = false;
    }

    public static synchronized long sessionUserId() {
        return sessionUserId;
    }

    public static synchronized byte[] exportSession() {
        return sessionUserId > 0L ? String.valueOf(sessionUserId).getBytes(StandardCharsets.UTF_8) : new byte[0];
    }

    public static synchronized int restoreSession(byte[] session) {
        try {
            if (!ready()) return -1;
            if (!isAccountSession(session)) {
                sessionUserId = 0L;
                return fail("AUTH_KEY_UNREGISTERED");
            }
            authorize(LocalAccountAccess.me());
            return 0;
        } catch (Exception e) {
            return fail(e.toString());
        }
    }

    public static int openSession(byte[] session) {
        return restoreSession(session);
    }

    // Stores the authorized session where the app keeps it (TvStreamingSupport.saveRawSession).
    public static boolean saveSession(Context context) {
        byte[] session = exportSession();
        if (session.length == 0) {
            fail("no authorized session");
            return false;
        }
        if (!TvStreamingSupport.saveRawSession(context, session)) {
            fail("session not stored");
            return false;
        }
        return true;
    }

    // A connected session is stored again, so the saved copy is the one in use.
    public static void markSessionReady(Context context) {
        saveSession(context);
    }

    // True when the app has a saved session and it belongs to the local account.
    public static boolean isSessionAvailable(Context context) {
        try {
            return isAccountSession(TvStreamingSupport.loadRawSession(context));
        } catch (Exception e) {
            fail(e.toString());
            return false;
        }
    }

    private static boolean isAccountSession(byte[] session) throws Exception {
        return session != null && session.length > 0
                && new String(session, StandardCharsets.UTF_8).equals(String.valueOf(LocalAccountAccess.me().getLong("id")));
    }

    // Returns a handle above 0, or 0 when there is no session or no file of the account has this
    // document id.
    public static synchronized long openFile(long documentId, long accessHash, byte[] fileReference, int dcId, long size, long originPeerId, long originMessageId) {
        try {
            if (sessionUserId <= 0L) {
                fail("AUTH_KEY_UNREGISTERED");
                return 0L;
            }
            File source = LocalAccountAccess.rawSource(documentId);
            if (source == null) {
                fail("MEDIA_INVALID document_id=" + documentId);
                return 0L;
            }
            long handle = nextHandle++;
            files.put(handle, new OpenFile(documentId, accessHash, hex(fileReference), source));
            return handle;
        } catch (Exception e) {
            fail(e.toString());
            return 0L;
        }
    }

    // Opens the file ahead of the first read.
    public static void prefetch(long handle) {
        OpenFile file = file(handle);
        if (file == null) return;
        synchronized (file) {
            try {
                if (file.input == null) file.input = new RandomAccessFile(file.source, "r");
            } catch (IOException e) {
                lastReadError = e.toString();
            }
        }
    }

    // Up to length bytes from offset (fewer at the end of the file), or null with lastReadError set.
    public static byte[] readBytes(long handle, long offset, int length) {
        OpenFile file = file(handle);
        if (file == null) return readFailure("FILE_HANDLE_INVALID handle=" + handle);
        if (file.cancelled) return readFailure("FILE_READ_CANCELLED");
        try {
            JSONObject raw = LocalAccountAccess.rawReference(file.documentId);
            if (raw == null || raw.optLong("access_hash") != file.accessHash) return readFailure("FILE_ID_INVALID");
            if (!raw.optString("file_reference", "").toLowerCase(Locale.ROOT).equals(file.fileReference)) return readFailure("FILE_REFERENCE_EXPIRED");
            synchronized (file) {
                if (file.input == null) file.input = new RandomAccessFile(file.source, "r");
                byte[] data = new byte[(int) Math.max(0L, Math.min(length, file.input.length() - offset))];
                file.input.seek(offset);
                file.input.readFully(data);
                return data;
            }
        } catch (Exception e) {
            return readFailure(e.toString());
        }
    }

    public static void cancelFile(long handle) {
        OpenFile file = file(handle);
        if (file != null) file.cancelled = true;
    }

    public static void closeFile(long handle) {
        OpenFile file;
        synchronized (NativeRawMtprotoBridge.class) {
            file = files.remove(handle);
        }
        if (file == null) return;
        synchronized (file) {
            try {
                if (file.input != null) file.input.close();
            } catch (IOException ignored) {
            }
            file.input = null;
        }
    }

    // Once no file is open the core lets go of its configuration and session; the next user
    // configures and restores them again.
    public static synchronized void release() {
        if (!files.isEmpty()) return;
        configured = false;
        sessionUserId = 0L;
    }

    public static String lastError() {
        return lastError;
    }

    public static String lastErrorMessage() {
        return lastError;
    }

    public static String lastErrorDetail() {
        return lastError;
    }

    public static String lastReadError() {
        return lastReadError;
    }

    private static synchronized OpenFile file(long handle) {
        return files.get(handle);
    }

    private static boolean ready() {
        if (!configured) fail("NOT_CONFIGURED");
        return configured;
    }

    private static int fail(String error) {
        lastError = error;
        return -1;
    }

    private static byte[] readFailure(String error) {
        lastReadError = error;
        return null;
    }

    private static String digits(String value) {
        return value == null ? "" : value.replaceAll("[^0-9]", "");
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes == null ? new byte[0] : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }
}
