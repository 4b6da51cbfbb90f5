/*
 * Bundles many single-method callbacks into one class, and the constructor's kind chooses the
 * branch that each multi-way method takes. Most methods delegate to a static helper of the library
 * whose interface they implement. apply instead reads transport contexts from SQLite.
 */
package catalog;

import builder.ObjectBuilder;
import builder.Supplier2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.view.SurfaceView;

import androidx.media3.common.DebugViewProvider;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.audio.DefaultGainProvider;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.CacheKeyFactory;
import androidx.media3.exoplayer.audio.AudioOutput;
import androidx.media3.exoplayer.audio.AudioOutputProvider;
import androidx.media3.exoplayer.hls.HlsDataSourceFactory;
import androidx.media3.exoplayer.hls.playlist.DefaultHlsPlaylistTracker;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParserFactory;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistTracker;
import androidx.media3.exoplayer.source.chunk.BundledChunkExtractor;
import androidx.media3.exoplayer.upstream.CmcdConfiguration;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.metadata.id3.Id3Decoder;
import androidx.media3.extractor.mp3.Mp3Extractor;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import net.lorvalor.tv.AppSession;

import org.drinkless.tdlib.Client;
import org.drinkless.tdlib.TdApi;

import priority.Priorities;
import store.DbFunction;

public final class LibraryBridge implements DebugViewProvider, ListenerSet.Event, DefaultGainProvider.FadeProvider, androidx.media3.datasource.cache.CacheKeyFactory, HlsPlaylistTracker.Factory, BundledChunkExtractor.ManifestFormatMerger, DefaultExtractorsFactory.ExtensionLoader.ConstructorSupplier, Id3Decoder.FramePredicate, DbFunction, Client.ResultHandler  {

	/**
	 * Selector read by evaluate, getConstructor, getGainFactorAt and invoke. The other methods
	 * ignore it.
	 */
	public final int kind;
	public LibraryBridge(final int kind) {
		super();
		this.kind = kind;
	}

	/**
	 * Expects a SQLiteDatabase. Returns one built context for each distinct transport context that
	 * at least one event row refers to, or an empty list when no event row refers to any.
	 */
	@Override
	public Object apply(final Object input) {
		final SQLiteDatabase connection = (SQLiteDatabase)input;
		final Cursor cursor = connection.rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", new String[]{});
		final ArrayList results = new ArrayList<>(0);
		try {
			while ( cursor.moveToNext() ) {
				final ObjectBuilder state = TransportContexts.builder();
				// Reads columns by position in the SELECT list: 1 is backend_name, 2 is priority
				// and 3 is extras.
				state.setBackendName(cursor.getString(1));
				state.priority = Priorities.fromValue(cursor.getInt(2));
				final String extras = cursor.getString(3);
				// A null extras column stays null; otherwise the text is Base64-decoded with
				// default flags (0).
				state.extras = extras == null ? null : Base64.decode(extras, 0);
				results.add(state.build());
			}
		} finally {
			// Closing in finally frees the cursor even if decoding or building throws.
			cursor.close();
		}
		return results;
	}

	@Override
	public String buildCacheKey(final DataSpec spec) { return CacheKeyFactory.b(spec); }

	/**
	 * Ignores kind and passes all five arguments straight to a new DefaultHlsPlaylistTracker.
	 */
	@Override
	public HlsPlaylistTracker createTracker(final HlsDataSourceFactory dataSourceFactory, final LoadErrorHandlingPolicy loadErrorHandlingPolicy, final HlsPlaylistParserFactory playlistParserFactory, final CmcdConfiguration cmcdConfiguration, final Supplier2 supplier) {
		return new DefaultHlsPlaylistTracker(dataSourceFactory, loadErrorHandlingPolicy, playlistParserFactory, cmcdConfiguration, supplier);
	}

	@Override
	public boolean evaluate(final int majorVersion, final int id0, final int id1, final int id2, final int id3) {
		// Kind 17 uses the ID3 decoder's predicate; every other kind uses the MP3 extractor's.
		switch ( this.kind ) {
		case 17:
			return Id3Decoder.a(majorVersion, id0, id1, id2, id3);

		default:
			return Mp3Extractor.c(majorVersion, id0, id1, id2, id3);
		}
	}

	@Override
	public Constructor getConstructor() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		// Kind 15 picks DefaultExtractorsFactory.b; any other kind picks c.
		switch ( this.kind ) {
		case 15:
			return DefaultExtractorsFactory.b();

		default:
			return DefaultExtractorsFactory.c();
		}
	}

	@Override
	public SurfaceView getDebugPreviewSurfaceView(final int width, final int height) { return DebugViewProvider.a(width, height); }

	@Override
	public float getGainFactorAt(final long positionUs, final long durationUs) {
		// Kinds 3, 4 and 5 map to helpers d, c and b; all other kinds fall back to a.
		switch ( this.kind ) {
		case 3:
			return DefaultGainProvider.d(positionUs, durationUs);

		case 4:
			return DefaultGainProvider.c(positionUs, durationUs);

		case 5:
			return DefaultGainProvider.b(positionUs, durationUs);

		default:
			return DefaultGainProvider.a(positionUs, durationUs);
		}
	}

	@Override
	public void invoke(final Object target) {
		// Each kind fixes both the listener type that target is cast to and the event sent, and a
		// target of another type throws ClassCastException. For example, kind 9 calls onReleased
		// on an AudioOutput.Listener, while an unlisted kind such as 12 calls
		// onFormatSupportChanged on an AudioOutputProvider.Listener.
		switch ( this.kind ) {
		case 2:
			((Player.Listener)target).onRenderedFirstFrame();
			break;

		case 8:
			((AudioOutput.Listener)target).onUnderrun();
			break;

		case 9:
			((AudioOutput.Listener)target).onReleased();
			break;

		case 10:
			((AudioOutput.Listener)target).onOffloadDataRequest();
			break;

		case 11:
			((AudioOutput.Listener)target).onOffloadPresentationEnded();
			break;

		default:
			((AudioOutputProvider.Listener)target).onFormatSupportChanged();
			break;
		}
	}

	@Override
	public Format merge(final Format format, final Format otherFormat) { return BundledChunkExtractor.ManifestFormatMerger.c(format, otherFormat); } 

	@Override
	public void onResult(final TdApi.Object object) { AppSession session = AppSession.instance; }

}
