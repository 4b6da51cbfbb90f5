package net.lorvalor.tv;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The views of one MediaGridAdapter card, kept in the card's tag; cardType tells which layout the
 * card was built for (0 film/series, 1 album/genre/year/playlist, 2 artist, 3 track).
 */
public final class ItemViewHolder {
    public final int cardType;
    public final ImageView image;
    public final TextView initials;
    public final TextView title;
    public final TextView meta;
    public final TextView badge;
    public final TextView state;
    public final ProgressBar progress;

    public ItemViewHolder(int cardType, ImageView image, TextView initials, TextView title, TextView meta, TextView badge, TextView state, ProgressBar progress) {
        this.cardType = cardType;
        this.image = image;
        this.initials = initials;
        this.title = title;
        this.meta = meta;
        this.badge = badge;
        this.state = state;
        this.progress = progress;
    }
}
