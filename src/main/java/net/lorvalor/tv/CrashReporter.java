/*
 * Uncaught-exception hook that writes the crash to the debug log, with the thread name or
 * "unknown", and then hands the exception on to the handler installed before it, if there is one.
 */
package net.lorvalor.tv;

import android.content.Context;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    public final Context context;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReporter(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
        this.context = context;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        LorvalorSupport.appendDebugLog(context, "uncaught_crash", "thread=" + (thread == null ? "unknown" : thread.getName()), throwable);
        // Chaining keeps the usual crash behaviour; with a null previous handler the method just
        // returns after logging.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
