/*
 * Full-screen now-playing screen for music: it builds its whole view tree in code, connects a
 * Media3 MediaController to MusicPlaybackService in onStart and releases it in onStop. Track
 * title, artist, cover, play state, progress and shuffle/repeat modes are read from the controller
 * when it is connected and DLNA is inactive, and otherwise from the "lorvalor_tv_settings" shared
 * preferences. Transport commands go to the controller first and fall back to intents for the
 * service, with a short delayed refresh afterwards. A self-reposting 500 ms ticker on
 * progressHandler repaints progress, the DLNA badge and the notice line. Favorite and playlist
 * edits run repository calls on background threads and post their results back with runOnUiThread.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MusicPlayerActivity extends Activity {
    /**
     * Action strings serve both as intent actions sent to MusicPlaybackService and as the keys
     * that tryControllerAction and actionLabel compare against, so a value changed here must match
     * what the service handles.
     */
    public static final String ACTION_TOGGLE_MUSIC = "net.lorvalor.tv.action.TOGGLE_MUSIC";
    public static final String ACTION_NEXT_MUSIC = "net.lorvalor.tv.action.NEXT_MUSIC";
    public static final String ACTION_PREVIOUS_MUSIC = "net.lorvalor.tv.action.PREVIOUS_MUSIC";
    public static final String ACTION_REPEAT_MUSIC = "net.lorvalor.tv.action.REPEAT_MUSIC";
    public static final String ACTION_STOP_MUSIC = "net.lorvalor.tv.action.STOP_MUSIC";
    public static final String ACTION_SHUFFLE_MUSIC = "net.lorvalor.tv.action.SHUFFLE_MUSIC";
    public static final String ACTION_SEEK_MUSIC = "net.lorvalor.tv.action.SEEK_MUSIC";
    /**
     * Extra for ACTION_SEEK_MUSIC; sendMusicSeek puts a target in milliseconds here, clamped to
     * zero or more.
     */
    public static final String EXTRA_SEEK_POSITION_MS = "seek_position_ms";
    public static final String ACTION_DISCONNECT_DLNA_MUSIC = "net.lorvalor.tv.action.DISCONNECT_DLNA_MUSIC";
    /**
     * Fixed row positions in the playlist dialog: favorites is row 0, "new playlist" is row 1, and
     * stored playlists start at row 2.
     */
    private static final int MENU_FAVORITES_PLAYLISTS = 0;
    private static final int MENU_NEW_PLAYLIST = 1;

    private ImageCacheLoader imageLoader;
    private LibraryRepository repository;
    private ListenableFuture<MediaController> controllerFuture;
    private MediaController controller;
    /**
     * Main-looper handler that carries the progress ticker and the delayed refreshes after
     * commands; onStop removes the ticker from it.
     */
    public final Handler progressHandler = new Handler(Looper.getMainLooper());

    private TextView titleView;
    private TextView artistView;
    private TextView dlnaBadgeView;
    private TextView qualityView;
    private TextView playbackNoticeView;
    private TextView elapsedView;
    private TextView remainingView;
    private TextView playToggleView;
    private TextView shuffleButtonView;
    private TextView repeatButtonView;
    private TextView favoriteButtonView;
    private TextView castButtonView;
    private TextView queueButtonView;
    private TextView coverPlaceholder;
    private View progressFill;
    private View progressRail;
    private ImageView coverView;
    /**
     * Trimmed cover URL last passed to the image loader; the equality check in applyNowPlaying
     * keeps repeated refreshes from reloading the same cover, and "" means no cover is shown.
     */
    private String lastPosterUrl = "";
    /**
     * Text of the last DLNA error that was toasted, so the same stored error is not toasted again
     * on every 500 ms tick.
     */
    private String lastDlnaError = "";
    /**
     * True while a finger is on the progress bar; updateProgress returns early then, so the ticker
     * does not overwrite the drag preview.
     */
    private boolean userSeeking = false;
    private boolean favoriteState = false;
    /**
     * Track id that favoriteState belongs to; the starting value differs from the default id 0
     * read from preferences, so the first refreshFavoriteState always takes the reload path.
     */
    private long favoriteStateItemId = Long.MIN_VALUE;
    /**
     * lastAction and lastActionAtMs debounce sendMusicAction: the same action repeated within 90
     * ms of the previous one is dropped.
     */
    private String lastAction = "";
    private long lastActionAtMs = 0L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        configureSystemBars();
        imageLoader = new ImageCacheLoader(this);
        repository = new LibraryRepository(this);
        // buildUi must run before refreshFromPrefs, because applyNowPlaying writes into titleView
        // and the other views without null checks.
        buildUi();
        // Paints the stored state at once so the screen is filled before the controller connects
        // in onStart.
        refreshFromPrefs();
    }

    @Override
    public void onResume() {
        super.onResume();
        // System bars are reapplied on resume and on focus gain because dialogs and other
        // activities can leave them changed.
        configureSystemBars();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the release in onStop; connectController returns early while a future is
        // already held.
        connectController();
    }

    @Override
    public void onStop() {
        // The ticker is stopped first so it cannot run against a released controller; nulling
        // controller makes every reader fall back to preferences, and clearing controllerFuture
        // lets the next onStart build a new connection.
        progressHandler.removeCallbacks(progressTicker);
        if (controller != null) {
            controller.removeListener(playerListener);
            controller = null;
        }
        if (controllerFuture != null) {
            MediaController.releaseFuture(controllerFuture);
            controllerFuture = null;
        }
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) configureSystemBars();
    }

    private void configureSystemBars() {
        LorvalorSupport.applySystemBars(this, Color.rgb(5, 10, 19), Color.rgb(20, 22, 28));
    }

    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackground(gradient(Color.rgb(9, 13, 24), Color.rgb(2, 5, 11)));
        setContentView(root);

        View glow = new View(this);
        // Soft teal circle, 500dp square with a 320dp radius, pushed 190dp above the top edge so
        // only its lower part shows behind the header.
        glow.setBackground(rounded(Color.argb(64, 28, 218, 200), dp(320), 0, 0));
        FrameLayout.LayoutParams glowLp = new FrameLayout.LayoutParams(dp(500), dp(500), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        glowLp.topMargin = -dp(190);
        root.addView(glow, glowLp);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(22), dp(24), dp(30));
        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58)));

        TextView closeButton = textButton("⌄");
        closeButton.setTextSize(38);
        closeButton.setOnClickListener(v -> finish());
        header.addView(closeButton, new LinearLayout.LayoutParams(dp(64), ViewGroup.LayoutParams.MATCH_PARENT));
        // Weighted empty spacer pushes the more button to the right edge of the header.
        header.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        TextView moreButton = textButton("⋯");
        moreButton.setTextSize(34);
        moreButton.setOnClickListener(v -> showCurrentTrackActionsDialog());
        header.addView(moreButton, new LinearLayout.LayoutParams(dp(64), ViewGroup.LayoutParams.MATCH_PARENT));

        // Cover side is the screen width minus 56dp, capped at 430dp; for example 1080 px at
        // density 3 gives min(1080 - 168, 1290) = 912 px, while a 1920 px screen at density 2
        // gives min(1808, 860) = 860 px.
        int cover = Math.min(getResources().getDisplayMetrics().widthPixels - dp(56), dp(430));
        FrameLayout coverFrame = new FrameLayout(this);
        coverFrame.setBackground(rounded(Color.rgb(16, 21, 30), dp(22), Color.rgb(48, 62, 78), 1));
        coverFrame.setClickable(true);
        // Both the frame and the image are clickable so a tap anywhere on the cover opens the
        // album, whether or not an image is loaded.
        coverFrame.setOnClickListener(v -> openCurrentAlbum());
        coverView = new ImageView(this);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverView.setClickable(true);
        coverView.setOnClickListener(v -> openCurrentAlbum());
        coverFrame.addView(coverView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Added after coverView, so in the FrameLayout it draws on top of it; applyNowPlaying
        // shows it with initials when there is no poster URL and hides it when there is one.
        coverPlaceholder = new TextView(this);
        coverPlaceholder.setText("♪");
        coverPlaceholder.setTextColor(Color.rgb(219, 241, 239));
        coverPlaceholder.setTextSize(74);
        coverPlaceholder.setTypeface(Typeface.DEFAULT_BOLD);
        coverPlaceholder.setGravity(Gravity.CENTER);
        coverPlaceholder.setBackground(gradient(Color.rgb(15, 72, 78), Color.rgb(13, 17, 25)));
        coverFrame.addView(coverPlaceholder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout.LayoutParams coverLp = new LinearLayout.LayoutParams(cover, cover);
        coverLp.gravity = Gravity.CENTER_HORIZONTAL;
        coverLp.topMargin = dp(34);
        coverLp.bottomMargin = dp(30);
        content.addView(coverFrame, coverLp);

        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(titleRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout textBlock = new LinearLayout(this);
        textBlock.setOrientation(LinearLayout.VERTICAL);
        titleRow.addView(textBlock, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        titleView = new TextView(this);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(30);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.START);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setClickable(true);
        titleView.setOnClickListener(v -> openCurrentAlbum());
        textBlock.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        artistView = new TextView(this);
        artistView.setTextColor(Color.rgb(198, 210, 222));
        artistView.setTextSize(17);
        artistView.setGravity(Gravity.START);
        artistView.setSingleLine(true);
        artistView.setEllipsize(TextUtils.TruncateAt.END);
        artistView.setClickable(true);
        artistView.setOnClickListener(v -> openCurrentArtist());
        LinearLayout.LayoutParams artistLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        artistLp.topMargin = dp(6);
        textBlock.addView(artistView, artistLp);

        dlnaBadgeView = new TextView(this);
        dlnaBadgeView.setTextColor(Color.rgb(185, 255, 211));
        dlnaBadgeView.setTextSize(13.5f);
        dlnaBadgeView.setTypeface(Typeface.DEFAULT_BOLD);
        dlnaBadgeView.setGravity(Gravity.CENTER_VERTICAL);
        dlnaBadgeView.setSingleLine(true);
        dlnaBadgeView.setEllipsize(TextUtils.TruncateAt.END);
        dlnaBadgeView.setPadding(dp(10), 0, dp(10), 0);
        // A corner radius of 999dp, far larger than the view, gives the badge fully rounded ends;
        // the same trick makes the round buttons and the progress bar pills.
        dlnaBadgeView.setBackground(rounded(Color.argb(46, 28, 180, 96), dp(999), Color.rgb(54, 238, 143), 1));
        LinearLayout.LayoutParams dlnaLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(30));
        dlnaLp.topMargin = dp(10);
        textBlock.addView(dlnaBadgeView, dlnaLp);

        TextView addButton = new TextView(this);
        addButton.setText("+");
        addButton.setTextColor(Color.WHITE);
        addButton.setTextSize(36);
        addButton.setGravity(Gravity.CENTER);
        addButton.setTypeface(Typeface.DEFAULT_BOLD);
        addButton.setBackground(rounded(0, dp(999), Color.rgb(28, 218, 200), 3));
        addButton.setFocusable(true);
        addButton.setContentDescription("Playlist e preferiti");
        addButton.setOnClickListener(v -> showAddCurrentTrackDialog());
        LinearLayout.LayoutParams plusLp = new LinearLayout.LayoutParams(dp(64), dp(64));
        plusLp.leftMargin = dp(16);
        plusLp.rightMargin = dp(2);
        titleRow.addView(addButton, plusLp);

        qualityView = new TextView(this);
        qualityView.setTextColor(Color.rgb(145, 160, 178));
        qualityView.setTextSize(15);
        qualityView.setGravity(Gravity.START);
        LinearLayout.LayoutParams qualityLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        qualityLp.topMargin = dp(22);
        qualityLp.bottomMargin = dp(14);
        content.addView(qualityView, qualityLp);

        playbackNoticeView = new TextView(this);
        playbackNoticeView.setTextColor(Color.rgb(255, 205, 142));
        playbackNoticeView.setTextSize(14.5f);
        playbackNoticeView.setGravity(Gravity.START);
        // Hidden until showPlaybackNotice receives non-empty text.
        playbackNoticeView.setVisibility(View.GONE);
        playbackNoticeView.setPadding(0, 0, 0, dp(8));
        content.addView(playbackNoticeView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout progressWrap = new FrameLayout(this);
        // The rail spans the full width, while the fill starts at zero width and setProgressWidth
        // later sets it in pixels from the rail's measured width.
        progressRail = new View(this);
        progressRail.setBackground(rounded(Color.rgb(62, 72, 86), dp(999), 0, 0));
        progressWrap.addView(progressRail, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(5), Gravity.CENTER_VERTICAL));
        progressFill = new View(this);
        progressFill.setBackground(rounded(Color.rgb(255, 122, 83), dp(999), 0, 0));
        progressWrap.addView(progressFill, new FrameLayout.LayoutParams(0, dp(5), Gravity.START | Gravity.CENTER_VERTICAL));
        progressWrap.setFocusable(true);
        progressWrap.setClickable(true);
        // Taps and drags go to onProgressTouch, which previews the seek while the finger moves and
        // commits it on release.
        progressWrap.setOnTouchListener(this::onProgressTouch);
        content.addView(progressWrap, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(28)));
        // Posted so the first progress paint happens after layout, when the rail width is no
        // longer zero.
        progressWrap.post(this::updateProgress);

        LinearLayout times = new LinearLayout(this);
        times.setOrientation(LinearLayout.HORIZONTAL);
        times.setGravity(Gravity.CENTER_VERTICAL);
        elapsedView = secondaryLabel("0:00", Gravity.START);
        remainingView = secondaryLabel("--:--", Gravity.END);
        times.addView(elapsedView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        times.addView(remainingView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(times, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams controlsLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(92));
        controlsLp.topMargin = dp(18);
        controlsLp.bottomMargin = dp(12);
        content.addView(controls, controlsLp);

        // Shuffle, play and repeat are kept in fields because updateModeButtons restyles shuffle
        // and repeat and updatePlayState swaps the play glyph; previous and next need no later
        // updates.
        shuffleButtonView = controlButton("⇄", ACTION_SHUFFLE_MUSIC, false);
        controls.addView(shuffleButtonView, controlLp(false));
        controls.addView(controlButton("|‹", ACTION_PREVIOUS_MUSIC, false), controlLp(false));
        playToggleView = controlButton("Ⅱ", ACTION_TOGGLE_MUSIC, true);
        controls.addView(playToggleView, controlLp(true));
        controls.addView(controlButton("›|", ACTION_NEXT_MUSIC, false), controlLp(false));
        repeatButtonView = controlButton("↻", ACTION_REPEAT_MUSIC, false);
        controls.addView(repeatButtonView, controlLp(false));

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(dp(12), 0, dp(12), 0);
        content.addView(bottom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64)));
        // Favorite, cast and queue icons have their own handlers instead of routing through
        // sendMusicAction; the queue icon opens the same actions dialog as the more button.
        favoriteButtonView = bottomIcon("♡", "Preferito");
        favoriteButtonView.setOnClickListener(v -> toggleCurrentFavorite());
        bottom.addView(favoriteButtonView, new LinearLayout.LayoutParams(dp(72), ViewGroup.LayoutParams.MATCH_PARENT));
        castButtonView = bottomIcon("▭≋", "DLNA / Cast");
        castButtonView.setOnClickListener(v -> castCurrentTrack());
        bottom.addView(castButtonView, new LinearLayout.LayoutParams(dp(72), ViewGroup.LayoutParams.MATCH_PARENT));
        bottom.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        queueButtonView = bottomIcon("☰♬", "Coda e playlist");
        queueButtonView.setOnClickListener(v -> showCurrentTrackActionsDialog());
        bottom.addView(queueButtonView, new LinearLayout.LayoutParams(dp(86), ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private TextView textButton(String text) {
        TextView value = new TextView(this);
        value.setText(text);
        value.setTextColor(Color.WHITE);
        value.setGravity(Gravity.CENTER);
        value.setFocusable(true);
        return value;
    }

    /**
     * The primary button has a filled teal background with dark text, the others are outlined;
     * every click goes through sendMusicAction so the debounce and controller-or-service routing
     * apply. Tooltips need API 26.
     */
    private TextView controlButton(String text, String action, boolean primary) {
        TextView value = new TextView(this);
        value.setText(text);
        value.setTextColor(primary ? Color.rgb(3, 10, 14) : Color.WHITE);
        value.setGravity(Gravity.CENTER);
        value.setTextSize(primary ? 32 : 31);
        value.setTypeface(Typeface.DEFAULT_BOLD);
        value.setFocusable(true);
        value.setContentDescription(actionLabel(action));
        if (Build.VERSION.SDK_INT >= 26) value.setTooltipText(actionLabel(action));
        value.setBackground(rounded(primary ? Color.rgb(28, 218, 200) : 0, dp(999), primary ? Color.WHITE : Color.rgb(70, 84, 104), 1));
        value.setOnClickListener(v -> sendMusicAction(action));
        return value;
    }

    /**
     * Primary buttons are 86dp, the others 58dp with 14dp top and bottom margins, so both take
     * 86dp of height and stay centered in the 92dp row.
     */
    private LinearLayout.LayoutParams controlLp(boolean primary) {
        int size = dp(primary ? 86 : 58);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.setMargins(dp(6), primary ? 0 : dp(14), dp(6), primary ? 0 : dp(14));
        return lp;
    }

    private TextView bottomIcon(String text, String contentDescription) {
        TextView value = new TextView(this);
        value.setText(text);
        value.setTextColor(Color.rgb(224, 232, 238));
        value.setGravity(Gravity.CENTER);
        value.setTextSize(27);
        value.setFocusable(true);
        value.setClickable(true);
        value.setContentDescription(contentDescription);
        if (Build.VERSION.SDK_INT >= 26) value.setTooltipText(contentDescription);
        return value;
    }

    /**
     * Active state is drawn with teal text, a translucent teal fill and a teal outline; null views
     * are ignored.
     */
    private void styleSecondaryControl(TextView value, boolean active) {
        if (value == null) return;
        value.setTextColor(active ? Color.rgb(28, 218, 200) : Color.WHITE);
        value.setBackground(rounded(active ? Color.argb(42, 28, 218, 200) : 0, dp(999),
                active ? Color.rgb(28, 218, 200) : Color.rgb(70, 84, 104), 1));
    }

    /**
     * The same source rule used elsewhere: the controller when it is connected and DLNA is off,
     * otherwise the stored shuffle and repeat values. Repeat counts as active for any mode other
     * than REPEAT_MODE_OFF, so both repeat-one and repeat-all light the button.
     */
    private void updateModeButtons() {
        SharedPreferences prefs = getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE);
        boolean dlnaActive = prefs.getBoolean("music_dlna_active", false);
        boolean shuffle = controller != null && !dlnaActive ? controller.getShuffleModeEnabled() : prefs.getBoolean("music_shuffle_mode", false);
        int repeat = controller != null && !dlnaActive ? controller.getRepeatMode() : prefs.getInt("music_repeat_mode", Player.REPEAT_MODE_OFF);
        styleSecondaryControl(shuffleButtonView, shuffle);
        styleSecondaryControl(repeatButtonView, repeat != Player.REPEAT_MODE_OFF);
    }

    /**
     * applyNowPlaying calls this on every refresh, so the same-track path only repaints. On a
     * track change the state is reset to not favorite and painted at once, then, for positive ids
     * with a repository, the lookup is handed to a MusicPlayerTask on a new thread.
     */
    private void refreshFavoriteState() {
        final long itemId = currentTrackItemId();
        if (itemId == favoriteStateItemId) {
            applyFavoriteVisual();
            return;
        }
        favoriteStateItemId = itemId;
        favoriteState = false;
        applyFavoriteVisual();
        if (itemId <= 0 || repository == null) return;
        new Thread(new MusicPlayerTask(this, itemId, 0)).start();
    }

    /**
     * Runs off the UI thread; a missing item or any repository error counts as not favorite, and
     * the result is posted back with its item id.
     */
    static void loadFavoriteState(MusicPlayerActivity activity, long itemId) {
        boolean favorite = false;
        try {
            MediaEntry item = activity.repository.getItem(itemId);
            favorite = item != null && item.favorite;
        } catch (Exception ignored) {}
        final boolean finalFavorite = favorite;
        activity.runOnUiThread(new MusicPlayerRunnable(activity, itemId, finalFavorite, 0));
    }

    static void applyFavoriteState(MusicPlayerActivity activity, long itemId, boolean favorite) {
        activity.applyFavoriteState(itemId, favorite);
    }

    private void applyFavoriteState(long itemId, boolean favorite) {
        // Drops the result if the track changed while the lookup was running, so a slow load
        // cannot paint a stale heart on the new track.
        if (currentTrackItemId() != itemId) return;
        favoriteStateItemId = itemId;
        favoriteState = favorite;
        applyFavoriteVisual();
    }

    private void toggleCurrentFavorite() {
        final long itemId = currentTrackItemId();
        if (itemId <= 0) {
            Toast.makeText(this, "Preferito non disponibile per questo brano.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The new value is computed from the cached state at click time, and the write happens on
        // a background thread through a MusicPlayerRunnable.
        final boolean next = !favoriteState;
        new Thread(new MusicPlayerRunnable(this, itemId, next, 2)).start();
    }

    /**
     * Off the UI thread: a repository error shows a toast and returns before the success callback,
     * so the cached state and icon stay as they were.
     */
    static void saveFavoriteState(MusicPlayerActivity activity, long itemId, boolean next) {
        try {
            if (activity.repository != null) activity.repository.setFavorite(itemId, next);
        } catch (Exception e) {
            activity.runOnUiThread(() -> Toast.makeText(activity, "Impossibile aggiornare i preferiti.", Toast.LENGTH_SHORT).show());
            return;
        }
        activity.runOnUiThread(new MusicPlayerRunnable(activity, itemId, next, 1));
    }

    static void applyFavoriteToggle(MusicPlayerActivity activity, long itemId, boolean favorite) {
        activity.applyFavoriteToggle(itemId, favorite);
    }

    /**
     * Unlike applyFavoriteState there is no current-track check; the state is tied to itemId, so
     * if the track has changed, the next refreshFavoriteState sees a different id and reloads.
     */
    private void applyFavoriteToggle(long itemId, boolean favorite) {
        favoriteStateItemId = itemId;
        favoriteState = favorite;
        applyFavoriteVisual();
        Toast.makeText(this, favorite ? "Aggiunto ai preferiti" : "Rimosso dai preferiti", Toast.LENGTH_SHORT).show();
    }

    /**
     * Filled orange heart when favorite, outline heart otherwise; null-safe for calls before
     * buildUi.
     */
    private void applyFavoriteVisual() {
        if (favoriteButtonView == null) return;
        favoriteButtonView.setText(favoriteState ? "♥" : "♡");
        favoriteButtonView.setTextColor(favoriteState ? Color.rgb(255, 122, 83) : Color.rgb(224, 232, 238));
    }

    /**
     * Ids of 0 or less mean the current track has no library item, so a toast is shown instead of
     * navigating.
     */
    private void openCurrentAlbum() {
        final long itemId = currentTrackItemId();
        if (itemId <= 0) {
            Toast.makeText(this, "Album non disponibile per questo brano.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and removes the activities above
        // it; the extra tells it which track's album to open, and finish closes this screen as
        // well.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("open_music_track_item_id", itemId);
        startActivity(intent);
        finish();
    }

    private void openCurrentArtist() {
        // The artist comes from the stored now-playing data, and an empty name blocks navigation.
        final String artist = currentTrackArtist();
        if (TextUtils.isEmpty(artist)) {
            Toast.makeText(this, "Artista non disponibile per questo brano.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("open_music_artist_name", artist);
        startActivity(intent);
        finish();
    }

    /**
     * Same navigation pattern as the album and artist links, with a boolean extra asking
     * MainActivity for its playlists view.
     */
    private void openMusicPlaylists() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("open_music_playlists", true);
        startActivity(intent);
        finish();
    }

    /**
     * Needs a positive track id; the playlist list is then loaded on a new thread through a
     * MusicPlayerTask.
     */
    private void showAddCurrentTrackDialog() {
        final long itemId = currentTrackItemId();
        if (itemId <= 0) {
            Toast.makeText(this, "Brano non ancora pronto per playlist.", Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(new MusicPlayerTask(this, itemId, 3)).start();
    }

    /**
     * Any repository error or missing repository yields an empty list, so the dialog still opens
     * with its two fixed rows.
     */
    static void loadPlaylistsForTrack(MusicPlayerActivity activity, long itemId) {
        List<TimedValue> playlists = Collections.emptyList();
        try {
            if (activity.repository != null) playlists = activity.repository.loadPlaylists();
        } catch (Exception ignored) {
            playlists = Collections.emptyList();
        }
        final List<TimedValue> finalPlaylists = playlists;
        activity.runOnUiThread(() -> activity.showPlaylistChoices(finalPlaylists, itemId));
    }

    /**
     * Labels are built in the same order as the list so that row positions map back to playlists;
     * each playlist shows its text followed by its code in brackets.
     */
    private void showPlaylistChoices(List<TimedValue> playlists, long itemId) {
        ArrayList<String> labels = new ArrayList<>();
        labels.add("★ Preferiti");
        labels.add("+ Nuova playlist");
        for (TimedValue playlist : playlists) {
            labels.add(playlist.text + " (" + playlist.code + ")");
        }
        new AlertDialog.Builder(this)
                .setTitle("Playlist e preferiti")
                .setItems(labels.toArray(new String[0]), new PlaylistClickListener(itemId, playlists, this))
                .show();
    }

    static void onPlaylistChoiceSelected(MusicPlayerActivity activity, long itemId, List playlists, DialogInterface dialog, int which) {
        if (which == MENU_FAVORITES_PLAYLISTS) {
            activity.addCurrentTrackToFavorites(itemId);
        } else if (which == MENU_NEW_PLAYLIST) {
            activity.showCreatePlaylistDialog(itemId);
        } else {
            // Playlist rows start after the two fixed rows; for example, which = 4 gives 4 - 1 - 1
            // = 2, the third playlist. The playlist's timestamp field is passed as its id.
            TimedValue playlist = (TimedValue) playlists.get(which - MENU_NEW_PLAYLIST - 1);
            activity.addCurrentTrackToPlaylist(itemId, playlist.timestamp, playlist.text);
        }
    }

    /**
     * Always sets favorite to true rather than toggling, even if the track is already a favorite.
     */
    private void addCurrentTrackToFavorites(long itemId) {
        new Thread(new MusicPlayerTask(this, itemId, 1)).start();
    }

    static void persistFavorite(MusicPlayerActivity activity, long itemId) {
        try {
            if (activity.repository != null) activity.repository.setFavorite(itemId, true);
        } catch (Exception e) {
            activity.runOnUiThread(() -> Toast.makeText(activity, "Impossibile aggiornare i preferiti.", Toast.LENGTH_SHORT).show());
            return;
        }
        // Success is reported back on the UI thread, and the repository error path returns before
        // it.
        activity.runOnUiThread(new MusicPlayerTask(activity, itemId, 2));
    }

    /**
     * Updates the cache for this item id and repaints the heart, matching what the repository
     * write has just set.
     */
    static void onFavoriteAdded(MusicPlayerActivity activity, long itemId) {
        activity.favoriteStateItemId = itemId;
        activity.favoriteState = true;
        activity.applyFavoriteVisual();
        Toast.makeText(activity, "Aggiunto ai preferiti", Toast.LENGTH_SHORT).show();
    }

    /**
     * Repository work runs on a background thread; either the failure toast or the success toast
     * naming the playlist is posted back to the UI thread.
     */
    private void addCurrentTrackToPlaylist(long itemId, long playlistId, String playlistName) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    if (repository != null) repository.addPlaylistTrack(playlistId, itemId);
                } catch (Exception e) {
                    runOnUiThread(() -> Toast.makeText(MusicPlayerActivity.this, "Impossibile aggiungere a " + playlistName, Toast.LENGTH_SHORT).show());
                    return;
                }
                runOnUiThread(new Runnable() { @Override public void run() { showAddedToast(playlistName); }});
            }
        }).start();
    }

    private void showCreatePlaylistDialog(long itemId) {
        EditText nameInput = new EditText(this);
        nameInput.setHint("Nome playlist");
        nameInput.setSingleLine(true);
        nameInput.setTextColor(Color.WHITE);
        nameInput.setHintTextColor(Color.rgb(172, 181, 196));
        nameInput.setBackground(rounded(Color.rgb(13, 18, 28), dp(14), Color.rgb(54, 69, 88), 1));
        nameInput.setPadding(dp(16), 0, dp(16), 0);
        TvStreamingSupport.configureSoftKeyboard(this, nameInput);
        FrameLayout host = new FrameLayout(this);
        host.setPadding(dp(18), dp(10), dp(18), 0);
        host.addView(nameInput, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));

        // The positive button gets a null listener here and a real one once the dialog is shown,
        // because a listener set through the builder closes the dialog on every click, including
        // clicks with an empty name.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Nuova playlist")
                .setView(host)
                .setPositiveButton("Crea", null)
                .setNegativeButton("Annulla", null)
                .create();
        dialog.setOnShowListener(new MusicPlayerShowListener(itemId, dialog, nameInput, this));
        dialog.show();
    }

    /**
     * getButton only returns the button after the dialog is shown, which is why this runs from the
     * show listener; focus is moved to the name field so typing can start right away.
     */
    static void onCreatePlaylistDialogShown(MusicPlayerActivity activity, AlertDialog dialog, EditText nameInput, long itemId, DialogInterface shownDialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DialogSaveClickListener(itemId, dialog, nameInput, activity));
        nameInput.requestFocus();
    }

    static void onCreatePlaylistConfirmed(MusicPlayerActivity activity, EditText nameInput, long itemId, AlertDialog dialog, View v) {
        String name = Strings.TextFormat.readText(nameInput);
        // An empty name sets an error on the field and leaves the dialog open.
        if (name.isEmpty()) {
            nameInput.setError("Inserisci un nome");
            return;
        }
        new Thread(() -> createPlaylistInRepository(activity, name, itemId, dialog)).start();
    }

    /**
     * Runs on a background thread; a missing repository gives id 0, and the track is only added
     * when both the new playlist id and the item id are positive. The dialog is dismissed and the
     * toast shown in every case that reaches the last line.
     */
    static void createPlaylistInRepository(MusicPlayerActivity activity, String name, long itemId, AlertDialog dialog) {
        long playlistId = activity.repository == null ? 0L : activity.repository.createMusicPlaylist(name);
        if (playlistId > 0 && itemId > 0 && activity.repository != null) activity.repository.addPlaylistTrack(playlistId, itemId);
        activity.runOnUiThread(() -> activity.onPlaylistCreated(dialog, name));
    }

    private void onPlaylistCreated(AlertDialog dialog, String name) {
        dialog.dismiss();
        Toast.makeText(MusicPlayerActivity.this, "Brano aggiunto a " + name, Toast.LENGTH_SHORT).show();
    }

    private void showAddedToast(String playlistName) {
        Toast.makeText(MusicPlayerActivity.this, "Aggiunto a " + playlistName, Toast.LENGTH_SHORT).show();
    }

    /**
     * labels and actions are built in parallel and share row indexes, so a new entry must be added
     * to both lists at the same position. The favorite label reflects the cached favoriteState,
     * and the DLNA label depends on the stored connection flag.
     */
    private void showCurrentTrackActionsDialog() {
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        labels.add(favoriteState ? "Rimuovi dai preferiti" : "Aggiungi ai preferiti");
        actions.add(this::toggleCurrentFavorite);
        labels.add("Aggiungi a playlist / crea playlist");
        actions.add(this::showAddCurrentTrackDialog);
        labels.add("Apri album");
        actions.add(this::openCurrentAlbum);
        labels.add("Apri artista");
        actions.add(this::openCurrentArtist);
        labels.add("Apri playlist");
        actions.add(this::openMusicPlaylists);
        boolean dlnaActive = getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).getBoolean("music_dlna_active", false);
        labels.add(dlnaActive ? "Gestisci DLNA connesso" : "Connetti DLNA / Cast");
        actions.add(this::castCurrentTrack);
        labels.add("Ferma riproduzione");
        actions.add(() -> sendMusicAction(ACTION_STOP_MUSIC));
        new AlertDialog.Builder(this)
                .setTitle(currentTrackTitle())
                .setItems(labels.toArray(new String[0]), (dialog, which) -> runSelectedAction(actions, dialog, which))
                .show();
    }

    static void runSelectedAction(ArrayList<Runnable> actions, DialogInterface dialog, int which) {
        // Ignores out-of-range positions before indexing the parallel actions list.
        if (which < 0 || which >= actions.size()) return;
        actions.get(which).run();
    }

    /**
     * The current-track getters read the stored now-playing data rather than the controller; an
     * item id of 0, the default, is treated by the callers as having no library item.
     */
    private String currentTrackTitle() {
        return getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).getString("music_now_title", "Musica");
    }

    private String currentTrackArtist() {
        return getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).getString("music_now_artist", "");
    }
    private long currentTrackItemId() {
        return getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).getLong("music_now_item_id", 0L);
    }

    /**
     * Picks a MIME type by substring over the lowercased title and quality text, in the order
     * written, so the first match wins. For example "Song FLAC 24/96" gives audio/flac,
     * "track.m4a" gives audio/aac, and text with no known format falls back to audio/mpeg.
     */
    private String audioMimeFor(String title, String quality) {
        String source = ((title == null ? "" : title) + " " + (quality == null ? "" : quality)).toLowerCase(java.util.Locale.ROOT);
        if (source.contains("flac")) return "audio/flac";
        if (source.contains("m4a") || source.contains("aac")) return "audio/aac";
        if (source.contains("ogg") || source.contains("opus")) return "audio/ogg";
        if (source.contains("wav")) return "audio/wav";
        if (source.contains("mp3") || source.contains("mpeg")) return "audio/mpeg";
        return "audio/mpeg";
    }

    /**
     * Central repaint used by both the controller and preferences paths: empty title and artist
     * fall back to defaults, then the badge, mode buttons and favorite state are refreshed before
     * the cover is handled.
     */
    private void applyNowPlaying(String title, String artist, String quality, String posterUrl, boolean playing) {
        titleView.setText(TextUtils.isEmpty(title) ? "Musica" : title);
        artistView.setText(TextUtils.isEmpty(artist) ? "Lorvalor Music" : artist);
        qualityView.setText(formatQualityLine(quality));
        playToggleView.setText(playing ? "Ⅱ" : "▶");
        updateDlnaBadge();
        updateModeButtons();
        refreshFavoriteState();
        String safeUrl = posterUrl == null ? "" : posterUrl.trim();
        // An empty URL clears the image and its tag and shows initials in the placeholder; the
        // early return skips the loader entirely.
        if (TextUtils.isEmpty(safeUrl)) {
            lastPosterUrl = "";
            coverView.setImageDrawable(null);
            coverView.setTag(null);
            if (coverPlaceholder != null) {
                coverPlaceholder.setText(coverFallbackText(title, artist));
                coverPlaceholder.setVisibility(View.VISIBLE);
            }
            return;
        }
        // Only a changed URL starts a new load; for the same URL the image already in the view is
        // kept and only the placeholder is hidden.
        if (!TextUtils.equals(lastPosterUrl, safeUrl)) {
            lastPosterUrl = safeUrl;
            if (coverPlaceholder != null) coverPlaceholder.setVisibility(View.GONE);
            imageLoader.display(lastPosterUrl, coverView, false);
        } else if (coverPlaceholder != null) {
            coverPlaceholder.setVisibility(View.GONE);
        }
    }

    /**
     * Up to two initials from the artist, or from the title when the artist is empty; for example
     * "Miles Davis Quintet" gives "MD". A blank string trims to "", which splits to one empty part
     * and yields the note glyph.
     */
    private String coverFallbackText(String title, String artist) {
        String source = !TextUtils.isEmpty(artist) ? artist : title;
        if (TextUtils.isEmpty(source)) return "♪";
        String[] parts = source.trim().split("\\s+");
        StringBuilder value = new StringBuilder();
        for (String part : parts) {
            if (TextUtils.isEmpty(part)) continue;
            value.append(Character.toUpperCase(part.charAt(0)));
            if (value.length() >= 2) break;
        }
        return value.length() == 0 ? "♪" : value.toString();
    }

    /**
     * Prefixes "Formato: " unless the text already starts with it, compared without case; for
     * example "FLAC 24bit" becomes "Formato: FLAC 24bit", and an empty value becomes the default
     * quality line.
     */
    private String formatQualityLine(String quality) {
        String value = quality == null ? "" : quality.trim();
        if (TextUtils.isEmpty(value)) value = "FLAC · Lorvalor";
        if (value.toLowerCase(java.util.Locale.ROOT).startsWith("formato:")) return value;
        return "Formato: " + value;
    }

    private void connectController() {
        // Only one connection attempt at a time; onStop clears the future so a later start can
        // connect again.
        if (controllerFuture != null) return;
        SessionToken token = new SessionToken(this, new ComponentName(this, MusicPlaybackService.class));
        controllerFuture = new MediaController.Builder(this, token).buildAsync();
        // The completion callback is run through runOnUiThread so that onControllerConnected
        // touches the views on the main thread.
        controllerFuture.addListener(this::onControllerConnected, runnable -> runOnUiThread(runnable));
    }

    private void onControllerConnected() {
        try {
            // get() does not block here because the future has already completed; if the
            // connection failed it throws, and the catch shows the stored state instead.
            controller = controllerFuture.get();
            controller.addListener(playerListener);
            refreshNowPlaying();
            updateProgress();
            updatePlayState();
            // Any pending ticker is removed before posting, so there is only ever one
            // self-reposting chain.
            progressHandler.removeCallbacks(progressTicker);
            progressHandler.post(progressTicker);
        } catch (Exception ignored) {
            refreshFromPrefs();
        }
    }

    private final Player.Listener playerListener = new Player.Listener() {
        // Each callback repaints only the parts that event can change; a media item change also
        // reloads title, artist and cover.
        @Override public void onMediaItemTransition(MediaItem mediaItem, int reason) { refreshNowPlaying(); updateProgress(); updatePlayState(); }

        @Override public void onPlaybackStateChanged(int playbackState) { updateProgress(); updatePlayState(); }

        @Override public void onIsPlayingChanged(boolean isPlaying) { updatePlayState(); updateProgress(); }

        @Override public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) { updateModeButtons(); }

        @Override public void onRepeatModeChanged(int repeatMode) { updateModeButtons(); }
    };

    // Aggiorna periodicamente l'avanzamento del brano.
    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // Re-posts itself every 500 ms until onStop removes it from progressHandler.
            progressHandler.postDelayed(this, 500L);
        }
    };

    /**
     * Full repaint used as the delayed follow-up after transport commands.
     */
    private void refreshAllState() { refreshNowPlaying(); updateProgress(); updatePlayState(); updateModeButtons(); }

    /**
     * The stored playing flag defaults to true, so the button shows pause when nothing has been
     * stored yet.
     */
    private void refreshFromPrefs() {
        SharedPreferences prefs = getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE);
        applyNowPlaying(
                prefs.getString("music_now_title", "Musica"),
                prefs.getString("music_now_artist", "Lorvalor Music"),
                prefs.getString("music_now_quality", "FLAC · Lorvalor"),
                prefs.getString("music_now_poster", ""),
                prefs.getBoolean("music_now_playing", true));
        updateProgress();
    }

    final void refreshNowPlaying() {
        SharedPreferences prefs = getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE);
        // With DLNA active the local player is not what the user hears, so the stored state wins
        // even when a controller is connected.
        if (prefs.getBoolean("music_dlna_active", false)) {
            // Con DLNA attivo lo stato viene letto da SharedPreferences.
            refreshFromPrefs();
            return;
        }
        if (controller == null) {
            refreshFromPrefs();
            return;
        }
        MediaItem item = controller.getCurrentMediaItem();
        if (item == null) {
            refreshFromPrefs();
            return;
        }

        CharSequence mediaTitle = item.mediaMetadata.title;
        CharSequence mediaArtist = item.mediaMetadata.artist;
        String title = mediaTitle == null ? "" : mediaTitle.toString();
        String artist = mediaArtist == null ? "" : mediaArtist.toString();
        android.net.Uri artwork = item.mediaMetadata.artworkUri;

        // Preferisci MediaItem solo se contiene dati reali; altrimenti segui lo stato Lorvalor.
        if (TextUtils.isEmpty(title)) title = prefs.getString("music_now_title", "Musica");
        if (TextUtils.isEmpty(artist)) artist = prefs.getString("music_now_artist", "Lorvalor Music");

        String poster;
        if (artwork != null) {
            poster = artwork.toString();
        } else {
            poster = prefs.getString("music_now_poster", "");
        }

        // Quality always comes from preferences, since the controller path reads no quality field.
        applyNowPlaying(title, artist, prefs.getString("music_now_quality", "FLAC · Lorvalor"), poster, controller.isPlaying());
    }

    final void updatePlayState() {
        boolean dlnaActive = getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).getBoolean("music_dlna_active", false);
        // Same source rule as updateModeButtons; with no controller or with DLNA active, the
        // stored flag is used and defaults to playing.
        boolean playing = controller != null && !dlnaActive
                ? controller.isPlaying()
                : getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).getBoolean("music_now_playing", true);
        if (playToggleView != null) playToggleView.setText(playing ? "Ⅱ" : "▶");
        updateModeButtons();
    }

    /**
     * Every event is consumed. DOWN starts seeking and stops the parent from intercepting the
     * drag, MOVE only previews, UP previews and commits the final position, and CANCEL drops the
     * preview and repaints the real position without seeking.
     */
    private boolean onProgressTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            userSeeking = true;
            view.getParent().requestDisallowInterceptTouchEvent(true);
            previewSeek(view, event.getX(), false);
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            previewSeek(view, event.getX(), false);
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            previewSeek(view, event.getX(), true);
            userSeeking = false;
            view.getParent().requestDisallowInterceptTouchEvent(false);
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            userSeeking = false;
            view.getParent().requestDisallowInterceptTouchEvent(false);
            updateProgress();
            return true;
        }
        return true;
    }

    /**
     * Maps the touch x to a time: for example a 1000 px bar, x = 250 and a 200000 ms track give
     * ratio 0.25, target 50000 ms, so the labels read "0:50" and "-2:30". Nothing happens while
     * the duration or the width is unknown, and only commit sends the seek.
     */
    private void previewSeek(View view, float x, boolean commit) {
        long duration = currentDurationMs();
        if (duration <= 0 || view.getWidth() <= 0) return;
        float ratio = Math.max(0f, Math.min(1f, x / view.getWidth()));
        long target = Math.max(0L, Math.min(duration, (long) (duration * ratio)));
        if (elapsedView != null) elapsedView.setText(formatTime(target));
        if (remainingView != null) remainingView.setText("-" + formatTime(Math.max(0L, duration - target)));
        setProgressWidth(target, duration);
        if (commit) sendMusicSeek(target);
    }

    /**
     * Shows a stored DLNA error once; an empty error or the same text as last time is ignored.
     */
    private void showDlnaErrorIfNeeded(SharedPreferences prefs) {
        String error = prefs.getString("music_dlna_last_error", "");
        if (TextUtils.isEmpty(error) || TextUtils.equals(error, lastDlnaError)) return;
        lastDlnaError = error;
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    private void showPlaybackNotice(String message) {
        if (playbackNoticeView == null) return;
        if (TextUtils.isEmpty(message)) {
            playbackNoticeView.setVisibility(View.GONE);
            playbackNoticeView.setText("");
        } else {
            playbackNoticeView.setText(message);
            playbackNoticeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A stored notice has priority; otherwise a buffering message is shown while the controller is
     * buffering and not playing, and in the remaining case the empty notice hides the line.
     */
    private void updatePlaybackNotice(SharedPreferences prefs) {
        String prefNotice = prefs.getString("music_now_notice", "");
        if (!TextUtils.isEmpty(prefNotice)) {
            showPlaybackNotice(prefNotice);
            return;
        }
        MediaController mc = controller;
        if (mc != null && mc.getPlaybackState() == Player.STATE_BUFFERING && !mc.isPlaying()) {
            showPlaybackNotice("Buffering audio: attendo dati dallo stream.");
            return;
        }
        showPlaybackNotice(prefNotice);
    }

    /**
     * The badge is shown only while DLNA is active, with the device name when one is stored; the
     * cast icon keeps its glyph and only turns green while connected.
     */
    private void updateDlnaBadge() {
        if (dlnaBadgeView == null) return;
        SharedPreferences prefs = getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE);
        boolean active = prefs.getBoolean("music_dlna_active", false);
        if (!active) {
            dlnaBadgeView.setVisibility(View.GONE);
            if (castButtonView != null) {
                castButtonView.setText("▭≋");
                castButtonView.setTextColor(Color.rgb(224, 232, 238));
            }
            return;
        }
        String name = prefs.getString("music_dlna_device_name", "");
        dlnaBadgeView.setText(TextUtils.isEmpty(name) ? "● DLNA connesso" : Strings.TextFormat.concatPair("● DLNA · ", name));
        dlnaBadgeView.setVisibility(View.VISIBLE);
        if (castButtonView != null) {
            castButtonView.setText("▭≋");
            castButtonView.setTextColor(Color.rgb(55, 235, 128));
        }
    }

    private void setProgressWidth(long position, long duration) {
        if (progressFill == null || progressRail == null) return;
        int width = progressRail.getWidth();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) progressFill.getLayoutParams();
        // Fill width is width × position / duration, computed in long before the cast and clamped
        // to the rail; for example a 600 px rail at 30000 of 120000 ms gives 150 px. An unknown
        // duration or width gives 0.
        lp.width = duration > 0 && width > 0 ? Math.max(0, Math.min(width, (int) (width * position / duration))) : 0;
        progressFill.setLayoutParams(lp);
    }

    public final void updateProgress() {
        // While a drag is in progress the preview owns the labels and the bar.
        if (userSeeking) return;
        long position = 0;
        long duration = 0;
        if (controller != null) {
            position = Math.max(0, controller.getCurrentPosition());
            // Unknown or unset controller durations become 0 so the stored duration is used
            // instead.
            duration = controller.getDuration();
            if (!isValidDuration(duration)) duration = 0;
        }
        SharedPreferences prefs = getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE);
        if (duration <= 0) duration = Math.max(0, prefs.getLong("music_now_duration_ms", 0));
        // During DLNA the stored position is extrapolated by the wall-clock time since it was
        // stored, when playing; for example 60000 ms stored 4000 ms ago shows 64000 ms, capped at
        // the duration when that is known.
        if (prefs.getBoolean("music_dlna_active", false)) {
            position = Math.max(0, prefs.getLong("music_now_position_ms", 0L));
            long updated = prefs.getLong("music_now_updated_ms", 0L);
            if (prefs.getBoolean("music_now_playing", false) && updated > 0) {
                position += Math.max(0, System.currentTimeMillis() - updated);
            }
            if (duration > 0) position = Math.min(position, duration);
            showDlnaErrorIfNeeded(prefs);
        }
        // Badge and notice are refreshed here so the 500 ms ticker also keeps them current.
        updateDlnaBadge();
        updatePlaybackNotice(prefs);
        // A position of 0 falls back to the stored position, so at the very start of a track the
        // stored value is shown if one exists.
        if (position <= 0) position = Math.max(0, prefs.getLong("music_now_position_ms", 0L));
        if (elapsedView != null) elapsedView.setText(formatTime(position));
        // Remaining time is shown as a negative countdown, or "--:--" when the duration is
        // unknown.
        if (remainingView != null) remainingView.setText(duration > 0 ? "-" + formatTime(Math.max(0, duration - position)) : "--:--");
        setProgressWidth(position, duration);
    }

    /**
     * Same precedence as updateProgress: a valid controller duration, otherwise the stored one,
     * never negative; previewSeek uses it to scale touches.
     */
    private long currentDurationMs() {
        if (controller != null) {
            long duration = controller.getDuration();
            if (isValidDuration(duration)) return duration;
        }
        return Math.max(0, getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).getLong("music_now_duration_ms", 0));
    }

    private boolean isValidDuration(long value) {
        // Only positive, set durations count as known.
        return value > 0 && value != C.TIME_UNSET;
    }

    private void sendMusicAction(String action) {
        long now = SystemClock.elapsedRealtime();
        // Example: two taps on next 50 ms apart send one command, while next and then play/pause
        // 50 ms apart both go through. Dropped repeats are logged.
        if (TextUtils.equals(action, lastAction) && now - lastActionAtMs < 90) {
            LorvalorSupport.appendDebugLog(this, "music_ui_command_ignored", Strings.TextFormat.joinFields("action=", action, " reason=rapid_repeat"), null);
            return;
        }
        lastAction = action == null ? "" : action;
        lastActionAtMs = now;
        // Commands the controller handles get a refresh after 80 ms; the rest go to the service as
        // intents, and the refresh waits 180 ms.
        if (tryControllerAction(action)) {
            progressHandler.postDelayed(this::refreshAllState, 80);
            return;
        }
        Intent intent = new Intent(this, MusicPlaybackService.class);
        intent.setAction(action);
        startService(intent);
        progressHandler.postDelayed(this::refreshAllState, 180);
    }

    /**
     * Returns true only when the controller fully handled the command. Shuffle and repeat are not
     * matched and always go to the service. Stop calls controller.stop() and still returns false,
     * so the service also receives the stop intent. Errors are logged and fall back to the intent.
     */
    private boolean tryControllerAction(String action) {
        SharedPreferences prefs = getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE);
        boolean dlnaActive = prefs.getBoolean("music_dlna_active", false);
        if (controller == null || dlnaActive) return false;
        try {
            if (ACTION_TOGGLE_MUSIC.equals(action)) {
                if (controller.isPlaying()) controller.pause();
                else {
                    showPlaybackNotice("Riprendo audio...");
                    controller.play();
                }
                return true;
            }
            if (ACTION_NEXT_MUSIC.equals(action)) {
                // Without a next item the command is logged and still returns true, so no intent
                // is sent to the service.
                if (controller.hasNextMediaItem()) {
                    showPlaybackNotice("Cambio brano...");
                    controller.seekToNextMediaItem();
                    controller.play();
                } else LorvalorSupport.appendDebugLog(this, "music_ui_command_ignored", "action=next reason=no_next", null);
                return true;
            }
            if (ACTION_PREVIOUS_MUSIC.equals(action)) {
                showPlaybackNotice("Torno al brano precedente...");
                // Past 3 seconds into a track, or on the first item, "previous" restarts the
                // current track instead of moving back.
                if (controller.getCurrentPosition() > 3000 || !controller.hasPreviousMediaItem()) controller.seekTo(0);
                else controller.seekToPreviousMediaItem();
                controller.play();
                return true;
            }
            if (ACTION_STOP_MUSIC.equals(action)) controller.stop();
            return false;
        } catch (Exception e) {
            LorvalorSupport.appendDebugLog(this, "music_ui_controller_command_failed", Strings.TextFormat.startFields("action=", action, " error=").append(e.getMessage()).toString(), e);
            return false;
        }
    }

    /**
     * The seek is applied to the controller directly when playback is local, and the seek intent
     * with the position extra is always sent to the service as well; progress is refreshed 120 ms
     * later.
     */
    private void sendMusicSeek(long target) {
        long safeTarget = Math.max(0L, target);
        boolean dlnaActive = getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE).getBoolean("music_dlna_active", false);
        LorvalorSupport.appendDebugLog(this, "music_ui_seek", new StringBuilder("targetMs=").append(safeTarget).append(" dlnaActive=").append(dlnaActive).append(" controllerReady=").append(controller != null).toString(), null);
        if (controller != null && !dlnaActive) controller.seekTo(safeTarget);
        Intent intent = new Intent(this, MusicPlaybackService.class);
        intent.setAction(ACTION_SEEK_MUSIC);
        intent.putExtra(EXTRA_SEEK_POSITION_MS, safeTarget);
        startService(intent);
        progressHandler.postDelayed(this::updateProgress, 120);
    }

    /**
     * When DLNA is already connected this opens the manage dialog; otherwise it starts choosing a
     * device for the current track.
     */
    private void castCurrentTrack() {
        SharedPreferences prefs = getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE);
        boolean active = prefs.getBoolean("music_dlna_active", false);
        if (active) {
            showConnectedDlnaDialog();
            return;
        }
        startCastPickerForCurrentTrack(prefs);
    }

    private void startCastPickerForCurrentTrack(SharedPreferences prefs) {
        String title = prefs.getString("music_now_title", "Musica");
        String quality = prefs.getString("music_now_quality", "");
        String streamUrl = prefs.getString("music_now_stream_url", "");
        // Stored refs take precedence over the plain stream URL; with neither, only a toast is
        // shown.
        ArrayList<ChatTarget2> refs = MusicPlaybackService.deserializeTelegramRefs(
                prefs.getString("music_now_refs", ""));
        // Mette in pausa la riproduzione locale quando parte il cast.
        Runnable afterPrepare = () -> togglePlaybackIfPlaying(this, prefs);
        String mime = audioMimeFor(title, quality);
        if (!refs.isEmpty()) {
            TvStreamingSupport.prepareCastTelegram(this, title, mime, refs, afterPrepare);
        } else if (!TextUtils.isEmpty(streamUrl)) {
            TvStreamingSupport.prepareCastUri(this, title, mime, Uri.parse(streamUrl), afterPrepare);
        } else {
            Toast.makeText(this, "Nessuno stream audio disponibile per DLNA/Cast.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the controller's state when connected, otherwise the stored flag with a default of not
     * playing, and routes the toggle through sendMusicAction so the debounce and routing apply.
     */
    static void togglePlaybackIfPlaying(MusicPlayerActivity activity, SharedPreferences prefs) {
        MediaController current = activity.controller;
        if (current != null ? current.isPlaying() : prefs.getBoolean("music_now_playing", false)) {
            activity.sendMusicAction(ACTION_TOGGLE_MUSIC);
        }
    }

    private void showConnectedDlnaDialog() {
        SharedPreferences prefs = getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE);
        String name = prefs.getString("music_dlna_device_name", "DLNA");
        // Row 0 reopens the device picker and row 1 disconnects; onDlnaDialogChoice depends on
        // this order.
        String[] labels = new String[]{"Cambia dispositivo", "Disconnetti DLNA"};
        new AlertDialog.Builder(this)
                .setTitle(TextUtils.isEmpty(name) ? "DLNA connesso" : Strings.TextFormat.concatPair("DLNA · ", name))
                .setItems(labels, (dialog, which) -> onDlnaDialogChoice(prefs, dialog, which))
                .setNegativeButton("Chiudi", null)
                .show();
    }

    private void onDlnaDialogChoice(SharedPreferences prefs, DialogInterface dialog, int which) {
        if (which == 0) {
            startCastPickerForCurrentTrack(prefs);
        } else if (which == 1) {
            // The disconnect is asynchronous in the service, so the screen shows a notice and
            // rereads the stored state 300 ms later.
            Intent intent = new Intent(this, MusicPlaybackService.class);
            intent.setAction(ACTION_DISCONNECT_DLNA_MUSIC);
            startService(intent);
            showPlaybackNotice("Disconnessione DLNA...");
            progressHandler.postDelayed(this::onDlnaConnectionChanged, 300);
        }
    }

    /**
     * Rereads the stored state and refreshes the badge once the DLNA connection has changed.
     */
    private void onDlnaConnectionChanged() {
        refreshFromPrefs();
        updateDlnaBadge();
    }

    /**
     * Whole seconds only, with hours shown only when nonzero; for example 3725000 ms gives
     * "1:02:05", 65000 ms gives "1:05", and negative input gives "0:00". Locale.US keeps the
     * digits ASCII.
     */
    private String formatTime(long ms) {
        long sec = Math.max(0, ms / 1000);
        long h = sec / 3600;
        long min = (sec / 60) % 60;
        long s = sec % 60;
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, min, s);
        return String.format(Locale.US, "%d:%02d", min, s);
    }

    /**
     * Used for the content description and tooltip of the control buttons; unknown actions get a
     * generic label.
     */
    private String actionLabel(String action) {
        if (ACTION_SHUFFLE_MUSIC.equals(action)) return "Shuffle";
        if (ACTION_PREVIOUS_MUSIC.equals(action)) return "Brano precedente";
        if (ACTION_TOGGLE_MUSIC.equals(action)) return "Play / Pausa";
        if (ACTION_NEXT_MUSIC.equals(action)) return "Brano successivo";
        if (ACTION_REPEAT_MUSIC.equals(action)) return "Ripeti";
        if (ACTION_STOP_MUSIC.equals(action)) return "Stop";
        return "Comando musica";
    }

    private TextView secondaryLabel(String text, int gravity) {
        TextView value = new TextView(this);
        value.setText(text);
        value.setTextColor(Color.rgb(190, 202, 216));
        value.setTextSize(15);
        value.setGravity(gravity);
        return value;
    }

    /**
     * Three-stop vertical gradient whose third stop is always a fixed near-black, so the bottom
     * edge ends darker than either given color.
     */
    private GradientDrawable gradient(int top, int bottom) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, bottom, Color.rgb(1, 2, 5)});
        return drawable;
    }

    /**
     * A color of 0 gives a transparent fill, and the stroke is only drawn for a positive width.
     */
    private GradientDrawable rounded(int color, int radius, int strokeColor, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        if (strokeWidth > 0) drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    /**
     * Rounds to the nearest pixel; for example 24dp at density 2.625 gives 63.0 + 0.5, which
     * truncates to 63 px.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    // Bodies of the click (MusicPlayerClickListener, ClickListener), action (MusicPlayerTask2,
    // ActivityState, UiTaskRunnable), touch (ActivityTouchListener) and dialog
    // (DialogClickHandler2) task objects that hold the activity.
    static void onMoreClicked(MusicPlayerActivity activity, View view) { activity.showCurrentTrackActionsDialog(); }
    /**
     * Each static forwarder only calls the matching private instance method, so behavior changes
     * belong in those methods.
     */
    static void onCastButtonClicked(MusicPlayerActivity activity, View view) { activity.castCurrentTrack(); }
    static void onActionsRequested(MusicPlayerActivity activity, View view) { activity.showCurrentTrackActionsDialog(); }
    static void showActionsOnClick(MusicPlayerActivity activity, View view) { activity.showCurrentTrackActionsDialog(); }
    static void onAlbumLinkClicked(MusicPlayerActivity activity, View view) { activity.openCurrentAlbum(); }
    static void onAlbumTitleClicked(MusicPlayerActivity activity, View view) { activity.openCurrentAlbum(); }
    static void onAlbumArtClicked(MusicPlayerActivity activity, View view) { activity.openCurrentAlbum(); }
    static void onArtistClicked(MusicPlayerActivity activity, View view) { activity.openCurrentArtist(); }
    static void onAddToPlaylistClicked(MusicPlayerActivity activity, View view) { activity.showAddCurrentTrackDialog(); }
    static void onFavoriteClicked(MusicPlayerActivity activity, View view) { activity.toggleCurrentFavorite(); }
    static void onProgressTick(MusicPlayerActivity activity) { activity.updateProgress(); }
    static void refreshAllState(MusicPlayerActivity activity) { activity.refreshAllState(); }
    static void onFavoriteToggled(MusicPlayerActivity activity) { activity.toggleCurrentFavorite(); }
    static void onAddTrackClicked(MusicPlayerActivity activity) { activity.showAddCurrentTrackDialog(); }
    static void onOpenAlbumRequested(MusicPlayerActivity activity) { activity.openCurrentAlbum(); }
    static void onArtistOpened(MusicPlayerActivity activity) { activity.openCurrentArtist(); }
    static void onPlaylistsOpened(MusicPlayerActivity activity) { activity.openMusicPlaylists(); }
    static void onCastRequested(MusicPlayerActivity activity) { activity.castCurrentTrack(); }
    static void onStopClicked(MusicPlayerActivity activity) { activity.sendMusicAction(ACTION_STOP_MUSIC); }
    static void onControllerConnected(MusicPlayerActivity activity) { activity.onControllerConnected(); }
    static void refreshPlayerState(MusicPlayerActivity activity) { activity.updateProgress(); }
    static void onDlnaConnectionChanged(MusicPlayerActivity activity) { activity.onDlnaConnectionChanged(); }
    /**
     * Returns the instance result so the touch-consumption decision of onProgressTouch is kept.
     */
    static boolean onProgressTouch(MusicPlayerActivity activity, View view, MotionEvent event) { return activity.onProgressTouch(view, event); }
    static void showAddedToast(MusicPlayerActivity activity, String playlistName) { activity.showAddedToast(playlistName); }
    static void onPlaylistCreated(MusicPlayerActivity activity, AlertDialog dialog, String name) { activity.onPlaylistCreated(dialog, name); }
    static void onControlButtonClicked(MusicPlayerActivity activity, String action, View view) { activity.sendMusicAction(action); }
    /**
     * Passes along the preferences captured when the dialog was built, so both rows use the same
     * stored track data.
     */
    static void onDlnaDialogChoice(MusicPlayerActivity activity, SharedPreferences prefs, DialogInterface dialog, int which) { activity.onDlnaDialogChoice(prefs, dialog, which); }
}
