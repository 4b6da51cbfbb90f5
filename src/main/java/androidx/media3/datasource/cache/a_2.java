/*
 * Comparator that holds many unrelated orderings in one class, chosen by the int passed to the
 * constructor. Each case casts both arguments to its own element type and returns a negative, zero
 * or positive value, so an argument of the wrong type for the chosen kind throws
 * ClassCastException. Several kinds sort descending by swapping operands, and some substitute
 * empty strings or zeros for null elements instead of throwing. Kinds 5, 7, 8 and 9 apply the
 * identical file ordering.
 */
package androidx.media3.datasource.cache;

// Left out with kinds 0 to 2 below (library orderings that javac cannot reach):
// import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
// import androidx.media3.extractor.metadata.mp4.SlowMotionData;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;

import net.lorvalor.tv.MediaDatabaseUtils;
import net.lorvalor.tv.MediaEntry;
import net.lorvalor.tv.UpdateInfo;
import net.lorvalor.tv.UserLabel;
import net.lorvalor.tv.TelegramFile;
import net.lorvalor.tv.CastGroup;
import net.lorvalor.tv.AppSession;
import net.lorvalor.tv.TelegramFile2;
import net.lorvalor.tv.MediaGroup;
import net.lorvalor.tv.MediaMetadata4;

// kind selects which ordering this comparator applies.
public final class a_2 implements Comparator {
    /**
     * Set once in the constructor, so one instance always applies the same ordering.
     */
    public final int kind;

