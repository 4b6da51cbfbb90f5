/*
 * Runnable that passes a boolean to one of two MainActivity toggles chosen by kind: 0 sets whether
 * background activity is allowed, and any other kind toggles background rendering on the player
 * surface.
 */
package net.lorvalor.tv;

public final class ToggleTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final boolean enabled;

    public ToggleTask(MainActivity activity, boolean enabled, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.setBackgroundActivityAllowedLambda(activity, enabled);
                return;
            default:
                MainActivity.enablePlayerSurfaceBackgroundRenderingLambda(activity, enabled);
                return;
        }
    }
}
