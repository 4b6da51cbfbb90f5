// Stand-in for the TV provider of the Android TV system (authority android.media.tv, TvContract),
// which Robolectric does not have. A plain ContentProvider: channels, preview programs and Watch
// Next programs are rows of an in-memory SQLite database whose columns are TvContract's, at the
// contract's URIs (content://android.media.tv/channel, /preview_program, /watch_next_program, each
// also with /<id>). Tests register it for the run:
//   Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY)
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.tv.TvContract;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.List;

public final class TvProviderStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        createTable(TvContract.Channels.CONTENT_URI, TvContract.Channels.class);
        createTable(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.class);
        createTable(TvContract.WatchNextPrograms.CONTENT_URI, TvContract.WatchNextPrograms.class);
        return true;
    }

    /**
     * The table of a contract URI: _id, then every COLUMN_ constant of the contract class, of
     * NUMERIC affinity so that numbers match the string arguments of a selection ("channel_id=?").
     */
    private void createTable(Uri contentUri, Class<?> contract) {
        LinkedHashSet<String> columns = new LinkedHashSet<>();
        for (Field field : contract.getFields()) {
            if (!field.getName().startsWith("COLUMN_") || field.getType() != String.class
                    || !Modifier.isStatic(field.getModifiers())) continue;
            try {
                // Some columns come from package-private interfaces of TvContract.
                field.setAccessible(true);
                columns.add((String) field.get(null));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        columns.remove(BaseColumns._ID);
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(contentUri.getLastPathSegment())
                .append(" (").append(BaseColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String column : columns) sql.append(", ").append(column).append(" NUMERIC");
        db.execSQL(sql.append(")").toString());
    }

    /** The table named by the URI's first path segment; only the three tables above exist. */
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String table = segments.isEmpty() ? "" : segments.get(0);
        if (segments.size() > 2 || (!TvContract.Channels.CONTENT_URI.getLastPathSegment().equals(table)
                && !TvContract.PreviewPrograms.CONTENT_URI.getLastPathSegment().equals(table)
                && !TvContract.WatchNextPrograms.CONTENT_URI.getLastPathSegment().equals(table))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    /** A URI ending in /<id> narrows the selection to that row. */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) return selection;
        return BaseColumns._ID + "=?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) return selectionArgs;
        int extra = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[extra + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (extra > 0) System.arraycopy(selectionArgs, 0, args, 1, extra);
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db.query(table(uri), projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return (uri.getPathSegments().size() < 2 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insertOrThrow(table(uri), null, values);
        Uri row = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