    @Override
    public final int compare(Object candidate, Object target) {
        int kind = this.kind;
        switch (kind) {
            // Kinds 0 to 2 are media3's own orderings and are left out: they call private members
            // of media3 1.9.1 (LeastRecentlyUsedCacheEvictor.compare, the comparator lambda
            // lambda$new$0 of HlsMediaPlaylist.Interstitial and lambda$static$0 of
            // SlowMotionData.Segment), which javac cannot reach. No app code uses these kinds.
            // case 0:
            //     // Kinds 0 to 2 delegate to static comparison helpers on the element types.
            //     return LeastRecentlyUsedCacheEvictor.a((CacheSpan) candidate, (CacheSpan) target);
            // case 1:
            //     int result = HlsMediaPlaylist.Interstitial.a((HlsMediaPlaylist.ClientDefinedAttribute) candidate, (HlsMediaPlaylist.ClientDefinedAttribute) target);
            //     return result;
            // case 2:
            //     int result2 = SlowMotionData.Segment.a((SlowMotionData.Segment) candidate, (SlowMotionData.Segment) target);
            //     return result2;
            case 3:
                CastGroup castGroup = (CastGroup) candidate;
                CastGroup castGroup2 = (CastGroup) target;
                // describe() values compare ignoring case; a null description on either side
                // throws NullPointerException.
                return castGroup.describe().compareToIgnoreCase(castGroup2.describe());
            case 4:
                String left = (String) candidate;
                String right = (String) target;
                // Strings order first by classifyPrivateIp value, lower first; for example, values
                // 1 and 3 give -2, so the left string sorts first.
                int rank = MediaDatabaseUtils.classifyPrivateIp(left) - MediaDatabaseUtils.classifyPrivateIp(right);
                if (rank != 0) {
                    kind = rank;
                } else {
                    // On a rank tie, a null string is treated as empty, so it sorts before any
                    // non-empty string.
                    String leftSafe = left == null ? "" : left;
                    String rightSafe = right == null ? "" : right;
                    kind = leftSafe.compareTo(rightSafe);
                }
                return kind;
            case 5:
                File candidateFile = (File) candidate;
                File targetFile = (File) target;
                // Oldest modification time first; File.lastModified returns 0 for a missing file,
                // so such files sort ahead of existing ones.
                return Long.compare(candidateFile.lastModified(), targetFile.lastModified());
            case 6:
                MediaMetadata4 candidateMeta = (MediaMetadata4) candidate;
                MediaMetadata4 targetMeta = (MediaMetadata4) target;
                // Full titles compare ignoring case; a null title throws.
                return candidateMeta.fullTitle().compareToIgnoreCase(targetMeta.fullTitle());
            case 7:
                File candidateFile2 = (File) candidate;
                File targetFile2 = (File) target;
                return Long.compare(candidateFile2.lastModified(), targetFile2.lastModified());
            case 8:
                File candidateFile3 = (File) candidate;
                File targetFile3 = (File) target;
                return Long.compare(candidateFile3.lastModified(), targetFile3.lastModified());
            case 9:
                File candidateFile4 = (File) candidate;
                File targetFile4 = (File) target;
                return Long.compare(candidateFile4.lastModified(), targetFile4.lastModified());
            case 10:
                MediaEntry candidateEntry = (MediaEntry) candidate;
                MediaEntry targetEntry = (MediaEntry) target;
                // The same case-insensitive rule, applied to MediaEntry.title.
                return candidateEntry.title.compareToIgnoreCase(targetEntry.title);
            case 11:
                UpdateInfo candidateInfo = (UpdateInfo) candidate;
                UpdateInfo targetInfo = (UpdateInfo) target;
                // Operands are swapped, so higher versionCode sorts first (7 before 5); equal
                // versions fall back to fileId, also descending.
                int version = Integer.compare(targetInfo.versionCode, candidateInfo.versionCode);
                if (version == 0) {
                    version = Long.compare(targetInfo.fileId, candidateInfo.fileId);
                }
                return version;
            case 12:
                UserLabel candidateLabel = (UserLabel) candidate;
                UserLabel targetLabel = (UserLabel) target;
                // A null label counts as an empty title and user id 0, so null elements compare
                // without throwing.
                String leftTitle = candidateLabel == null ? "" : candidateLabel.title;
                String rightTitle = targetLabel == null ? "" : targetLabel.title;
                // Labels order by titleMatchRank ascending, then by lowercased title, then by
                // userId; Locale.ROOT keeps lowercasing independent of the device locale.
                int leftRank = AppSession.titleMatchRank(leftTitle);
                int rightRank = AppSession.titleMatchRank(rightTitle);
                if (leftRank != rightRank) {
                    return Integer.compare(leftRank, rightRank);
                }
                String leftLower = candidateLabel == null ? "" : candidateLabel.title.toLowerCase(Locale.ROOT);
                String rightLower = targetLabel == null ? "" : targetLabel.title.toLowerCase(Locale.ROOT);
                if (leftLower.compareTo(rightLower) != 0) {
                    return leftLower.compareTo(rightLower);
                }
                long leftId = candidateLabel == null ? 0L : candidateLabel.userId;
                long rightId = targetLabel == null ? 0L : targetLabel.userId;
                return Long.compare(leftId, rightId);
            case 13:
                UserLabel sourceA = (UserLabel) candidate;
                UserLabel sourceB = (UserLabel) target;
                // Same three-step order as kind 12, but the rank comes from sourceRank applied to
                // displayLabel(), while ties still use the lowercased title and then userId.
                String leftLabel = sourceA == null ? "" : sourceA.displayLabel();
                String rightLabel = sourceB == null ? "" : sourceB.displayLabel();
                int leftRank2 = AppSession.sourceRank(leftLabel);
                int rightRank2 = AppSession.sourceRank(rightLabel);
                if (leftRank2 != rightRank2) {
                    return Integer.compare(leftRank2, rightRank2);
                }
                String leftLower2 = sourceA == null ? "" : sourceA.title.toLowerCase(Locale.ROOT);
                String rightLower2 = sourceB == null ? "" : sourceB.title.toLowerCase(Locale.ROOT);
                if (leftLower2.compareTo(rightLower2) != 0) {
                    return leftLower2.compareTo(rightLower2);
                }
                long leftId2 = sourceA == null ? 0L : sourceA.userId;
                long rightId2 = sourceB == null ? 0L : sourceB.userId;
                return Long.compare(leftId2, rightId2);
            case 14:
                TelegramFile candidateFile5 = (TelegramFile) candidate;
                TelegramFile targetFile5 = (TelegramFile) target;
                long rightSize = targetFile5 == null ? 0L : targetFile5.messageId;
                long leftSize = candidateFile5 == null ? 0L : candidateFile5.messageId;
                // Swapped operands put the newer message first; equal ids put the higher score
                // first. A null file acts as message id 0 and score 0.
                int size = Long.compare(rightSize, leftSize);
                if (size == 0) {
                    int rightPriority = targetFile5 == null ? 0 : targetFile5.score;
                    int leftPriority = candidateFile5 == null ? 0 : candidateFile5.score;
                    return Integer.compare(rightPriority, leftPriority);
                }
                return size;
            case 15:
                TelegramFile fileA = (TelegramFile) candidate;
                TelegramFile fileB = (TelegramFile) target;
                int rightPriority2 = fileB.score;
                int leftPriority2 = fileA.score;
                // Score descending, then message id descending; unlike kind 14, a null element
                // throws.
                int priority = Integer.compare(rightPriority2, leftPriority2);
                if (priority == 0) {
                    priority = Long.compare(fileB.messageId, fileA.messageId);
                }
                return priority;
            case 16:
                TelegramFile fileC = (TelegramFile) candidate;
                TelegramFile fileD = (TelegramFile) target;
                boolean enabledC = fileC.encrypted;
                boolean enabledD = fileD.encrypted;
                // A plain file sorts before an encrypted one because an encrypted left side returns
                // 1; within the same state, the order matches kind 15.
                if (enabledC != enabledD) {
                    if (enabledC) {
                        return 1;
                    }
                    return -1;
                }
                int rightPriority3 = fileD.score;
                int leftPriority3 = fileC.score;
                int priority2 = Integer.compare(rightPriority3, leftPriority3);
                if (priority2 == 0) {
                    priority2 = Long.compare(fileD.messageId, fileC.messageId);
                }
                return priority2;
            case 17:
                TelegramFile2 candidateRanked = (TelegramFile2) candidate;
                TelegramFile2 targetFile2a = (TelegramFile2) target;
                int rankValue = candidateRanked.rank;
                // Non-positive ranks sort last.
                int i = Integer.MAX_VALUE;
                int rankLeft = rankValue > 0 ? rankValue : i;
                // i starts as the sentinel and is replaced by the right rank only when that rank
                // is positive.
                int rankRight = targetFile2a.rank;
                if (rankRight > 0) {
                    i = rankRight;
                }
                // Example: ranks 3 and 0 become 3 and MAX_VALUE, so the rank-3 file sorts first;
                // two non-positive ranks tie and fall through to idValue ascending.
                if (rankLeft != i) {
                    return Integer.compare(rankLeft, i);
                }
                return Long.compare(candidateRanked.idValue, targetFile2a.idValue);
            case 18:
                MediaGroup candidateGroup = (MediaGroup) candidate;
                MediaGroup targetGroup = (MediaGroup) target;
                boolean repeatLeft = candidateGroup.containsTarget;
                boolean repeatRight = targetGroup.containsTarget;
                // Repeating groups sort ahead of non-repeating ones; groups with the same repeat
                // value order by title, ignoring case.
                if (repeatLeft != repeatRight) {
                    return repeatLeft ? -1 : 1;
                }
                return candidateGroup.title.compareToIgnoreCase(targetGroup.title);
            default:
                // Every kind outside 3 to 18 lands here: a shorter array sorts first, and arrays
                // of equal length compare element by element.
                byte[] candidateBytes = (byte[]) candidate;
                byte[] benchmarkBytes = (byte[]) target;
                if (candidateBytes.length != benchmarkBytes.length) {
                    return candidateBytes.length - benchmarkBytes.length;
                }
                for (int i2 = 0; i2 < candidateBytes.length; i2++) {
                    int candidateBenchmark1p = candidateBytes[i2];
                    int candidateBenchmark2p = benchmarkBytes[i2];
                    if (candidateBenchmark1p != candidateBenchmark2p) {
                        // Elements are signed bytes, so -1 sorts before 1; the difference always
                        // fits in an int, so no overflow occurs.
                        return ((byte) candidateBenchmark1p) - ((byte) candidateBenchmark2p);
                    }
                }
                return 0;
        }
    }

    /**
     * Any int is accepted; values outside 3 to 18 select the byte-array ordering.
     */
    public a_2(int kind) {
        this.kind = kind;
    }
}
