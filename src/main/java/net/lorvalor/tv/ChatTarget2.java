package net.lorvalor.tv;

public final class ChatTarget2 {
    public final String chatRef;
    public final String mtprotoAccessHash;
    public final int mtprotoDcId;
    public final String mimeType;
    public final String mtprotoDocumentId;
    public final String numericRef;
    public final String originMessageRef;
    public final long sizeBytes;
    public final String mtprotoChannelAccessHash;
    public final String fileName;
    public final String originPeerRef;
    public final String mtprotoFileReference;
    public final String fileId;

    /**
     * Short form: the MTProto document id, access hash, file reference and channel access hash are
     * empty and the dc id is 0. The origin peer and message refs come from chatRef and numericRef.
     */
    public ChatTarget2(String chatRef, String numericRef, String fileId, String fileName, String mimeType, long sizeBytes) {
        this(chatRef, numericRef, fileId, fileName, mimeType, sizeBytes, "", "", "", 0, "");
    }

    public ChatTarget2(String chatRef, String numericRef, String fileId, String fileName, String mimeType, long sizeBytes, String mtprotoDocumentId, String mtprotoAccessHash, String mtprotoFileReference, int mtprotoDcId, String mtprotoChannelAccessHash) {
        this(chatRef, numericRef, fileId, fileName, mimeType, sizeBytes, mtprotoDocumentId, mtprotoAccessHash, mtprotoFileReference, mtprotoDcId, mtprotoChannelAccessHash, chatRef, numericRef, 0L);
    }

    /**
     * After construction every String field is non-null, and a negative size or dc id becomes 0. A
     * blank originPeerRef or originMessageRef falls back to chatRef or numericRef.
     */
    public ChatTarget2(String chatRef, String numericRef, String fileId, String fileName, String mimeType, long sizeBytes, String mtprotoDocumentId, String mtprotoAccessHash, String mtprotoFileReference, int mtprotoDcId, String mtprotoChannelAccessHash, String originPeerRef, String originMessageRef, long topicId) {
        String safeChatRef = chatRef == null ? "" : chatRef;
        String safeNumericRef = numericRef == null ? "" : numericRef;
        this.chatRef = safeChatRef;
        this.numericRef = safeNumericRef;
        this.fileId = fileId == null ? "" : fileId;
        this.fileName = fileName == null ? "" : fileName;
        this.mimeType = mimeType == null ? "" : mimeType;
        this.sizeBytes = Math.max(0L, sizeBytes);
        this.mtprotoDocumentId = mtprotoDocumentId == null ? "" : mtprotoDocumentId;
        this.mtprotoAccessHash = mtprotoAccessHash == null ? "" : mtprotoAccessHash;
        this.mtprotoFileReference = mtprotoFileReference == null ? "" : mtprotoFileReference;
        this.mtprotoDcId = Math.max(0, mtprotoDcId);
        this.mtprotoChannelAccessHash = mtprotoChannelAccessHash == null ? "" : mtprotoChannelAccessHash;
        String safeOriginPeerRef = originPeerRef == null ? "" : originPeerRef;
        this.originPeerRef = safeOriginPeerRef.trim().isEmpty() ? safeChatRef : safeOriginPeerRef;
        String safeOriginMessageRef = originMessageRef == null ? "" : originMessageRef;
        this.originMessageRef = safeOriginMessageRef.trim().isEmpty() ? safeNumericRef : safeOriginMessageRef;
        Math.max(0L, topicId);
    }

    /**
     * Returns 0 for a blank or unparsable ref. "chat:" refs are parsed as given. A bare
     * "1234567890" becomes -1001234567890, while nine digits stay as they are.
     */
    public final long parseChatIdRef() {
        String ref = this.chatRef.trim();
        if (ref.isEmpty()) {
            return 0L;
        }
        if (ref.startsWith("chat:")) {
            try {
                return Long.parseLong(ref.substring(5).trim());
            } catch (Exception e) {
                return 0L;
            }
        } else {
            // Bare channel ids of ten or more digits get the "-100" channel prefix.
            if (!ref.startsWith("-") && ref.matches("\\d{10,}")) {
                ref = "-100" + ref;
            }
            try {
                return Long.parseLong(ref);
            } catch (Exception e2) {
                return 0L;
            }
        }
    }

    /**
     * True with a file id, or with a non-blank chatRef whose numericRef parses to a non-zero id.
     */
    public final boolean hasDestination() {
        return !this.fileId.trim().isEmpty() || (!this.chatRef.trim().isEmpty() && parseMessageId() != 0);
    }

    /**
     * Uses originMessageRef first, then numericRef, then 0.
     */
    public final long parseOriginMessageId() {
        try {
            return Long.parseLong(this.originMessageRef.trim());
        } catch (Exception e) {
            return parseMessageId();
        }
    }

    /**
     * Applies the parseChatIdRef rules to originPeerRef, and falls back to parseChatIdRef when
     * originPeerRef is blank or unparsable.
     */
    public final long parseOriginPeerId() {
        String ref = this.originPeerRef.trim();
        if (ref.isEmpty()) {
            return parseChatIdRef();
        }
        if (ref.startsWith("chat:")) {
            try {
                return Long.parseLong(ref.substring(5).trim());
            } catch (Exception e) {
                return parseChatIdRef();
            }
        } else {
            if (!ref.startsWith("-") && ref.matches("\\d{10,}")) {
                ref = "-100" + ref;
            }
            try {
                return Long.parseLong(ref);
            } catch (Exception e2) {
                return parseChatIdRef();
            }
        }
    }

    public final long parseMessageId() {
        try {
            return Long.parseLong(this.numericRef.trim());
        } catch (Exception e) {
            return 0L;
        }
    }
}
