/*
 * Subscriber that holds its MainActivity and declares no methods of its own.
 */
package net.lorvalor.tv;

public final class MainActivityCallback implements Subscriber {

    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity) {
        this.activity = activity;
    }
}
