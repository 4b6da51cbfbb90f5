package net.lorvalor.tv;

/**
 * One Telegram file of a stream: its position in the reference list, the reference, the resolved
 * TDLib file, the raw MTProto descriptor, and the byte range [start, start + length) it covers.
 */
public final class FilePart {
    public final int index;
    public final ChatTarget2 ref;
    public final ProbeResult tdFile;
    public final RemoteFileInfo remote;
    public final long start;
    public final long length;

    public FilePart(int index, ChatTarget2 ref, ProbeResult tdFile, RemoteFileInfo remote, long start, long length) {
        this.index = index;
        this.ref = ref;
        this.tdFile = tdFile;
        this.remote = remote;
        this.start = start;
        this.length = length;
    }
}
