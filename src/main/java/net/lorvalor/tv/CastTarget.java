package net.lorvalor.tv;

/**
 * A stream registered on LocalStreamServer, as handed to the Cast and DLNA code: the token that
 * keys it on the server (read also as id, to unregister it), its LAN URL (read also as uri) and
 * what a renderer shows.
 */
public final class CastTarget {
    public final String token;
    public final String id;
    public final String url;
    public final String uri;
    public final String mimeType;
    public final String title;
    /**
     * Byte length, or -1 when the source does not tell it.
     */
    public final long length;

    public CastTarget(String token, String url, String mimeType, String title, long length) {
        this.token = token;
        this.id = token;
        this.url = url;
        this.uri = url;
        this.mimeType = mimeType;
        this.title = title;
        this.length = length;
    }
}
