/*
 * Part of a playback screen that drives one of two engines: Media3 ExoPlayer, or LibVLC when
 * compatibilityModeActive is set. It builds the pickers for audio and subtitle tracks, the chapter
 * and info dialogs and the player menu, and routes each picker through one shared list dialog. It
 * also handles the Library Bot gate after access errors, the MTProto phone, code and 2FA dialogs,
 * cast toggling, and saving the resume position when the screen goes to the background. Most
 * branches check compatibilityModeActive first and then the matching engine field for null, and
 * shared state such as rawMtprotoDialog and libraryBotDialog is reused across calls.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import org.videolan.libvlc.MediaPlayer;

public class PlayerActivity extends Activity {
  /**
   * Bound to the main looper, so the delayed hide of the VLC controls runs on the UI thread and
   * can be cancelled via removeCallbacks.
   */
  final Handler progressHandler = new Handler(Looper.getMainLooper());
  private ExoPlayer player;
  FrameLayout vlcControls;
  TextView overlay;
  private View progressBarView;
  private Uri currentCastUri;
  TextView nextOverlay;
  View nextPanel;
  private boolean controllerVisible = true;
  /**
   * Filled by refreshPlayerChapters before each use in showChaptersDialog; the list is reused, not
   * replaced.
   */
  private final ArrayList<ValueLabel> playerChapters = new ArrayList<>();
  boolean compatibilityModeActive;
  private boolean rawMtprotoLoginInProgress;
  /**
   * Telegram refs for the current item; showCastOptions prefers them over currentCastUri when both
   * are set.
   */
  private ArrayList<ChatTarget2> currentCastRefs = new ArrayList<>();
  String currentCastTitle = "";
  String currentCastMime = "";
  private long mediaId;
  boolean diagnosticsOverlayVisible;
  private MediaPlayer vlcPlayer;
  private InfoPanel playerInfoPanel;
  private Runnable hideVlcControlsRunnable;
  private String vlcActiveUrl = "";
  /**
   * Holds whichever MTProto dialog was shown last; the intro, code, password and error dialogs
   * each overwrite it.
   */
  private AlertDialog rawMtprotoDialog;
  /**
   * Kept so a repeated access error does not stack a second Library Bot dialog while one is
   * showing; cleared if building the dialog throws.
   */
  private AlertDialog libraryBotDialog;
  private boolean releasedForBackgroundResume;
  /**
   * Written by snapshotBackgroundResumeIfNeeded together with the two fields around it; never
   * negative, because the position is clamped at 0.
   */
  private long backgroundResumePositionMs;
  private boolean backgroundResumeWasPlaying;
  private boolean externalOpenIntent;
  boolean ended;
  int currentBackendTdlibUnsafeParts;
  String currentBackendReason = "";
  private boolean backgroundAudioEnabled = true;
  String mediaType = "";

  /**
   * True only when background audio is enabled, the ExoPlayer exists, playback has not ended, the
   * activity is not finishing, and mediaType equals "track" ignoring case. The default empty
   * mediaType gives false, and LibVLC playback never qualifies because only player is checked.
   */
  private boolean shouldKeepAudioInBackground() {
    if (!backgroundAudioEnabled) {
      return false;
    }
    if (player == null || ended || isFinishing()) {
      return false;
    }
    return "track".equalsIgnoreCase(mediaType);
  }

  /**
   * labels and actions must be built in step so each label's position matches its action's
   * position; every caller appends them in pairs.
   */
  private void showChoiceDialog(
    String title,
    ArrayList<String> labels,
    ArrayList<Runnable> actions
  ) {
    new AlertDialog.Builder(this)
      .setTitle(title)
      .setItems(labels.toArray(new String[0]), new DialogItemHandler(actions, 1))
      .show();
  }

  /**
   * Does nothing unless an engine is active. In LibVLC mode it shows position, duration and source
   * URL; otherwise it writes one line per track in every Media3 track group. A group of two audio
   * formats gives two "Audio: ..." lines.
   */
  private void showInfoDialog() {
    if (!isPlaybackEngineActive()) {
      return;
    }
    StringBuilder info = new StringBuilder();
    String streamFacts = buildStreamFacts(true);
    if (!TextUtils.isEmpty(streamFacts)) {
      info.append("Streaming:\n").append(streamFacts).append("\n\n");
    }
    if (compatibilityModeActive) {
      info.append("Player: LibVLC interno\n");
      info.append("Posizione: ").append(formatClock(currentPlaybackPositionMs())).append(" / ").append(formatClock(currentPlaybackDurationMs())).append("\n");
      info.append("Sorgente: ").append(safeUrl(vlcActiveUrl)).append('\n');
    } else if (player != null) {
      ListIterator<Tracks.Group> groups = player.getCurrentTracks().getGroups().listIterator(0);
      while (groups.hasNext()) {
        Tracks.Group group = groups.next();
        // Type 1 is labelled Audio, 3 Sottotitoli and 2 Video; any other type falls back to
        // Traccia.
        String kindLabel =
          group.getType() == 1 ? "Audio" :
            group.getType() == 3 ? "Sottotitoli" :
              group.getType() == 2 ? "Video" : "Traccia";
        for (int i = 0; i < group.length; i++) {
          info.append(kindLabel).append(": ").append(formatLabel(group.getTrackFormat(i), group.getType())).append('\n');
        }
      }
    }
    AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this)
      .setTitle("Qualit\u00e0 / Info")
      .setMessage(info.length() == 0 ? "Nessuna informazione traccia disponibile." : info.toString());
    // A null label leaves AlertDialog without a neutral button, so Benchmark appears only when
    // Telegram refs exist. DialogShowListener is attached after creation and receives the dialog
    // itself.
    String neutralLabel = (currentCastRefs == null || currentCastRefs.isEmpty())
      ? null
      : "Benchmark";
    Dialog dialog = infoBuilder
      .setNeutralButton(neutralLabel, null)
      .setPositiveButton("OK", null)
      .create();
    dialog.setOnShowListener(new DialogShowListener(this, dialog, 2));
    dialog.show();
  }

  final void showLibraryBotRequiredDialog(
    MediaMeta resolvedMeta,
    final ArrayList<ChatTarget2> refs,
    final String castTitle,
    final String castMime,
    List<Long> missingChecked,
    PlaybackException error
  ) {
    // A null meta becomes MediaMeta.EMPTY, so the bot name is read from meta.title without a null
    // check. An empty cleaned name ends with an overlay. A bot already accepted on this device
    // skips the dialog and requests the stream at once.
    MediaMeta meta = resolvedMeta == null ? MediaMeta.EMPTY : resolvedMeta;
    final String bot = cleanBotUsername(meta.title);
    if (TextUtils.isEmpty(bot)) {
      showOverlay("Stream diretto non disponibile e Bot Librerie non configurato.");
      return;
    }
    if (isLibraryBotAccepted(bot)) {
      showOverlay("Uso il Bot Librerie @" + bot + " per lo stream...");
      requestLibraryBotAndPlay(meta, refs, castTitle, castMime);
      return;
    }
    if(libraryBotDialog != null && libraryBotDialog.isShowing()) return;

    // The pending gate is saved before the dialog is shown, so it is recorded even if the user
    // leaves without answering.
    savePendingLibraryBotGate(bot);
    String message = "Per fare stream accedi al bot @" + bot + ".";
    showOverlay(message);
    // The log reuses meta fields under other labels: originalTitle as command, startMs as
    // resolvedItem and durationMs as library. A null missingChecked or error is logged as 0 or
    // empty.
    LorvalorSupport.appendDebugLog(
      this,
      "player_library_bot_required",
      "mediaId=" + mediaId + " bot=@" + bot + " command=" + safe(meta.originalTitle) + " resolvedItem=" + meta.startMs + " library=" + meta.durationMs + " missingCount=" + (missingChecked == null ? 0 : missingChecked.size()) + " error=" + safe(error == null ? "" : error.getMessage()),
      null
    );
    try {
      final MediaMeta finalMeta = meta;
      libraryBotDialog = new AlertDialog.Builder(this)
        .setTitle("Bot Librerie richiesto")
        .setMessage("Per fare stream accedi al bot @" + bot + ".\n\nPremi OK per registrarti e ricevere i file in chat privata. Da questo dispositivo non ti verra' piu' richiesto per questo bot.")
        .setPositiveButton("OK", (dialog, which) -> handleLibraryBotRequiredOk(
          bot, finalMeta, refs, castTitle, castMime, dialog, which))
        .setNegativeButton("Chiudi app", new DialogClickListener2(this, 0))
        .create();
      libraryBotDialog.setOnDismissListener(new DismissListener(this, 3));
      libraryBotDialog.setOnCancelListener(new CancelDispatcher(this, 0));
      libraryBotDialog.show();
    } catch (Exception error4) {
      // Clearing the reference keeps the isShowing guard from blocking a later attempt, and the
      // overlay tells the user to reopen the content instead.
      libraryBotDialog = null;
      LorvalorSupport.appendDebugLog(this, "player_library_bot_dialog_failed", safe(error4.getMessage()), error4);
      showOverlay("Per fare stream accedi al bot @" + bot + ".\nRiapri il contenuto e conferma la registrazione.");
    }
  }

  /**
   * nextPanel wins when present; nextOverlay is used only when nextPanel is null, and with neither
   * nothing happens.
   */
  final void showNextPanel() {
    if (nextPanel != null) {
      nextPanel.setVisibility(View.VISIBLE);
    } else if (nextOverlay != null) {
      nextOverlay.setVisibility(View.VISIBLE);
    }
  }

  /**
   * overlay is used without a null check, so this must only run after the views are set up.
   * bringToFront keeps the text above the video surface, and every message is also written to the
   * debug log with the player state.
   */
  final void showOverlay(String text) {
    overlay.setText(text);
    overlay.setVisibility(View.VISIBLE);
    overlay.bringToFront();
    LorvalorSupport.appendDebugLog(this, "player_overlay", playerStateLine(safe(text)), null);
  }

  private void showPlaybackFailureDialog(
    PlaybackException error,
    final ArrayList<ChatTarget2> refs,
    final String castTitle,
    final String castMime,
    final String castUrl
  ) {
    String message = userFacingPlaybackError(error);
    AlertDialog dialog = new AlertDialog.Builder(this)
      .setTitle("Errore riproduzione")
      .setMessage(message)
      .setPositiveButton("Riprova", new InputDialogListener(this, refs, castTitle, castMime, castUrl))
      .setNegativeButton("Torna indietro", new DialogClickListener2(this, 1))
      .create();
    dialog.setOnShowListener(new DialogShowListener3(dialog, 1));
    dialog.show();
  }

  private void showPlayerChoiceDialog(
    final ArrayList<ChatTarget2> refs,
    final String castTitle,
    final String castMime
  ) {
    Dialog playerChoiceDialog = new AlertDialog.Builder(this)
      .setTitle("Player")
      .setMessage("Come vuoi aprire questo contenuto?")
      .setPositiveButton("Player interno", new DialogClickListener2(this, 2))
      .setNeutralButton("Compatibilita'", new DialogClickListener2(this, 3))
      .setNegativeButton("Indietro", new DialogClickListener2(this, 4))
      .create();
    // Back/cancel has its own CancelDispatcher, separate from the Indietro button's listener.
    playerChoiceDialog.setOnCancelListener(new CancelDispatcher(this, 1));
    playerChoiceDialog.show();
  }

  /**
   * Silently does nothing while the info panel does not exist.
   */
  private void showPlayerInfoPanel(boolean play, String title) {
    if (playerInfoPanel != null) {
      playerInfoPanel.showInfo(title, play);
    }
  }

  private void showPlayerMenu() {
    ArrayList<String> labels = new ArrayList<>();
    ArrayList<Runnable> actions = new ArrayList<>();
    labels.add("Lingua audio");
    actions.add(new PlayerCommand(this, 7));
    labels.add("Sottotitoli");
    actions.add(new PlayerCommand(this, 12));
    // Toggle labels reflect the state at the moment the menu is built; the menu has to be reopened
    // to see the new state.
    labels.add(isPlayerInfoPanelVisible() ? "Nascondi scheda contenuto" : "Mostra scheda contenuto");
    actions.add(new PlayerCommand(this, 13));
    labels.add("Capitoli");
    actions.add(new PlayerCommand(this, 15));
    labels.add("Informazioni stream");
    actions.add(new PlayerCommand(this, 19));
    labels.add(diagnosticsOverlayVisible ? "Nascondi diagnostica" : "Mostra diagnostica");
    actions.add(new PlayerCommand(this, 21));
    showChoiceDialog("Menu player", labels, actions);
  }

  private void showRawMtprotoCodeDialog(
    String phone,
    final Runnable afterLogin,
    final Runnable fallback
  ) {
    LinearLayout body = rawDialogBody();
    // The phone number is passed through redactPhone before it is displayed.
    body.addView(rawDialogText("Codice inviato a " + redactPhone(phone) + "."));
    final EditText input = rawDialogInput("", "Codice MTProto");
    input.setInputType(InputType.TYPE_CLASS_NUMBER);
    body.addView(input, rawDialogFieldLp());
    // All three buttons are created with null listeners. PlayerDialogShowListener receives the
    // code field and both callbacks once the dialog is shown, with mode 0 here and 1 in the 2FA
    // dialog.
    rawMtprotoDialog = new AlertDialog.Builder(this)
      .setTitle("Codice MTProto")
      .setView(body)
      .setPositiveButton("Conferma", null)
      .setNeutralButton("Continua con TDLib", null)
      .setNegativeButton("Annulla", null)
      .create();
    rawMtprotoDialog.setOnShowListener(new PlayerDialogShowListener(this, input, afterLogin, fallback, 0));
    rawMtprotoDialog.show();
  }

  private void showRawMtprotoError(String message, final Runnable fallback) {
    // Clearing the in-progress flag lets a later login attempt start again after this failure.
    rawMtprotoLoginInProgress = false;
    LinearLayout body = rawDialogBody();
    body.addView(rawDialogText(message + "\n\nPuoi riprovare dalle Impostazioni oppure continuare con TDLib come fallback."));
    rawMtprotoDialog = new AlertDialog.Builder(this)
      .setTitle("MTProto non connesso")
      .setView(body)
      .setPositiveButton("Continua con TDLib", new IndexedDialogClickListener(2, fallback))
      .setNegativeButton("Indietro", new DialogClickListener2(this, 5))
      .create();
    rawMtprotoDialog.show();
  }

  private void showRawMtprotoIntroDialog(
    final StreamDescriptor stream,
    final ArrayList<ChatTarget2> refs,
    String title,
    final Runnable afterLogin,
    final Runnable fallback
  ) {
    // The saved phone pre-fills the field. prefs is passed on to the show handler together with
    // the phone field and both callbacks.
    final SharedPreferences prefs = getSharedPreferences("lorvalor_tv_settings", MODE_PRIVATE);
    String savedPhone = prefs.getString("telegram_phone", "");
    LinearLayout body = rawDialogBody();
    body.addView(rawDialogText(
      "Connettiti ad MTProto per fruire film in 4K.\n\n" +
        "File: " + safeTitle(title) + "\n" +
        "Flusso stimato: " + stream.requiredMbps + " Mbps\n" +
        "Parti raw pronte: " + stream.rawReadyParts + "/" + stream.parts +
        "\n\nTDLib resta disponibile come fallback, ma per questi file e' meglio preparare la sessione raw prima del play."
    ));
    final EditText phone = rawDialogInput(savedPhone, "Telefono Telegram, es. +39...");
    phone.setInputType(InputType.TYPE_CLASS_PHONE);
    body.addView(phone, rawDialogFieldLp());
    rawMtprotoDialog = new AlertDialog.Builder(this)
      .setTitle("MTProto 4K")
      .setView(body)
      .setPositiveButton("Invia codice", null)
      .setNeutralButton("Continua con TDLib", null)
      .setNegativeButton("Indietro", null)
      .create();
    rawMtprotoDialog.setOnShowListener(dialog -> handleRawMtprotoIntroShown(
      phone, prefs, afterLogin, fallback, dialog));
    rawMtprotoDialog.show();
  }

  private void showRawMtprotoPasswordDialog(final Runnable afterLogin, final Runnable fallback) {
    LinearLayout body = rawDialogBody();
    body.addView(rawDialogText("Questo account richiede la password 2FA Telegram anche per MTProto."));
    final EditText input = rawDialogInput("", "Password 2FA Telegram");
    // Masks the 2FA password as it is typed.
    input.setTransformationMethod(PasswordTransformationMethod.getInstance());
    body.addView(input, rawDialogFieldLp());
    rawMtprotoDialog = new AlertDialog.Builder(this)
      .setTitle("Password 2FA MTProto")
      .setView(body)
      .setPositiveButton("Conferma", null)
      .setNeutralButton("Continua con TDLib", null)
      .setNegativeButton("Annulla", null)
      .create();
    rawMtprotoDialog.setOnShowListener(new PlayerDialogShowListener(this, input, afterLogin, fallback, 1));
    rawMtprotoDialog.show();
  }

  /**
   * LibVLC mode has its own dialog. With no ExoPlayer nothing opens. The list is never empty
   * because the "off" entry always comes first, before the type-3 text tracks.
   */
  private void showSubtitleDialog() {
    if (compatibilityModeActive) {
      showVlcSubtitleDialog();
      return;
    }
    if (player == null) {
      return;
    }
    ArrayList<String> labels = new ArrayList<>();
    ArrayList<Runnable> actions = new ArrayList<>();
    labels.add("Sottotitoli disattivati");
    actions.add(new PlayerCommand(this, 6));
    appendTrackOptions(3, labels, actions);
    showChoiceDialog("Sottotitoli", labels, actions);
  }

  /**
   * In compatibility mode only audio (type 1) is handled; other types only show an overlay. In
   * ExoPlayer mode an empty result gets a placeholder entry, so the dialog always has something to
   * show.
   */
  private void showTrackDialog(int trackType) {
    if (compatibilityModeActive) {
      if (trackType == 1) {
        showVlcAudioDialog();
      } else {
        showOverlay("Traccia non gestita in modalita' compatibilita'.");
      }
      return;
    }
    if (player == null) {
      return;
    }
    ArrayList<String> labels = new ArrayList<>();
    ArrayList<Runnable> actions = new ArrayList<>();
    appendTrackOptions(trackType, labels, actions);
    if (labels.isEmpty()) {
      labels.add("Nessuna traccia disponibile");
      actions.add(new NoTrackPlaceholder.Action(2));
    }
    showChoiceDialog(trackType == 1 ? "Lingua audio" : "Tracce", labels, actions);
  }

  private void showVlcAudioDialog() {
    if (vlcPlayer == null) {
      showOverlay("LibVLC non e' ancora pronto.");
      return;
    }
    MediaPlayer.TrackDescription[] tracks;
    try {
      tracks = vlcPlayer.getAudioTracks();
    } catch (Exception e) {
      showOverlay("Tracce audio LibVLC non leggibili:\n" + safe(e.getMessage()));
      return;
    }
    ArrayList<String> labels = new ArrayList<>();
    ArrayList<Runnable> actions = new ArrayList<>();
    // Each track whose id equals the selected id gets a check mark. A track without a name falls
    // back to "Audio <id>", so an unnamed id 2 shows as "Audio 2". Null entries are skipped.
    int selected = vlcPlayer.getAudioTrack();
    if (tracks != null) {
      for (MediaPlayer.TrackDescription track : tracks) {
        if (track == null) {
          continue;
        }
        String prefix = track.id == selected ? "\u2713 " : "";
        labels.add(prefix + firstNonEmpty(track.name, "Audio " + track.id));
        actions.add(new PlayerIndexedTask(this, track.id, 1));
      }
    }
    if (labels.isEmpty()) {
      labels.add("Nessuna traccia audio disponibile");
      actions.add(new NoTrackPlaceholder.Action(1));
    }
    showChoiceDialog("Lingua audio", labels, actions);
  }

  /**
   * Each call restarts the 5-second hide timer by removing the previous runnable first. Calls at 0
   * s and 3 s therefore hide the controls at 8 s, not at 5 s.
   */
  private void showVlcControlsTemporarily() {
    if (!compatibilityModeActive || vlcControls == null) {
      return;
    }
    setVlcControlsVisible(true);
    updateVlcControls();
    if(hideVlcControlsRunnable != null) progressHandler.removeCallbacks(hideVlcControlsRunnable);
    hideVlcControlsRunnable = new PlayerTickRunnable(this, 2);
    progressHandler.postDelayed(hideVlcControlsRunnable, 5000L);
  }

  private void showVlcSubtitleDialog() {
    if (vlcPlayer == null) {
      showOverlay("LibVLC non e' ancora pronto.");
      return;
    }
    MediaPlayer.TrackDescription[] tracks;
    try {
      tracks = vlcPlayer.getSpuTracks();
    } catch (Exception e) {
      showOverlay("Sottotitoli LibVLC non leggibili:\n" + safe(e.getMessage()));
      return;
    }
    ArrayList<String> labels = new ArrayList<>();
    ArrayList<Runnable> actions = new ArrayList<>();
    int selected = vlcPlayer.getSpuTrack();
    // The fixed "off" entry is checked when the selected SPU id is negative. Negative track ids
    // are skipped below, so this is the only "off" choice in the list.
    labels.add(selected < 0 ? "\u2713 Sottotitoli disattivati" : "Sottotitoli disattivati");
    actions.add(new PlayerCommand(this, 1));
    if (tracks != null) {
      for (MediaPlayer.TrackDescription track : tracks) {
        if (track == null || track.id < 0) {
          continue;
        }
        String prefix = track.id == selected ? "\u2713 " : "";
        labels.add(prefix + firstNonEmpty(track.name, "Sottotitolo " + track.id));
        actions.add(new PlayerIndexedTask(this, track.id, 0));
      }
    }
    showChoiceDialog("Sottotitoli", labels, actions);
  }

  /**
   * The snapshot is skipped, and the released flag cleared, when finishing, rotating, ended,
   * opened from an external intent, without a stream URL or Telegram refs, or with no active
   * engine.
   */
  private void snapshotBackgroundResumeIfNeeded() {
    if (isFinishing() || isChangingConfigurations() || ended || externalOpenIntent) {
      releasedForBackgroundResume = false;
      return;
    }
    if ((TextUtils.isEmpty(getIntent().getStringExtra("stream_url")) && readTelegramRefs().isEmpty()) || !isPlaybackEngineActive()) {
      releasedForBackgroundResume = false;
      return;
    }
    backgroundResumePositionMs = Math.max(0L, currentPlaybackPositionMs());
    backgroundResumeWasPlaying = isCurrentPlaybackPlaying();
    releasedForBackgroundResume = true;
    // Writing the position into the launch intent means rebuilding playback from the same intent
    // starts there. A negative position is stored as 0.
    getIntent().putExtra("resume_position_ms", backgroundResumePositionMs);
    LorvalorSupport.appendDebugLog(this, "player_background_resume_snapshot", "positionMs=" + backgroundResumePositionMs + " playing=" + backgroundResumeWasPlaying + " title=" + safeTitle(getIntent().getStringExtra("title")), null);
  }

  /**
   * Focus inside the info panel never triggers the preview. With ExoPlayer controls focused, the
   * activity takes the key only on the progress bar, or when the item is not seekable but its
   * duration is known. For example, a seekable item with focus on a play button returns false and
   * the controller gets the key. In LibVLC mode, focus inside visible VLC controls also returns
   * false.
   */
  private boolean shouldHandleActivityRemoteSeekPreview() {
    View focusedView = getCurrentFocus();
    if (isPlayerInfoPanelFocus(focusedView)) {
      return false;
    }
    if (!compatibilityModeActive && controllerVisible && isExoControllerFocus(focusedView)) {
      boolean progressFocused = focusedView == progressBarView
        || isDescendantOf(focusedView, androidx.media3.ui.R.id.exo_progress);
      boolean seekable = player != null && player.isCurrentMediaItemSeekable();
      boolean knownDuration = currentPlaybackDurationMs() > 0L;
      return progressFocused || (!seekable && knownDuration);
    }
    return !compatibilityModeActive
      || vlcControls == null
      || vlcControls.getVisibility() != View.VISIBLE
      || !isDescendantOf(focusedView, vlcControls);
  }

  final boolean shouldUseLibraryBotAfterPlaybackError(
    PlaybackException error,
    ArrayList<ChatTarget2> refs
  ) {
    // Missing error or refs, TDLib-unsafe parts, and codec or container errors all rule the bot
    // out. Timeouts and connection failures are excluded too, so only errors that look like a
    // Telegram access denial switch to the bot.
    if (error == null || refs == null || refs.isEmpty()) {
      return false;
    }
    if (currentBackendTdlibUnsafeParts > 0 || (currentBackendReason != null && currentBackendReason.startsWith("TDLIB_UNSAFE_PARTS"))) {
      return false;
    }
    if (isCodecOrContainerUnsupported(error)) {
      return false;
    }
    return error.errorCode != PlaybackException.ERROR_CODE_TIMEOUT
      && error.errorCode != PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
      && error.errorCode != PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
      && isLikelyTelegramAccessDenied(error);
  }

  private void showAdaptiveRawCacheGuardOverlay(
    long bufferedAheadMs,
    double requiredMbps,
    double rawMbps
  ) {
    // Buffered time is shown in whole seconds and clamped at 0: 12500 ms shows as 12 s, and -3000
    // ms as 0 s. The target shown is always 55 s.
    long bufferedAheadSeconds = Math.max(0L, bufferedAheadMs / 1000L);
    long targetSeconds = Math.max(1L, 55L);
    showOverlay("Precarico 4K adattivo...\nBuffer " + bufferedAheadSeconds + "s / " + targetSeconds
      + "s\nRete " + fmt1(rawMbps) + " MB/s, richiesti " + fmt1(requiredMbps) + " MB/s");
  }

  private void showCastOptions() {
    // While a DLNA cast is running with a pending stream and this screen has no refs or URI of its
    // own, the action stops the cast instead of starting one.
    if(TvStreamingSupport.dlnaDevice != null && TvStreamingSupport.pendingStream != null && (currentCastRefs == null || currentCastRefs.isEmpty()) && currentCastUri == null) {
      TvStreamingSupport.stopDlnaCast(this);
      return;
    }
    PlayerCommand whenReady = new PlayerCommand(this, 0);
    // Telegram refs take precedence; the URI path is used only when there are no refs. Both paths
    // get the same whenReady command.
    if (currentCastRefs != null && !currentCastRefs.isEmpty()) {
      TvStreamingSupport.prepareCastTelegram(this, currentCastTitle, currentCastMime, currentCastRefs, whenReady);
      return;
    }
    if (currentCastUri != null) {
      TvStreamingSupport.prepareCastUri(this, currentCastTitle, currentCastMime, currentCastUri, whenReady);
      return;
    }
    showOverlay("Nessuno stream pronto da trasmettere.");
  }

  private void showChaptersDialog() {
    refreshPlayerChapters();
    // At least two chapters are required. The current chapter gets a check mark, and each entry
    // shows its label and start time.
    if (playerChapters.size() < 2) {
      showOverlay("Capitoli non disponibili: durata video non ancora letta.");
      return;
    }
    int currentIndex = currentChapterIndex();
    ArrayList<String> labels = new ArrayList<>();
    ArrayList<Runnable> actions = new ArrayList<>();
    for (int i = 0; i < playerChapters.size(); i++) {
      ValueLabel chapter = playerChapters.get(i);
      String prefix = i == currentIndex ? "\u2713 " : "";
      labels.add(prefix + chapter.label + "  \u00b7  " + formatClock(chapter.offsetMs));
      actions.add(new ActionRunnable2(this, chapter, 22));
    }
    showChoiceDialog("Capitoli", labels, actions);
  }
}
