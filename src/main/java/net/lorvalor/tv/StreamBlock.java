package net.lorvalor.tv;

/**
 * The raw MTProto document reference of one part, as RawReferenceResolver resolves it; the
 * constructor normalizes out-of-range values.
 */
public final class StreamBlock {
    public final int index;

    public final long chatId;

    public final long messageId;

    public final int tdFileId;

    public final long documentId;

    public final long accessHash;

    public final byte[] fileReference;

    public final int dcId;

    public final long sizeBytes;

    public final long startOffset;

    public final long endOffset;

    public final long generation;

    public StreamBlock(int index, long chatId, long messageId, int tdFileId,
            long documentId, long accessHash, byte[] fileReference,
            int dcId, long sizeBytes, long startOffset,
            long endOffset, long generation) {
        this.index = index;
        this.chatId = chatId;
        this.messageId = messageId;
        // A negative file id becomes 0.
        this.tdFileId = Math.max(0, tdFileId);
        this.documentId = documentId;
        this.accessHash = accessHash;
        // A copy keeps later changes to the caller's array out of this block. Null becomes an
        // empty array.
        this.fileReference = fileReference == null ? new byte[0] : fileReference.clone();
        this.dcId = dcId;
        this.sizeBytes = Math.max(0L, sizeBytes);
        this.startOffset = Math.max(0L, startOffset);
        // endOffset is clamped against the already clamped startOffset. For example, start -5 and
        // end -1 both become 0.
        this.endOffset = Math.max(this.startOffset, endOffset);
        // The generation is at least 1, so a zero or negative one becomes 1.
        this.generation = Math.max(1L, generation);
    }
}
