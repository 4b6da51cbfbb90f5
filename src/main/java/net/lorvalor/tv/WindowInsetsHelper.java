/*
 * Static helpers that apply window inset settings, the decor fitting flag and the system bar swipe
 * behaviours, to a given Window or WindowInsetsController.
 */
package net.lorvalor.tv;

import android.view.Window;
import android.view.WindowInsetsController;

public abstract class WindowInsetsHelper {
    public static void enableDecorFitting(Window window) {
        window.setDecorFitsSystemWindows(true);
    }

    public static void applySwipeBarsBehavior(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_BARS_BY_SWIPE);
    }

    /**
     * Differs from the previous helper only in the behaviour constant passed.
     */
    public static void applyTransientBarsBehavior(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
