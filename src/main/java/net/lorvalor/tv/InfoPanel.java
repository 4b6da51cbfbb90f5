/*
 * Fills, sizes, shows and hides the player's info overlay. showInfo sizes the bar with layoutInfo,
 * fills it through bindItem from the player's current item, asks the player to adjust its control
 * bars, and then reports "visible" to the host bridge. hideInfo reverses these steps and reports
 * "hidden". bindItem builds a title, a detail line joined with middle dots and a plot from the
 * MediaEntry and, for episodes, its series. updateImageSize picks portrait or wide image
 * dimensions from the player's bar height.
 */
package net.lorvalor.tv;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import app.bridge.MultiTypeCallback;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Player info overlay. The view fields are assigned from outside and may be null, and every method
 * checks them. host must be a MultiTypeCallback whose target is a PlayerActivity.
 */
public final class InfoPanel {
    public LinearLayout infoBar;
    public ImageView posterView;
    public TextView titleView;
    public TextView subtitleView;
    public TextView detailView;
    public TextView badgeView;
    public final PlayerActivity activity;
    public final PlayerInfoHost host;

    public InfoPanel(PlayerActivity activity, PlayerInfoHost host) {
        this.activity = activity;
        this.host = host;
    }

    /**
     * Adds the normalized value only when it is non-empty and not already present, so " Drama "
     * and "Drama" are kept once. contains uses equals, so values that differ only in case are both
     * kept.
     */
    public static void addUnique(String value, ArrayList result) {
        String clean = normalize(value);
        if (!TextUtils.isEmpty(clean) && !result.contains(clean)) result.add(clean);
    }

    /**
     * Trims the value, and maps null and a lone dash to the empty string. For example, " - "
     * becomes "".
     */
    public static String normalize(String value) {
        String clean = value == null ? "" : value.trim();
        if ("-".equals(clean)) return "";
        return clean;
    }

    /**
     * Returns the first argument that is neither null nor empty, or "" if there is none. A
     * whitespace-only string counts as non-empty, which is why callers normalize values first.
     */
    public static String firstNonEmpty(String... values) {
        for (int i = 0; i < values.length; i++) {
            if (!TextUtils.isEmpty(values[i])) return values[i];
        }
        return "";
    }

