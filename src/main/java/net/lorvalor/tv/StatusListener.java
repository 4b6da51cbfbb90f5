/*
 * Callback receiving a numeric status code together with a text description.
 */
package net.lorvalor.tv;

public interface StatusListener {
    void onStatus(int code, String text);
}
