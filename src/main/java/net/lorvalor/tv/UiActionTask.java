/*
 * Runnable that holds up to five untyped values plus an integer kind. On run, it casts the values
 * to whatever that kind expects and performs one UI or casting action. The constructors store
 * their arguments into the fields in different orders, so each field's meaning depends on both the
 * constructor and the kind. A mismatch surfaces only as a ClassCastException inside run. Kinds 0
 * and 2 register a stream and start device discovery, kind 1 builds the cast chooser dialog, and
 * kinds 10 to 13 report Trakt results. The rest forward to static MainActivity or PlayerActivity
 * methods.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.Session;

import java.util.ArrayList;
import java.util.List;

public final class UiActionTask implements Runnable {
    /**
     * Selects the branch in run. Only the PlayerActivity constructor fixes it (to 14); the other
     * constructors take it from the caller.
     */
    public final int kind;
    /**
     * Usually the activity itself. Kinds 10 to 13 instead expect a Trakt callback object that
     * holds the activity.
     */
    public final Object host;
    public final Object subject;
    public final Object payload;
    public final Object callback;
    public final Object label;

    /**
     * The argument order differs from the field order: statusText goes to payload and detail goes
     * to callback.
     */
    public UiActionTask(MainActivity activity, Object subject, String label, TextView statusText, Object detail, int kind) {
        this.kind = kind;
        this.host = activity;
        this.subject = subject;
        this.label = label;
        this.payload = statusText;
        this.callback = detail;
    }

    /**
     * Same mapping as the first constructor, statusText to payload and detail to callback. Here
     * host may be any object, which the Trakt kinds need.
     */
    public UiActionTask(Object host, Object subject, TextView statusText, TextView detail, String label, int kind) {
        this.kind = kind;
        this.host = host;
        this.subject = subject;
        this.payload = statusText;
        this.callback = detail;
        this.label = label;
    }

    /**
     * Always kind 14. The URI goes to payload, the intent to callback and the tag to label,
     * matching the casts in the kind 14 branch.
     */
    public UiActionTask(PlayerActivity activity, ResolvedPlaybackSource request, Intent recoveryIntent, Uri uri, String tag) {
        this.kind = 14;
        this.host = activity;
        this.subject = request;
        this.callback = recoveryIntent;
        this.payload = uri;
        this.label = tag;
    }

    /**
     * General form whose argument order follows the field names directly.
     */
    public UiActionTask(Object host, Object label, Object subject, Object payload, Object callback, int kind) {
        this.kind = kind;
        this.host = host;
        this.label = label;
        this.subject = subject;
        this.payload = payload;
        this.callback = callback;
    }

    /**
     * Maps streams to payload, detail to label, serverUrl to subject and the last object to
     * callback, the layout the kind 2 branch reads.
     */
    public UiActionTask(Activity activity, List streams, String detail, String serverUrl, Object uri, int kind) {
        this.kind = kind;
        this.host = activity;
        this.payload = streams;
        this.label = detail;
        this.subject = serverUrl;
        this.callback = uri;
    }

    @Override
    public final void run() {
        // All kinds from 0 to 14 have a case. Any other value falls to the default branch.
        switch (kind) {
            case 0:
                try {
                    // Registers the URI under label and subject with the shared LocalStreamServer.
                    // Device discovery then starts with the returned CastTarget and the callback
                    // Runnable.
                    LocalStreamServer server = LocalStreamServer.getInstance(((Activity) host));
                    CastTarget castUrl = server.registerUriStream((Uri) payload, (String) label, (String) subject);
                    TvStreamingSupport.discoverCastDevices(((Activity) host), castUrl, (Runnable) callback);
                } catch (Exception castEx) {
                    Log.w("LorvalorCast", "prepare uri cast failed", castEx);
                    String castMsg = castEx.getMessage();
                    LorvalorSupport.appendDebugLog(((Activity) host), "cast_prepare_uri_failed", castMsg == null ? "" : castMsg, castEx);
                    TvStreamingSupport.runOnUiThread(((Activity) host), new PlayerErrorMessageTask((Activity) host, castEx, 1));
                }
                break;
            case 4:
                MainActivity.bindSpinnerRows(
                        (MainActivity) host,
                        (Spinner) label,
                        (ArrayList) subject,
                        (LinearLayout) payload,
                        (List) callback
                );
                break;
            case 5:
                MainActivity.bindMediaItemRows((MainActivity) host, (MediaEntry) label, (LinearLayout) subject, (LinearLayout) payload, (TextView) callback);
                break;
            case 7:
                MainActivity.bindUserList((MainActivity) host, (List<MediaEntry>) payload, (String) label, (String) subject, (UserEntry) callback);
                break;
            case 9:
                MainActivity.bindEditableList((MainActivity) host, (ArrayList) subject, (EditText) payload, (TextView) callback, (String) label);
                break;
            case 13: {
                // Here host is a TraktAuthCallback, not an activity. The link status is read from
                // TraktSyncManager when the task runs.
                MainActivity mainActivity = ((TraktAuthCallback) host).activity;
                TraktAccount account = TraktSyncManager.getInstance(mainActivity).getConnectionStatus();
                // On success, the dialog in subject is closed if it is still showing, and the
                // settings surface is opened. payload is optional and is updated only when it is a
                // TextView.
                if (account.linked) {
                    Dialog dialog = (AlertDialog) subject;
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (payload instanceof TextView) {
                        ((TextView) payload).setText("Trakt collegato: " + account.getDisplayLabel());
                    }
                    mainActivity.showSettingsSurface();
                } else {
                    // On failure, the text comes from label, or from a fixed fallback when label
                    // is empty. callback must be a TextView, and its text is copied into payload
                    // when payload is a TextView.
                    String fallback = (String) label;
                    ((TextView) callback).setText("Errore: " + mainActivity.firstNonEmpty(fallback, "non riesco a collegare Trakt"));
                    if (payload instanceof TextView) {
                        ((TextView) payload).setText(((TextView) callback).getText());
                    }
                }
                break;
            }
            case 2:
                try {
                    LocalStreamServer server = LocalStreamServer.getInstance(((Activity) host));
                    CastTarget castUrl2 = server.registerTelegramStream((ArrayList) payload, (String) label, (String) subject);
                    TvStreamingSupport.discoverCastDevices(((Activity) host), castUrl2, (Runnable) callback);
                } catch (Exception cast2Ex) {
                    Log.w("LorvalorCast", "prepare telegram cast failed", cast2Ex);
                    String cast2Msg = cast2Ex.getMessage();
                    LorvalorSupport.appendDebugLog(((Activity) host), "cast_prepare_telegram_failed", cast2Msg == null ? "" : cast2Msg, cast2Ex);
                    TvStreamingSupport.runOnUiThread(((Activity) host), new PlayerErrorMessageTask((Activity) host, cast2Ex, 4));
                }
                break;
            case 1:
                // Kind 1 builds the cast chooser. It stops early for a finishing activity, so no
                // dialog is created for it.
                Activity activity = (Activity) host;
                if (activity.isFinishing()) {
                    break;
                }
                TvStreamingSupport.dismissProgressDialog();
                // labels and actions are parallel lists. Button i shows labels[i] and hands
                // actions[i] to its click listener, so every add must come in a pair.
                ArrayList<String> labels = new ArrayList<String>();
                ArrayList<Object> actions = new ArrayList<Object>();
                // The stop option appears only when a DLNA device and a pending stream are both
                // set in TvStreamingSupport.
                if (TvStreamingSupport.dlnaDevice != null && TvStreamingSupport.pendingStream != null) {
                    labels.add("Interrompi trasmissione attuale");
                    actions.add("stop");
                }
                boolean castSessionActive = false;
                // Any Throwable from the Cast framework is swallowed and counts as no active
                // session.
                try {
                    CastContext ctx = CastContext.getSharedInstance(activity.getApplicationContext());
                    Session session = ctx.getSessionManager().getCurrentCastSession();
                    castSessionActive = session != null && session.isConnected();
                } catch (Throwable ignored) {
                }
                if (castSessionActive) {
                    labels.add("Interrompi Google Cast / Chromecast");
                    actions.add("stop_google");
                }
                boolean castAvailable = false;
                // getSharedInstance is called only as a probe. If it throws, the Google Cast
                // option is left out entirely.
                try {
                    CastContext.getSharedInstance(activity.getApplicationContext());
                    castAvailable = true;
                } catch (Throwable castInitEx) {
                    castInitEx.getMessage();
                }
                EndpointGroup group = (EndpointGroup) label;
                ArrayList googleCastEndpoints = group.endpoints;
                if (castAvailable) {
                    // When endpoints were detected, the label gains a second line listing them. A
                    // two-line label later gets a taller button.
                    String googleLabel = googleCastEndpoints.isEmpty() ? "Google Cast / Chromecast" : "Google Cast / Chromecast\nRilevati: " + group.describeEndpoints();
                    labels.add(googleLabel);
                    actions.add("google_cast");
                }
                ArrayList hosts = (ArrayList) subject;
                // Each DLNA host becomes its own option, with the host object itself as the
                // action.
                for (Object dlnaHost : hosts) {
                    labels.add(((MediaMetadata4) dlnaHost).fullTitle());
                    actions.add(dlnaHost);
                }
                // The diagnostics option carries the whole endpoint group as its action. The
                // external-player option is always added last.
                labels.add("Diagnostica rete trasmissione");
                actions.add(group);
                labels.add("Apri stream con player esterno");
                actions.add("external");
                boolean hasDlnaHosts = hosts.size() > 0;
                StringBuilder sb = new StringBuilder();
                // The intro picks one of three messages: hosts found, no hosts but Cast usable, or
                // neither. It then appends the device name if present, followed by either the
                // reachable Cast endpoints or the group's note.
                if (hasDlnaHosts) {
                    sb.append("Seleziona un dispositivo trovato sulla rete locale.");
                } else if (castAvailable) {
                    sb.append("Nessun renderer DLNA trovato. Puoi aprire il selettore Google Cast oppure un player esterno.");
                } else {
                    sb.append("Nessun renderer DLNA trovato. Puoi aprire lo stream con un player compatibile.");
                }
                String deviceName = group.host;
                if (!TextUtils.isEmpty(deviceName)) {
                    sb.append("\n\nDispositivo: ").append(deviceName);
                }
                if (!googleCastEndpoints.isEmpty()) {
                    sb.append("\nCast/DIAL raggiungibile via IP: ").append(group.describeEndpoints());
                    sb.append("\nSe il selettore Google Cast resta vuoto, di solito e' discovery/multicast della rete, non lo stream Lorvalor.");
                } else {
                    sb.append("\n").append(group.note);
                }
                String intro = sb.toString();
                ScrollView scrollView = new ScrollView(activity);
                LinearLayout content = new LinearLayout(activity);
                content.setOrientation(LinearLayout.VERTICAL);
                int padding = TvStreamingSupport.dpToPx(activity, 18);
                content.setPadding(padding, TvStreamingSupport.dpToPx(activity, 10), padding, TvStreamingSupport.dpToPx(activity, 12));
                scrollView.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                TextView textView = new TextView(activity);
                textView.setText(intro == null ? "" : intro);
                textView.setTextSize(14.0F);
                textView.setTextColor(-1643792);
                textView.setPadding(0, 0, 0, TvStreamingSupport.dpToPx(activity, 12));
                content.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The dialog is created before the buttons so each click listener can receive it.
                // It is shown only after every button has been added.
                Dialog dialog = new AlertDialog.Builder(activity).setTitle("Trasmetti").setView(scrollView).setNegativeButton("Chiudi", null).create();
                for (int index = 0; index < labels.size(); ++index) {
                    String optionLabel = labels.get(index);
                    Object action = actions.get(index);
                    Button button = new Button(activity);
                    button.setAllCaps(false);
                    button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    button.setText(optionLabel);
                    button.setTextSize(14.0F);
                    button.setSingleLine(false);
                    button.setMinHeight(0);
                    button.setMinimumHeight(0);
                    button.setFocusable(true);
                    button.setPadding(TvStreamingSupport.dpToPx(activity, 14), 0, TvStreamingSupport.dpToPx(activity, 14), 0);
                    // Buttons are 52 dp tall, or 66 dp when the label contains a line break, as
                    // the Google Cast option with detected endpoints does.
                    int height = TvStreamingSupport.dpToPx(activity, optionLabel != null && optionLabel.contains("\n") ? 66 : 52);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                    params.setMargins(0, 0, 0, TvStreamingSupport.dpToPx(activity, 8));
                    content.addView(button, params);
                    // In this branch, payload must be the CastTarget and callback a Runnable. The
                    // trailing 0 is passed as the listener's kind.
                    button.setOnClickListener(new ActionClickListener3(dialog, activity, action, (CastTarget) payload, (Runnable) callback, 0));
                }
                dialog.setOnShowListener(new DialogShowListener4(content, 0));
                dialog.show();
                break;
            case 12: {
                // Kind 12 reports a finished sync. The message goes to up to two optional
                // TextViews, any ProgressBar is made determinate at 100 of 100, and a toast is
                // shown.
                TraktSyncCallback dependencies = (TraktSyncCallback) host;
                MainActivity mainActivity = dependencies.owner;
                TraktAccount result = (TraktAccount) label;
                String done = "Sincronizzazione Trakt completata. Coda: " + result.pendingCount + ".";
                if (subject instanceof TextView) {
                    ((TextView) subject).setText(done);
                }
                if (payload instanceof ProgressBar) {
                    ProgressBar progress = (ProgressBar) payload;
                    progress.setIndeterminate(false);
                    progress.setMax(100);
                    progress.setProgress(100);
                }
                if (callback instanceof TextView) {
                    ((TextView) callback).setText(done);
                }
                Toast.makeText(mainActivity, done, Toast.LENGTH_LONG).show();
                // After the user-state refresh, a MainTaskDispatcher of kind 6 is posted on
                // mainActivity.main to run 800 ms later.
                mainActivity.refreshAfterUserStateChange();
                mainActivity.main.postDelayed(new MainTaskDispatcher(mainActivity, 6), 800L);
                break;
            }
            case 10: {
                TraktSyncCallback dependencies = (TraktSyncCallback) host;
                MainActivity mainActivity = dependencies.owner;
                // Kind 10 shows label, or subject when label is empty, in both views. Either view
                // may be null and is then skipped.
                String message = mainActivity.firstNonEmpty((String) label, (String) subject);
                TextView statusText = (TextView) payload;
                if (statusText != null) {
                    statusText.setText(message);
                }
                TextView detailText = (TextView) callback;
                if (detailText != null) {
                    detailText.setText(message);
                }
                break;
            }
            case 3:
                MainActivity.bindMediaItemList((MainActivity) host, (MediaEntry) label, (LinearLayout) subject, (TextView) payload, (List<MediaEntry>) callback);
                break;
            case 6:
                MainActivity.bindAccountButton((MainActivity) host, (Account) subject, (String) label, (Button) payload, (CharSequence) callback);
                break;
            case 8:
                MainActivity.bindFileEntryStatus((MainActivity) host, (Button) subject, (String) label, (TextView) payload, (FileEntry2) callback);
                break;
            case 11: {
                MainActivity mainActivity = ((TraktSyncCallback) host).owner;
                // Kind 11 reports a failed sync. The status view gets the message, the progress
                // bar is hidden, and the problem view is filled and made visible. Each view is
                // skipped when null.
                String errorMessage = mainActivity.firstNonEmpty((String) label, "errore sconosciuto");
                String problemPhrase = "Sincronizzazione Trakt non completata: " + errorMessage;
                TextView view = (TextView) subject;
                if (view != null) {
                    view.setText(problemPhrase);
                }
                ProgressBar progress = (ProgressBar) payload;
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }
                TextView problem = (TextView) callback;
                if (problem != null) {
                    problem.setText(problemPhrase);
                    problem.setVisibility(View.VISIBLE);
                }
                Toast.makeText(mainActivity, problemPhrase, Toast.LENGTH_LONG).show();
                break;
            }
            case 14: {
                PlayerActivity playerActivity = (PlayerActivity) host;
                ResolvedPlaybackSource request = (ResolvedPlaybackSource) subject;
                Intent recoveryIntent = (Intent) callback;
                Uri playbackUri = (Uri) payload;
                String playbackUrl = (String) label;
                // Forwards the fields in the order the kind 14 constructor stored them.
                PlayerActivity.dispatchMaybeResolveEmbyExternalBeforePlayback(playerActivity, request, recoveryIntent, playbackUri, playbackUrl);
                break;
            }
            default:
                // Expects payload to be an ArrayList and label, subject and callback to be
                // Strings.
                PlayerActivity.runScheduleAviSeekRecovery(
                        (PlayerActivity) host,
                        (ArrayList) payload,
                        (String) label,
                        (String) subject,
                        (String) callback
                );
                break;
        }
    }
}
