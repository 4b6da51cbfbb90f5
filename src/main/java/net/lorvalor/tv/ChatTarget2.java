package net.lorvalor.tv;

public final class ChatTarget2 {
    public final String chatRef;
    public final String description;
    public final int count;
    public final String handle;
    public final String label;
    public final String numericRef;
    public final String primaryRef;
    public final long sequenceId;
    public final String tag;
    public final String title;
    public final String topicRef;
    public final String url;
    public final String username;

    /**
     * Short form: label, description, url and tag are empty and count is 0. The topic and primary
     * refs come from chatRef and numericRef.
     */
    public ChatTarget2(String chatRef, String numericRef, String username, String title, String handle, long id) {
        this(chatRef, numericRef, username, title, handle, id, "", "", "", 0, "");
    }

    public ChatTarget2(String chatRef, String numericRef, String username, String title, String handle, long id, String label, String description, String url, int count, String tag) {
        this(chatRef, numericRef, username, title, handle, id, label, description, url, count, tag, chatRef, numericRef, 0L);
    }

    /**
     * After construction every String field is non-null, and a negative id or count becomes 0. A
     * blank topicRef or primaryRef falls back to chatRef or numericRef.
     */
    public ChatTarget2(String chatRef, String numericRef, String username, String title, String handle, long id, String label, String description, String url, int count, String tag, String topicRef, String primaryRef, long topicId) {
        String safeChatRef = chatRef == null ? "" : chatRef;
        String safeNumericRef = numericRef == null ? "" : numericRef;
        this.chatRef = safeChatRef;
        this.numericRef = safeNumericRef;
        this.username = username == null ? "" : username;
        this.title = title == null ? "" : title;
        this.handle = handle == null ? "" : handle;
        this.sequenceId = Math.max(0L, id);
        this.label = label == null ? "" : label;
        this.description = description == null ? "" : description;
        this.url = url == null ? "" : url;
        this.count = Math.max(0, count);
        this.tag = tag == null ? "" : tag;
        String safeTopicRef = topicRef == null ? "" : topicRef;
        this.topicRef = safeTopicRef.trim().isEmpty() ? safeChatRef : safeTopicRef;
        String safePrimaryRef = primaryRef == null ? "" : primaryRef;
        this.primaryRef = safePrimaryRef.trim().isEmpty() ? safeNumericRef : safePrimaryRef;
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
     * True with a username, or with a non-blank chatRef whose numericRef parses to a non-zero id.
     */
    public final boolean hasDestination() {
        return !this.username.trim().isEmpty() || (!this.chatRef.trim().isEmpty() && parseNumericId() != 0);
    }

    /**
     * Uses primaryRef first, then numericRef, then 0.
     */
    public final long parseTopicId() {
        try {
            return Long.parseLong(this.primaryRef.trim());
        } catch (Exception e) {
            return parseNumericId();
        }
    }

    /**
     * Applies the parseChatIdRef rules to topicRef, and falls back to parseChatIdRef when topicRef
     * is blank or unparsable.
     */
    public final long parseFallbackId() {
        String ref = this.topicRef.trim();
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

    public final long parseNumericId() {
        try {
            return Long.parseLong(this.numericRef.trim());
        } catch (Exception e) {
            return 0L;
        }
    }
}
