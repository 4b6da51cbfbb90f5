/*
 * Builds code-made media cards for an adapter-backed grid from its own list of MediaEntry items.
 * getView maps each entry's type string to one of four card types, creates a new view tree when no
 * reusable view of that type exists, stores its child views in an ItemViewHolder tag, then binds
 * titles, subtitle, badge, state mark, progress and either a poster or a generated placeholder.
 * Every size goes through scaleDp, which combines display density with the tvMode flag, and every
 * text size through clampTextSize. Selection and focus share one highlight drawable and elevation,
 * applied both when binding and from applyFocusStyle.
 */
package net.lorvalor.tv;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import Strings.TextFormat;

public final class MediaGridAdapter extends BaseAdapter {
        public ItemActionCallback listener;
        /**
         * The adapter's own list; setItems copies entries into it, so later changes to the
         * caller's list are not seen until setItems runs again.
         */
        public final ArrayList<MediaEntry> items = new ArrayList<>();
        /**
         * -1 marks no selection, since list positions start at 0.
         */
        public int selectedPosition = -1;
        public final MainActivity activity;
        public final ImageCacheLoader imageLoader;
        /**
         * Picks the TV size variant in most dimensions and turns off the 0.92 reduction in
         * scaleDp.
         */
        public final boolean tvMode;

        public MediaGridAdapter(MainActivity owner, ImageCacheLoader loader, boolean useSmartTvLayout) {
            activity = owner;
            imageLoader = loader;
            tvMode = useSmartTvLayout;
        }

        /**
         * Highlights when the caller says the view is focused or when it already has focus; uses
         * the same drawable and elevation as getView so a focus change and a rebind look alike. A
         * null view is ignored.
         */
        public final void applyFocusStyle(View view, boolean focused) {
            if (view == null) return;
            boolean highlighted = focused || view.hasFocus();
            view.setBackground(focusDrawable(highlighted));
            view.setElevation(highlighted ? scaleDp(10) : scaleDp(1));
        }

        /**
         * Track cards (type 3) are 82 dp squares in tvMode and 92 dp otherwise; types 1 and 2 are
         * 142 or 132 dp squares. Only type 0 uses the width flag: 118 by 176 dp in tvMode, 112 by
         * 168 dp otherwise.
         */
        public final int cardDimension(int cardType, boolean width) {
            boolean compact = tvMode;
            if (cardType == 3) return scaleDp(compact ? 82 : 92);
            if (cardType == 1 || cardType == 2) {
                return scaleDp(compact ? 142 : 132);
            }
            if (width) return scaleDp(compact ? 118 : 112);
            return scaleDp(compact ? 176 : 168);
        }

