package net.lorvalor.tv;

import android.text.TextUtils;

import java.util.function.Function;

/**
 * Maps a MediaMetadata4 to a key built from "0" or "1" and its title; "0" when the location
 * equals targetName. TextUtils.equals treats two nulls as equal.
 */
public final class TitleMatchMapper implements Function {
    public final String targetName;

    public TitleMatchMapper(String str) {
        this.targetName = str;
    }

    @Override
    public final Object apply(Object obj) {
        MediaMetadata4 mediaMetadata = (MediaMetadata4) obj;
        return Strings.TextFormat.format(TextUtils.equals(this.targetName, mediaMetadata.location) ? "0" : "1", mediaMetadata.title);
    }
}
