/*
 * Callback that receives a result as an int code with a text note.
 */
package net.lorvalor.tv;

public interface ResultCallback {
    void onResult(int code, String note);
}
