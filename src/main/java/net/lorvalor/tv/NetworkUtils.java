package net.lorvalor.tv;

public final class NetworkUtils {

    /**
     * A link speed estimate: statusCode holds the speed in Mbps and body its label.
     */
    public static final class HttpResponse {
        public final int statusCode;
        public final String body;
        public final int kind;

        public HttpResponse(int statusCode, String body, int kind) {
            this.statusCode = statusCode;
            this.body = body;
            this.kind = kind;
        }
    }
}