    /**
     * The fill colour is the same in both states except for alpha, 232 when focused and 214
     * otherwise. The focused state adds a 2dp cyan stroke, and the unfocused state uses a
     * zero-width transparent stroke.
     */
    public final GradientDrawable createBackground(boolean focused) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(focused ? Color.argb(232, 7, 16, 24) : Color.argb(214, 7, 16, 24));
        bg.setCornerRadius(0f);
        bg.setStroke(focused ? dp(2) : 0, focused ? Color.rgb(70, 238, 232) : Color.TRANSPARENT);
        return bg;
    }

    public final void bindItem(MediaEntry item) {
        // The host bridge carries the player that owns the current playback state.
        PlayerActivity player = (PlayerActivity) ((MultiTypeCallback) this.host).target;
        // A null item falls back to the player's currentMediaItem. target can still be null, and
        // every later use checks for that.
        MediaEntry target = item != null ? item : player.currentMediaItem;
        LibraryRepository repo = player.repository;
        MediaEntry season = null;
        // For episodes, season holds the result of findSeriesOfSeason applied to the episode's
        // parent. If either lookup throws, season stays null and the panel uses only the episode's
        // own fields.
        if (target != null && repo != null && "episode".equals(target.type)) {
            try {
                MediaEntry inSeason = repo.getEpisodeParent(target);
                season = inSeason == null ? null : repo.findSeriesOfSeason(inSeason);
            } catch (Exception ignored) {}
        }
        String title;
        if (target != null && "episode".equals(target.type)) {
            String episodeTitle = firstNonEmpty(normalize(target.title), normalize(target.fileName));
            String marker = "";
            // The marker is added only when both numbers are positive. For example, season 2
            // episode 5 gives "S2 E5 · " before the episode title.
            if (target.season > 0 && target.episode > 0) marker = "S" + target.season + " E" + target.episode + " \u00b7 ";
            // Fallback chain: marked episode title, series title, the intent "title" extra, cast
            // title, then "Lorvalor".
            title = firstNonEmpty(TextUtils.isEmpty(episodeTitle) ? "" : Strings.StringFormatter.concat(marker, episodeTitle), season == null ? "" : season.displayTitle(), player.getIntent().getStringExtra("title"), player.currentCastTitle, "Lorvalor");
        } else {
            // Non-episodes skip the marker and the series lookup, and start from the entry's
            // displayTitle.
            title = firstNonEmpty(target == null ? "" : target.displayTitle(), player.getIntent().getStringExtra("title"), player.currentCastTitle, "Lorvalor");
        }
        // Collects the detail line, in this order: series title for episodes, year, score,
        // duration, size, genre names and library name.
        ArrayList parts = new ArrayList();
        if (target != null && "episode".equals(target.type) && season != null) parts.add(season.displayTitle());
        if (target != null) {
            // The year appears only for non-episodes that have a positive year.
            if (!"episode".equals(target.type) && target.releaseYear > 0) parts.add(String.valueOf(target.releaseYear));
            // Locale.ROOT keeps a dot as the decimal separator on every device. For example, 7.46
            // is shown as "TMDB 7.5".
            if (target.score > 0) parts.add("TMDB " + String.format(Locale.ROOT, "%.1f", new Object[]{Double.valueOf(target.score)}));
            // Priority is durationMs, then durationMinutes times 60000, then durationSeconds times
            // 1000, then the live playback duration.
            long durationMs = target.durationMs > 0 ? target.durationMs : (target.durationMinutes > 0 ? (long) target.durationMinutes * 60000 : (target.durationSeconds > 0 ? (long) (target.durationSeconds * 1000.0) : player.currentPlaybackDurationMs()));
            if (durationMs > 0) {
                // Duration is shown in whole minutes, never below 1. For example, 5700000 ms is 95
                // minutes and shows "1h 35m", 45 seconds shows "1m", and 120 minutes shows "2h
                // 0m".
                long minutes = Math.max(1, durationMs / 60000);
                parts.add(minutes / 60 > 0 ? (minutes / 60) + "h " + (minutes % 60) + "m" : minutes + "m");
            }
            long sizeBytes = target.sizeBytes;
            if (sizeBytes > 0) {
                String sizeText;
                if (sizeBytes <= 0) {
                    sizeText = "";
                } else {
                    double size = sizeBytes;
                    String[] units = {"B", "KB", "MB", "GB", "TB"};
                    int unit = 0;
                    // Divides by 1024 until the value is under 1024 or the unit reaches TB. For
                    // example, 1572864 bytes becomes 1536 KB and then "1.5 MB". Values under 1024
                    // bytes print with no decimals, such as "512 B".
                    for (; size >= 1024.0 && unit < 4; size /= 1024.0, unit++) {}
                    sizeText = unit == 0 ? String.format(Locale.ROOT, "%.0f %s", Double.valueOf(size), units[unit]) : String.format(Locale.ROOT, "%.1f %s", Double.valueOf(size), units[unit]);
                }
                parts.add(sizeText);
            }
            // Reads genresJson as a JSON array whose elements are objects with a name or title, or
            // plain values. The count is checked before each element, so taking stops once three
            // are kept.
            String rawCast = target.genresJson;
            if (!TextUtils.isEmpty(rawCast)) {
                ArrayList cast = new ArrayList();
                try {
                    JSONArray array = new JSONArray(rawCast);
                    for (int i = 0; i < array.length() && cast.size() < 3; ++i) {
                        Object value = array.opt(i);
                        if (value instanceof JSONObject) {
                            addUnique(((JSONObject)value).optString("name", ""), cast);
                            addUnique(((JSONObject)value).optString("title", ""), cast);
                        } else {
                            addUnique(value == null ? "" : String.valueOf(value), cast);
                        }
                    }
                } catch (Exception ignored) {
                    // Runs when the text is not a valid JSON array. The text is split on commas,
                    // and brackets and quotes are stripped from each piece. For example, "Drama,
                    // Crime" gives Drama and Crime.
                    String[] names = rawCast.split(",");
                    for (int j = 0; j < names.length && cast.size() < 3; ++j) addUnique(names[j].replace("[", "").replace("]", "").replace("\"", ""), cast);
                }
                String castText = TextUtils.join(", ", cast);
                // Names are joined with ", " and that separator is then replaced with " / ". A
                // comma followed by a space inside a single name is also replaced.
                if (!TextUtils.isEmpty(castText)) parts.add(castText.replace(", ", " / "));
            }
            String path = target.libraryName;
            // The blank check uses the normalized value, but the raw, untrimmed libraryName is
            // what gets added.
            if (!TextUtils.isEmpty(normalize(path))) parts.add(path);
        }
        // With no target, or no details at all, the line shows the player's mediaType, then the
        // cast mime type, then "video".
        if (parts.isEmpty()) parts.add(firstNonEmpty(player.mediaType, player.currentCastMime, "video"));
        String description = TextUtils.join("  ·  ", parts);
        String plot = target == null ? "" : normalize(target.overview);
        // An episode without its own plot uses the series overview. If both are empty, a fixed
        // Italian notice is shown.
        if (TextUtils.isEmpty(plot) && target != null && "episode".equals(target.type) && season != null) plot = normalize(season.overview);
        if (TextUtils.isEmpty(plot)) plot = "Nessuna trama disponibile nel DB locale per questo elemento. Aggiorna i metadati e rigenera il DB app dal desktop per popolare descrizioni, immagini e dettagli TMDB.";
        String imageUrl = "";
        if (target != null) {
            // Episodes try the episode poster, the series poster, the episode backdrop, then the
            // series backdrop. For other types season is always null, so only the poster and then
            // the backdrop apply.
            if ("episode".equals(target.type)) imageUrl = firstNonEmpty(normalize(target.poster), season == null ? "" : normalize(season.poster), normalize(target.backdrop), season == null ? "" : normalize(season.backdrop));
            else imageUrl = firstNonEmpty(normalize(target.poster), normalize(target.backdrop), season == null ? "" : normalize(season.poster));
        }
        // Use wide sizing only when an episode has a thumbnail but no poster of its own or from its series.
        boolean landscape = target != null && "episode".equals(target.type) && !TextUtils.isEmpty(normalize(target.backdrop)) && TextUtils.isEmpty(normalize(target.poster)) && (season == null || TextUtils.isEmpty(normalize(season.poster)));
        if (this.titleView != null) this.titleView.setText(title);
        if (this.subtitleView != null) this.subtitleView.setText(description);
        if (this.detailView != null) this.detailView.setText(plot);
        // In showInfo, this runs after layoutInfo's portrait sizing, so the wide or portrait
        // choice made here is the one that sticks.
        updateImageSize(landscape);
        if (this.posterView == null) return;
        ImageCacheLoader loader = player.playerImageLoader;
        // While the image loads, a faint backdrop with alpha 30 is shown. With no URL or no
        // loader, the image is cleared and a brighter placeholder with alpha 72 stays.
        if (!TextUtils.isEmpty(normalize(imageUrl)) && loader != null) {
            this.posterView.setBackgroundColor(Color.argb(30, 255, 255, 255));
            loader.display(imageUrl, this.posterView, false);
            loader.preload(imageUrl, false);
        } else {
            this.posterView.setImageDrawable(null);
            this.posterView.setBackgroundColor(Color.argb(72, 255, 255, 255));
        }
    }

    /**
     * Rounds to the nearest pixel. For example, 2dp at density 2.625 gives 5.25 + 0.5, which
     * truncates to 5.
     */
    public final int dp(int value) { return (int) (value * this.activity.getResources().getDisplayMetrics().density + 0.5f); }

    public final void hideInfo(String source, boolean restoreFocus) {
        // Acts only when the bar is visible, so repeated calls report "hidden" at most once per
        // show.
        if (this.infoBar == null || this.infoBar.getVisibility() != View.VISIBLE) return;
        this.infoBar.setVisibility(View.GONE);
        // The player gets its control bars back before the host callback fires.
        MultiTypeCallback hostBridge = (MultiTypeCallback) this.host;
        ((PlayerActivity) hostBridge.target).setPlaybackControlBarsForInfo(false);
        ((PlayerActivity) hostBridge.target).restorePlaybackControlsAfterInfo(restoreFocus);
        hostBridge.onInfoPanelChanged("hidden", source);
    }

    public final void layoutInfo() {
        if (this.infoBar == null) return;
        PlayerActivity player = (PlayerActivity) ((MultiTypeCallback) this.host).target;
        boolean handheld = player.isHandheldPlayerSurface();
        int height = player.currentPlayerInfoBarHeight();
        // Full width, the player's current bar height, anchored at the bottom.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM);
        this.infoBar.setLayoutParams(params);
        // Horizontal padding is 16dp on handheld surfaces and 54dp otherwise. Vertical padding is
        // always 9dp.
        int padding = dp(handheld ? 16 : 54);
        this.infoBar.setPadding(padding, dp(9), padding, dp(9));
        if (this.detailView != null) {
            // The plot gets three lines when the bar is at least 165dp tall, and two otherwise.
            // The badge is hidden below 126dp.
            this.detailView.setMaxLines(height >= dp(165) ? 3 : 2);
            this.detailView.setTextSize(handheld ? 12.4f : 13.2f);
        }
        if (this.titleView != null) this.titleView.setTextSize(handheld ? 16.2f : 18.0f);
        if (this.subtitleView != null) this.subtitleView.setTextSize(handheld ? 11.8f : 12.6f);
        if (this.badgeView != null) {
            this.badgeView.setTextSize(handheld ? 10.8f : 11.5f);
            this.badgeView.setVisibility(height >= dp(126) ? View.VISIBLE : View.GONE);
        }
        // Resets the image to portrait sizing. bindItem may switch it to wide sizing afterwards.
        updateImageSize(false);
    }

    public final void showInfo(String source, boolean requestFocus) {
        // Unlike hideInfo, there is no visibility check. Calling this while the bar is visible
        // lays it out again, rebinds it and reports "visible" again.
        if (this.infoBar == null) return;
        layoutInfo();
        // Passing null binds the player's currentMediaItem.
        bindItem(null);
        MultiTypeCallback hostBridge = (MultiTypeCallback) this.host;
        ((PlayerActivity) hostBridge.target).setPlaybackControlBarsForInfo(true);
        this.infoBar.setVisibility(View.VISIBLE);
        // bringToFront draws the bar above its sibling views in the parent.
        this.infoBar.bringToFront();
        ((PlayerActivity) hostBridge.target).preparePlaybackControlsForInfo();
        if (requestFocus) this.infoBar.requestFocus();
        hostBridge.onInfoPanelChanged("visible", source);
    }

    public final void updateImageSize(boolean landscape) {
        if (this.posterView == null) return;
        PlayerActivity player = (PlayerActivity) ((MultiTypeCallback) this.host).target;
        boolean handheld = player.isHandheldPlayerSurface();
        int panelHeight = player.currentPlayerInfoBarHeight();
        // Usable image height is the bar height minus 22dp, and never less than 72dp.
        int availableHeight = Math.max(dp(72), panelHeight - dp(22));
        int height;
        int width;
        if (landscape) {
            int maxBackdrop = dp(handheld ? 86 : 92);
            height = Math.min(availableHeight, maxBackdrop);
            // Wide sizing caps height at 92dp (86dp on handheld) and uses a 16:9 width of at least
            // 126dp. For example, a 200dp bar gives height min(178, 92) = 92 and width 163, in dp
            // terms.
            width = Math.max(dp(126), (int) (height * 16f / 9f));
        } else {
            int maxPoster = dp(handheld ? 126 : 104);
            height = Math.min(availableHeight, maxPoster);
            // Portrait sizing caps height at 104dp (126dp on handheld) and makes width 0.68 of
            // height, at least 54dp. For example, a height of 104dp gives a width of about 70dp.
            width = Math.max(dp(54), (int) (height * 0.68f));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        // Leaves a right margin of 14dp on handheld and 18dp otherwise, between the image and the
        // text beside it.
        params.setMargins(0, 0, dp(handheld ? 14 : 18), 0);
        this.posterView.setLayoutParams(params);
    }

}
