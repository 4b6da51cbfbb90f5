package net.lorvalor.tv;

import java.util.function.ToIntFunction;

/**
 * Yields the file's score as the int key, not an id.
 */
public final class MediaRecordIdExtractor implements ToIntFunction {
    @Override
    public final int applyAsInt(Object obj) {
        return ((TelegramFile) obj).score;
    }
}
