/*
 * A mutable playback snapshot. describe renders all four fields as key=value text, and unset
 * strings print as "null".
 */
package net.lorvalor.tv;

public final class PlaybackState {
        public String state;
        public String status;
        public long positionMs;
        public long durationMs;

        public final String describe() { return "state=" + state + " status=" + status + " positionMs=" + positionMs + " durationMs=" + durationMs; }
    }
