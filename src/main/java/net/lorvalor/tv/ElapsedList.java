/*
 * Pairs a list with the SystemClock.elapsedRealtime value taken at creation, a monotonic clock, so
 * the list's age can be measured.
 */
package net.lorvalor.tv;

import android.os.SystemClock;

import java.util.ArrayList;

public final class ElapsedList {
        public final long startTime;
        public final ArrayList items;

        public ElapsedList(ArrayList items) {
            this.startTime = SystemClock.elapsedRealtime();
            this.items = items;
        }
    }
