/*
 * TDLib client exception handler that only logs the throwable as a warning under one tag and never
 * rethrows it. Mode 0 labels it as an update handler error; every other mode labels it as a
 * general handler error.
 */
package net.lorvalor.tv;

import android.util.Log;

import org.drinkless.tdlib.Client;

public final class LogExceptionHandler        implements Client.ExceptionHandler {
        public final int mode;

        public LogExceptionHandler(int mode) {
            this.mode = mode;
        }

        @Override
        public final void onException(Throwable throwable) {
            switch (this.mode) {
                default: {
                    Log.w("TelegramDirect", "TDLib handler error", throwable);
                    break;
                }
                case 0: {
                    Log.w("TelegramDirect", "Update handler error", throwable);
                    break;
                }
            }
        }
    }
