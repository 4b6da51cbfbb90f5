// Part of the stand-in for the Telegram servers behind TDLib (see LocalAccount): read access to
// the same local account for the raw MTProto bridge stand-in
// (stubs/java/net/lorvalor/tv/NativeRawMtprotoBridge.java), so that both answer from one account.
package org.drinkless.tdlib;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

public final class LocalAccountAccess {
    private LocalAccountAccess() {
    }

    // The account's own user as account.json gives it: id, phone_number, login_code, password, ...
    public static JSONObject me() throws Exception {
        return LocalAccount.open().me;
    }

    // The raw reference {document_id, access_hash, file_reference (hex), dc_id} of the file with
    // this document id, or null when no file of the account has it.
    public static JSONObject rawReference(long documentId) throws Exception {
        LocalAccount.FileData file = rawFile(documentId);
        return file == null ? null : file.raw;
    }

    // The file on disk ("on the server") behind that document, or null.
    public static File rawSource(long documentId) throws Exception {
        LocalAccount.FileData file = rawFile(documentId);
        return file == null ? null : file.source;
    }

    private static LocalAccount.FileData rawFile(long documentId) throws Exception {
        LocalAccount account = LocalAccount.open();
        ArrayList<LocalAccount.FileData> files;
        synchronized (account) {
            files = new ArrayList<>(account.filesById.values());
        }
        for (LocalAccount.FileData file : files) {
            if (file.raw != null && file.raw.optLong("document_id") == documentId) {
                return file;
            }
        }
        return null;
    }
}