        /**
         * Builds a new drawable on each call, so no two views share one. Unselected cards get a
         * transparent fill and a zero-width stroke but keep the 15 dp corner radius.
         */
        public final GradientDrawable focusDrawable(boolean selected) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(selected ? Color.argb(132, 18, 29, 40) : Color.TRANSPARENT);
            drawable.setCornerRadius(scaleDp(15));
            drawable.setStroke(selected ? scaleDp(2) : 0, selected ? Color.rgb(28, 218, 200) : Color.TRANSPARENT);
            return drawable;
        }

        /**
         * Type 0 gets a slightly different fill and 12 dp corners, other types 14 dp; only type 2
         * gets a 1 dp outline.
         */
        public final GradientDrawable placeholderDrawable(int cardType) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(cardType == 0 ? Color.rgb(18, 24, 35) : Color.rgb(18, 22, 31));
            drawable.setCornerRadius(scaleDp(cardType == 0 ? 12 : 14));
            drawable.setStroke(cardType == 2 ? scaleDp(1) : 0,
                    cardType == 2 ? Color.rgb(78, 95, 112) : Color.TRANSPARENT);
            return drawable;
        }

        /**
         * Multiplies by density and the scale, then adds 0.5 before truncating to round to the
         * nearest pixel. At density 2 on 1920x1080 the scale stays 1, so scaleDp(10) is 20. On a
         * 3840x2160 screen with density 3 and tvMode off, 10 * 3 * 0.92 = 27.6, plus 0.5 truncates
         * to 28.
         */
        public final int scaleDp(int value) {
            float density = activity.getResources().getDisplayMetrics().density;
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            int shortSide = Math.min(width, height);
            int largeSide = Math.max(width, height);
            // Very large non-TV displays get slightly smaller cards.
            boolean fourKSmartTv = !tvMode && (largeSide >= 3000 || shortSide >= 1700);
            float uiScale = fourKSmartTv ? 1.00f * 0.92f : 1.00f;
            return (int) (value * density * uiScale + 0.5f);
        }

        /**
         * Keeps sizes between 7 and 48; 8f passes through and 60f becomes 48f. The results go to
         * TextView.setTextSize, whose default unit is sp.
         */
        public static float clampTextSize(float scaledSize) {
            final float minSp = 7.0f;
            final float maxSp = 48.0f;
            return Math.max(minSp, Math.min(maxSp, scaledSize * 1.0f));
        }

        @Override public int getCount() { return items.size(); }
        @Override public MediaEntry getItem(int position) { return items.get(position); }
        @Override public long getItemId(int position) { return items.get(position).rowId; }

        /**
         * Entries count as unchanged when sizes match and each position has the same rowId; then
         * nothing is copied and no notify is sent, even if other fields differ. For example [5, 7]
         * to [5, 7] is skipped, but [7, 5] or a null element forces a full replace. A null list is
         * treated as empty.
         */
        public final void setItems(List<MediaEntry> next) {
            int nextSize = next == null ? 0 : next.size();
            boolean sameData = items.size() == nextSize;
            if (sameData) {
                for (int i = 0; i < nextSize; i++) {
                    MediaEntry current = items.get(i), incoming = next.get(i);
                    if (current == null || incoming == null || current.rowId != incoming.rowId) {
                        sameData = false;
                        break;
                    }
                }
            }
            if (sameData) return;
            items.clear();
            if (next != null) items.addAll(next);
            notifyDataSetChanged();
        }

        /**
         * Only stores the position and does not notify, so the highlight moves when getView next
         * runs for the affected rows.
         */
        public final void setSelectedPosition(int position) {
            if (selectedPosition == position) return;
            selectedPosition = position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MediaEntry item = getItem(position);
            // Artist becomes 2, album, genre, year and playlist become 1, track becomes 3; every
            // other type, and a null entry, stays 0, the poster card.
            int cardType = 0;
            if (item != null) {
                String itemType = item.type;
                if ("artist".equals(itemType)) {
                    cardType = 2;
                } else if ("album".equals(itemType) || "genre".equals(itemType) || "year".equals(itemType) || "playlist".equals(itemType)) {
                    cardType = 1;
                } else if ("track".equals(itemType)) {
                    cardType = 3;
                }
            }
            ItemViewHolder holder;
            View view;
            // A recycled view is reused only when its tag, set at the end of this branch, records
            // the same card type; otherwise a new tree is built so layouts of different types are
            // never mixed.
            if (convertView == null || ((ItemViewHolder) convertView.getTag()).cardType != cardType) {
                int cardWidth = cardDimension(cardType, true);
                int imageHeight = cardDimension(cardType, false);
                int titleHeight = cardType == 0 ? scaleDp(tvMode ? 64 : 56) : cardType == 2 ? scaleDp(tvMode ? 38 : 34) : scaleDp(tvMode ? 42 : 38);
                LinearLayout row = new LinearLayout(activity);
                view = row;
                row.setOrientation(LinearLayout.VERTICAL);
                row.setGravity(Gravity.CENTER);
                int padding = cardType == 0 ? scaleDp(tvMode ? 8 : 8) : scaleDp(tvMode ? 1 : 4);
                int bottomPadding = cardType == 0 ? scaleDp(tvMode ? 12 : 11) : scaleDp(tvMode ? 3 : 6);
                view.setPadding(padding, padding, padding, bottomPadding);
                // Focusable only outside touch mode, so a remote or D-pad can move focus across
                // cards while a touch tap clicks without taking focus first.
                view.setFocusable(true);
                view.setFocusableInTouchMode(false);
                view.setClickable(true);
                row.setClipToPadding(false);
                // Turning off clipping lets children draw past the row's padding edges.
                row.setClipChildren(false);
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                view.setBackground(focusDrawable(false));
                view.setOnFocusChangeListener(new FocusListener(0, this));

                // Children of the image area are stacked in add order, so the text, badge, state
                // mark and progress bar draw over the image.
                FrameLayout imageArea = new FrameLayout(activity);
                ImageView image = new ImageView(activity);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setBackground(placeholderDrawable(cardType));
                imageArea.addView(image, new FrameLayout.LayoutParams(cardWidth, imageHeight));
                TextView placeholderText = new TextView(activity);
                placeholderText.setTextColor(Color.WHITE);
                placeholderText.setGravity(Gravity.CENTER);
                placeholderText.setTypeface(Typeface.DEFAULT_BOLD);
                placeholderText.setMaxLines(2);
                placeholderText.setEllipsize(TextUtils.TruncateAt.END);
                placeholderText.setPadding(scaleDp(14), scaleDp(10), scaleDp(14), scaleDp(10));
                imageArea.addView(placeholderText, new FrameLayout.LayoutParams(cardWidth, imageHeight));
                TextView formatBadge = new TextView(activity);
                formatBadge.setTextColor(Color.WHITE);
                formatBadge.setTextSize(clampTextSize(tvMode ? 9f : 8f));
                formatBadge.setGravity(Gravity.CENTER);
                formatBadge.setMinWidth(scaleDp(tvMode ? 32 : 28));
                formatBadge.setPadding(scaleDp(8), scaleDp(3), scaleDp(8), scaleDp(3));
                GradientDrawable formatDrawable = new GradientDrawable();
                formatDrawable.setColor(Color.rgb(12, 118, 126));
                // A radius far larger than half the badge height gives fully rounded ends.
                formatDrawable.setCornerRadius(scaleDp(999));
                formatDrawable.setStroke(scaleDp(1), Color.rgb(72, 232, 214));
                formatBadge.setBackground(formatDrawable);
                formatBadge.setElevation(scaleDp(8));
                FrameLayout.LayoutParams formatParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP | Gravity.START);
                formatParams.setMargins(scaleDp(4), scaleDp(4), 0, 0);
                // The badge is built for every card type but attached only to type 0, so later
                // setText calls on other types change a view that is never shown.
                if (cardType == 0) {
                    imageArea.addView(formatBadge, formatParams);
                }
                TextView state = new TextView(activity);
                state.setTextColor(Color.WHITE);
                state.setTextSize(clampTextSize(tvMode ? 13f : 15f));
                state.setGravity(Gravity.CENTER);
                state.setBackgroundColor(Color.argb(190, 0, 0, 0));
                imageArea.addView(state, new FrameLayout.LayoutParams(scaleDp(34), scaleDp(28), Gravity.TOP | Gravity.END));
                ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
                progress.setMax(100);
                imageArea.addView(progress, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, scaleDp(5), Gravity.BOTTOM));
                row.addView(imageArea, new LinearLayout.LayoutParams(cardWidth, imageHeight));

                TextView title = new TextView(activity);
                title.setTextColor(Color.WHITE);
                float res = cardType == 0 ? (tvMode ? 12.8f : 11.5f) : (cardType == 2 ? (tvMode ? 13.2f : 12.5f) : (tvMode ? 13.2f : 12.8f));
                title.setTextSize(clampTextSize(res));
                title.setGravity(Gravity.CENTER);
                title.setMaxLines(tvMode ? 3 : 2);
                title.setEllipsize(TextUtils.TruncateAt.END);
                title.setLineSpacing(0f, 1.05f);
                row.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, titleHeight));

                TextView meta = new TextView(activity);
                meta.setTextColor(Color.rgb(166, 178, 194));
                meta.setTextSize(clampTextSize(tvMode ? 12f : 11f));
                meta.setGravity(Gravity.CENTER);
                meta.setSingleLine(true);
                meta.setEllipsize(TextUtils.TruncateAt.END);
                // Type 0 cards have no meta line; type 2 cards attach it but binding hides it.
                if (cardType != 0) {
                    row.addView(meta, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scaleDp(tvMode ? 24 : 22)));
                }

                view.setTag(holder = new ItemViewHolder(cardType, image, placeholderText, title, meta, formatBadge, state, progress));
            } else {
                view = convertView;
                holder = (ItemViewHolder) convertView.getTag();
            }

            // A recycled view that still has focus stays highlighted even when it is not the
            // selected position.
            boolean selected = position == selectedPosition || view.hasFocus();
            view.setBackground(focusDrawable(selected));
            view.setElevation(selected ? scaleDp(10) : scaleDp(1));
            // Poster cards show displayTitle(), other card types the raw title.
            holder.title.setText(item == null ? "" : (cardType == 0 ? item.displayTitle() : item.title));

            String subtitle;
            if (item == null) {
                subtitle = "";
            } else if ("album".equals(item.type)) {
                ArrayList<String> parts = new ArrayList<>();
                if (!TextUtils.isEmpty(item.subtitle)) parts.add(item.subtitle);
                if (item.releaseYear > 0) parts.add(String.valueOf(item.releaseYear));
                if (item.childCount > 0) parts.add(item.childCount + " brani");
                subtitle = TextUtils.join(" \u00b7 ", parts);
            } else if ("artist".equals(item.type)) {
                subtitle = item.childCount > 0 ? TextFormat.appendAndBuild(new StringBuilder(), item.childCount, " album") : "Artista";
            } else if ("genre".equals(item.type)) {
                subtitle = item.childCount > 0 ? TextFormat.appendAndBuild(new StringBuilder(), item.childCount, " album") : "Genere";
            } else if ("year".equals(item.type)) {
                // Year cards count tracks from secondaryCount rather than childCount.
                subtitle = item.secondaryCount > 0 ? TextFormat.appendAndBuild(new StringBuilder(), item.secondaryCount, " brani") : "Anno";
            } else if ("playlist".equals(item.type)) {
                subtitle = item.childCount > 0 ? TextFormat.appendAndBuild(new StringBuilder(), item.childCount, " brani") : "Playlist";
            } else if ("track".equals(item.type)) {
                ArrayList<String> parts = new ArrayList<>();
                if (!TextUtils.isEmpty(item.subtitle)) parts.add(item.subtitle);
                // Durations are rounded to whole seconds first, so 245.6 becomes 246 and shows as
                // "4:06".
                if (item.durationSeconds > 0.0) {
                    long seconds = Math.max(0L, Math.round(item.durationSeconds));
                    parts.add(String.format(Locale.US, "%d:%02d", seconds / 60L, seconds % 60L));
                }
                subtitle = TextUtils.join(" \u00b7 ", parts);
            } else {
                subtitle = "";
            }
            holder.meta.setText(subtitle);
            holder.meta.setVisibility(cardType == 2 ? View.GONE : View.VISIBLE);

            // An empty slot clears the image, its tag, overlays and both listeners, so a recycled
            // view keeps nothing from the entry it showed before.
            if (item == null) {
                holder.badge.setText("");
                holder.state.setVisibility(View.GONE);
                holder.progress.setVisibility(View.GONE);
                holder.image.setBackground(placeholderDrawable(cardType));
                holder.image.setImageDrawable(null);
                holder.image.setTag(null);
                holder.initials.setVisibility(View.GONE);
                view.setOnClickListener(null);
                view.setOnKeyListener(null);
                return view;
            }
            String type = item.type;
            String badge;
            // More than one version overrides the type badge: three versions show "x3". Series
            // show child and secondary counts with negatives clamped, so 4 and -1 give "4/0"; if
            // both are zero or less they show "SERIE". Unknown types fall back to "FILM".
            if (item.versionCount > 1) {
                badge = "x" + item.versionCount;
            } else if ("series".equals(type)) {
                badge = item.childCount <= 0 && item.secondaryCount <= 0 ? "SERIE" : Math.max(0, item.childCount) + "/" + Math.max(0, item.secondaryCount);
            } else if ("season".equals(type)) {
                badge = item.childCount > 0 ? TextFormat.appendAndBuild(new StringBuilder(), item.childCount, " ep") : "STAGIONE";
            } else if ("album".equals(type)) {
                badge = item.childCount > 0 ? TextFormat.appendAndBuild(new StringBuilder(), item.childCount, " brani") : "ALBUM";
            } else if ("artist".equals(type)) {
                badge = item.childCount > 0 ? TextFormat.appendAndBuild(new StringBuilder(), item.childCount, " album") : "ARTISTA";
            } else if ("genre".equals(type)) {
                badge = item.childCount > 0 ? TextFormat.appendAndBuild(new StringBuilder(), item.childCount, " album") : "GENERE";
            } else if ("playlist".equals(type)) {
                badge = item.childCount > 0 ? TextFormat.appendAndBuild(new StringBuilder(), item.childCount, " brani") : "PLAYLIST";
            } else if ("episode".equals(type)) {
                badge = "EPISODIO";
            } else if ("track".equals(type)) {
                badge = "MUSICA";
            } else if ("photo".equals(type)) {
                badge = "FOTO";
            } else if ("video".equals(type)) {
                badge = "VIDEO";
            } else {
                badge = "FILM";
            }
            holder.badge.setText(badge);
            // Favorite takes precedence over watched, so an entry that is both shows only the
            // star.
            holder.state.setText(item.favorite ? "\u2605" : item.watched ? "\u2713" : "");
            holder.state.setVisibility(item.favorite || item.watched ? View.VISIBLE : View.GONE);
            int progress = item.progressPercent();
            // The bar is hidden at zero or below; positive values are passed through unchanged.
            holder.progress.setVisibility(progress > 0 ? View.VISIBLE : View.GONE);
            holder.progress.setProgress(progress);

            boolean visualGenre = "genre".equals(type);
            boolean artistWithoutPoster = "artist".equals(type) && TextUtils.isEmpty(item.poster);
            String posterPath = item.poster;
            String posterTitle = item.title;
            GradientDrawable placeholder;
            if (visualGenre) {
                int[][] palette = {
                        {Color.rgb(17, 138, 130), Color.rgb(18, 31, 48)},
                        {Color.rgb(117, 75, 168), Color.rgb(24, 25, 49)},
                        {Color.rgb(190, 77, 92), Color.rgb(48, 24, 38)},
                        {Color.rgb(219, 122, 66), Color.rgb(50, 31, 23)},
                        {Color.rgb(55, 139, 92), Color.rgb(16, 42, 37)},
                        {Color.rgb(54, 92, 168), Color.rgb(19, 31, 60)}
                };
                String key = posterTitle == null ? "" : posterTitle;
                // The same title always hashes to the same one of the six gradient pairs, so a
                // genre keeps its colours across rebinds.
                int colorIndex = Math.abs(key.hashCode()) % palette.length;
                placeholder = new GradientDrawable(
                        GradientDrawable.Orientation.TL_BR, palette[colorIndex]);
                placeholder.setCornerRadius(scaleDp(14));
                placeholder.setStroke(scaleDp(1), Color.argb(150, 255, 255, 255));
            } else if (artistWithoutPoster) {
                String key = posterTitle == null ? "" : posterTitle;
                // Each channel divides the hash by a different number before the modulo, so the
                // channels vary apart from each other. The ranges are 12 to 27, 20 to 41 and 26 to
                // 53 for the first stop, and 18 to 37, 54 to 95 and 62 to 113 for the second,
                // giving a dark-to-lighter gradient.
                int hash = Math.abs(key.hashCode());
                int r0 = 12 + (hash % 16);
                int g0 = 20 + ((hash / 7) % 22);
                int b0 = 26 + ((hash / 13) % 28);
                int r1 = 18 + ((hash / 5) % 20);
                int g1 = 54 + ((hash / 11) % 42);
                int b1 = 62 + ((hash / 17) % 52);
                placeholder = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                        new int[]{Color.rgb(r0, g0, b0), Color.rgb(r1, g1, b1)});
                placeholder.setCornerRadius(scaleDp(12));
                placeholder.setStroke(scaleDp(1), Color.rgb(64, 86, 104));
            } else {
                placeholder = placeholderDrawable(cardType);
            }
            holder.image.setBackground(placeholder);
            // Genre cards never load a poster; clearing the drawable and tag leaves the gradient
            // and label visible. All other cards, including artists without a poster, pass the
            // poster path to the image loader.
            if (visualGenre) {
                holder.image.setImageDrawable(null);
                holder.image.setTag(null);
            } else {
                imageLoader.display(posterPath, holder.image, false);
            }

            // The text overlay is shown only for genre cards and artists with no poster.
            holder.initials.setVisibility((visualGenre || artistWithoutPoster) ? View.VISIBLE : View.GONE);
            String label;
            if (visualGenre) {
                // Titles longer than 18 trimmed characters are cut and get "..."; "Progressive
                // Rock Classics" becomes "Progressive Rock C...".
                label = TextUtils.isEmpty(posterTitle) ? "GENERE" : (posterTitle.trim().length() > 18
                        ? posterTitle.trim().substring(0, 18).trim() + "..." : posterTitle.trim());
            } else {
                // Up to two initials taken from the first letter or digit of each word.
                label = "\u266a";
                if (!TextUtils.isEmpty(posterTitle)) {
                    StringBuilder letters = new StringBuilder();
                    // Leading symbols in a word are skipped, so "the (Black) keys" gives "TB"; a
                    // title with no letters or digits keeps the music-note label.
                    for (String word : posterTitle.trim().split("\\s+")) {
                        if (TextUtils.isEmpty(word)) continue;
                        char first = '\0';
                        for (int k = 0; k < word.length(); k++) {
                            if (Character.isLetterOrDigit(word.charAt(k))) {
                                first = word.charAt(k);
                                break;
                            }
                        }
                        if (first != '\0') {
                            letters.append(Character.toUpperCase(first));
                            if (letters.length() >= 2) break;
                        }
                    }
                    if (letters.length() > 0) label = letters.toString();
                }
            }
            holder.initials.setText(label);
            // Genre labels hold whole words, so they get a much smaller size than the one- or
            // two-letter initials.
            holder.initials.setTextSize(clampTextSize(visualGenre ? (tvMode ? 17f : 16f) : (tvMode ? 28f : 24f)));

            // New listeners are created on every bind so a recycled view acts on the entry and
            // position it now shows.
            view.setOnClickListener(new ItemClickListener2(this, item, position));
            view.setOnKeyListener(new SelectKeyListener(this, item, position));
            return view;
        }
    }
