/*
 * A dialog click listener that passes the chosen position, the dialog, and the id and list
 * captured at construction to MusicPlayerActivity.onPlaylistChoiceSelected.
 */
package net.lorvalor.tv;

import android.content.DialogInterface;

import java.util.List;

public final class PlaylistClickListener implements DialogInterface.OnClickListener {

        public final MusicPlayerActivity activity;

        public final long id;

        public final List items;

        /**
         * Takes the id first and the activity last, unlike the field order.
         */
        public PlaylistClickListener(long id, List items, MusicPlayerActivity activity) {
            this.activity = activity; this.id = id; this.items = items;
        }

        @Override public final void onClick(DialogInterface dialog, int which) { MusicPlayerActivity.onPlaylistChoiceSelected(activity, id, items, dialog, which); }
    }
