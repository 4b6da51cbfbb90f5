/*
 * Holds what is known about one part of a remote file: its chat and message position, file ids,
 * size, type and name, plus the document id, access hash, file reference and dcId needed for raw
 * access. isRawReady and missingFields judge those four fields, and describe turns everything into
 * one log line.
 */
package net.lorvalor.tv;

import android.text.TextUtils;

public final class RemoteFileInfo {
    public final int partNumber;
    public final long chatId;
    public final long messageId;
    public final long tdFileId;
    public final String remoteFileId;
    public final long size;
    public final String mimeType;
    public final String fileName;
    public final long documentId;
    public final long documentAccessHash;
    public final byte[] fileReference;
    public final int dcId;
    public final long originPeerId;
    public final long originMessageId;
    public final long fileReferenceUpdatedAt;

    /**
     * Chat values win over the probe for MIME type and file name when non-empty; origin peer and
     * message fall back to the chat and message ids when passed as 0, and negative size or update
     * time is clamped to 0.
     */
    public RemoteFileInfo(int part, ChatTarget2 chat, ProbeResult probe, long length, long docId,
            long accessHash, byte[] ref, int dc, long peerId, long originMsg,
            long refUpdatedAt) {
        this.partNumber = part;
        this.chatId = chat.parseChatIdRef();
        this.messageId = chat.parseMessageId();
        this.tdFileId = probe.fileId;
        this.remoteFileId = chat.fileId == null ? "" : chat.fileId;
        this.size = Math.max(0L, length);
        this.mimeType = !TextUtils.isEmpty(chat.mimeType) ? chat.mimeType : probe.mimeType;
        this.fileName = !TextUtils.isEmpty(chat.fileName) ? chat.fileName : probe.fileName;
        this.documentId = docId;
        this.documentAccessHash = accessHash;
        // The reference is copied, so later changes to the caller's array do not alter this
        // record; null becomes an empty array, which counts as missing.
        this.fileReference = ref == null ? new byte[0] : ref.clone();
        this.dcId = dc;
        this.originPeerId = peerId != 0 ? peerId : this.chatId;
        this.originMessageId = originMsg != 0 ? originMsg : this.messageId;
        this.fileReferenceUpdatedAt = Math.max(0L, refUpdatedAt);
    }

    public boolean isRawReady() {
        return documentId != 0 && documentAccessHash != 0
                && fileReference.length > 0 && dcId > 0;
    }

    // Elenca, separati da virgola, i campi che mancano per l'accesso raw.
    public String missingFields() {
        if (isRawReady()) {
            return "";
        }
        // For example documentId 0 and dcId -1 with the rest set give "document_id,dc_id"; a fully
        // ready record returns an empty string early.
        StringBuilder sb = new StringBuilder();
        if (documentId == 0) {
            appendField(sb, "document_id");
        }
        if (documentAccessHash == 0) {
            appendField(sb, "document_access_hash");
        }
        if (fileReference.length == 0) {
            appendField(sb, "file_reference");
        }
        if (dcId <= 0) {
            appendField(sb, "dc_id");
        }
        return sb.toString();
    }

    public static void appendField(StringBuilder sb, String name) {
        if (sb.length() > 0) {
            sb.append(',');
        }
        sb.append(name);
    }

    public String describe() {
        return "part=" + partNumber
                + " chat_id=" + chatId
                + " message_id=" + messageId
                + " tdFileId=" + tdFileId
                + " remote_file_id=" + MediaDatabaseUtils.abbreviateMiddle(remoteFileId)
                + " size=" + size
                + " mime=" + MediaDatabaseUtils.sanitizeLogText(mimeType)
                + " file=" + MediaDatabaseUtils.sanitizeLogText(fileName)
                + " rawReady=" + isRawReady()
                + " missing=" + missingFields()
                + " origin_peer_id=" + originPeerId
                + " origin_message_id=" + originMessageId
                + " file_reference_updated_at=" + fileReferenceUpdatedAt;
    }
}
