/*
 * Mutable holder for three link strings and a source tag that starts as "empty". describe builds a
 * log line with the source and, for each link, only whether it is non-empty, never the link
 * itself.
 */
package net.lorvalor.tv;

import android.text.TextUtils;

public final class ThemeInfo {
        public String themeAudio = "";
        public String themeYoutube = "";
        public String trailerYoutube = "";
        public String source = "empty";

        public ThemeInfo() {
        }

        public final String describe() {
            return "source=" + this.source + " themeAudio=" + !TextUtils.isEmpty((CharSequence)this.themeAudio) + " themeYoutube=" + !TextUtils.isEmpty((CharSequence)this.themeYoutube) + " trailerYoutube=" + !TextUtils.isEmpty((CharSequence)this.trailerYoutube);
        }
    }
