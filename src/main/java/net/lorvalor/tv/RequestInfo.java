/*
 * Mutable request description holding a URL, a method and a header map.
 */
package net.lorvalor.tv;

import java.util.HashMap;

public final class RequestInfo {
    public String url;

    public String method;

    public final HashMap headers;

    public RequestInfo(String url, String method, HashMap headers) {
        this.url = url;
        this.method = method;
        this.headers = headers;
    }

    /**
     * The no-argument form starts with empty strings and a fresh empty map, so none of the fields
     * starts out null.
     */
    public RequestInfo() {
        this.url = "";
        this.method = "";
        this.headers = new HashMap();
    }
}
