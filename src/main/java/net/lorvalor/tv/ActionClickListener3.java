/*
 * One click listener class serves several buttons; the int mode fixed at construction chooses the
 * behaviour, and four untyped Object slots change meaning with that mode. Modes 1, 2 and 3, and
 * any value other than 0 to 3, cast the slots to widget types and forward them to static handlers
 * on MainActivity or PlayerActivity. Mode 0 dismisses a dialog held in owner, then acts on the
 * cast choice held in second. A mismatch between mode and slot types is only caught as a
 * ClassCastException when the button is clicked.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public final class ActionClickListener3        implements View.OnClickListener {
        /**
         * Mode 0 is the cast-choice dialog and 1 to 3 are MainActivity forms. Any other value,
         * including the 4 set by the PlayerActivity constructor, reaches the save-input handler
         * through default.
         */
        public final int mode;
        public final Object owner;
        /**
         * The slot types are fixed per mode only by the casts in onClick; in mode 0, for example,
         * first must be an Activity, third a CastTarget and fourth a Runnable.
         */
        public final Object first;
        public final Object second;
        public final Object third;
        public final Object fourth;

        public ActionClickListener3(Object owner, Object first, Object second, Object third, Object fourth, int mode) {
            this.mode = mode;
            this.owner = owner;
            this.first = first;
            this.second = second;
            this.third = third;
            this.fourth = fourth;
        }

        /**
         * Typed constructor for the PlayerActivity save-input button. It always sets mode 4 and
         * takes fourth before third, the same order in which onClick passes them to
         * onSaveInputClick.
         */
        public ActionClickListener3(PlayerActivity owner, EditText first, SharedPreferences second, Runnable fourth, Runnable third) {
            this.mode = 4;
            this.owner = owner;
            this.first = first;
            this.second = second;
            this.fourth = fourth;
            this.third = third;
        }

        @Override
        public final void onClick(View view) {
            switch (this.mode) {
                default: {
                    PlayerActivity.onSaveInputClick((PlayerActivity)this.owner, (EditText)this.first, (SharedPreferences)this.second, (Runnable)this.fourth, (Runnable)this.third, view);
                    break;
                }
                case 3: {
                    MainActivity.onToggleViewGroupsClick((MainActivity)this.owner, (TextView)this.first, (Button)this.second, (View[])this.third, (View[])this.fourth, view);
                    break;
                }
                // In mode 0, owner is the AlertDialog that listed the choices and first is the
                // Activity. Dismissing comes first, so the dialog closes whichever branch runs
                // below, and errors from dismissing are ignored.
                case 0: {
                    try {
                        ((AlertDialog)this.owner).dismiss();
                    }
                    catch (Exception exception) {
                        // the dialog may already be gone
                    }
                    // The keywords are compared by calling equals on the constant, so a null or
                    // non-String second falls through to the type checks further down.
                    if ("stop".equals(this.second)) {
                        TvStreamingSupport.stopDlnaCast((Activity) this.first);
                        break;
                    }
                    if ("stop_google".equals(this.second)) {
                        CastHelper.stopCasting((Activity)this.first);
                        TvStreamingSupport.showToast((Activity)this.first, "Google Cast interrotto.");
                        break;
                    }
                    if ("google_cast".equals(this.second)) {
                        // Errors from connect are shown in an info dialog rather than rethrown; an
                        // exception with a null or empty message shows a fixed fallback text
                        // instead of an empty dialog.
                        try {
                            CastHelper.connect((Activity) this.first, (CastTarget) this.third, (Runnable) this.fourth);
                        }
                        catch (Exception exception) {
                            String string = exception.getMessage() == null ? "" : exception.getMessage();
                            TvStreamingSupport.showInfoDialog((Activity)this.first, TextUtils.isEmpty((CharSequence)string) ? "Google Cast non disponibile su questo dispositivo." : string);
                        }
                        break;
                    }
                    if ("external".equals(this.second)) {
                        TvStreamingSupport.openStreamFromInfo((Activity) this.first, (CastTarget) this.third);
                        break;
                    }
                    // An EndpointGroup choice opens a diagnostics dialog. It shows the local host,
                    // or a placeholder when that is empty, and the group's note. It then adds
                    // either network advice when no endpoint was found, or one describe() line per
                    // CastGroup followed by a closing note.
                    if (this.second instanceof EndpointGroup) {
                        EndpointGroup endpointGroup = (EndpointGroup) this.second;
                        // The dialog is only built while the activity is not finishing, because
                        // showing an AlertDialog on a finishing activity can fail.
                        if (!((Activity)this.first).isFinishing() && endpointGroup != null) {
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append("IP locale: ").append(TextUtils.isEmpty((CharSequence)endpointGroup.host) ? "non rilevato" : endpointGroup.host).append('\n').append(endpointGroup.note).append('\n');
                            if (endpointGroup.endpoints.isEmpty()) {
                                stringBuilder.append("\nControlla che TV e telefono siano sulla stessa rete, che Cast/DLNA sia attivo e che il router non blocchi multicast/client Wi-Fi.");
                            } else {
                                // endpoints is cast to ArrayList<CastGroup>; an element of any
                                // other type throws ClassCastException during this loop.
                                for (CastGroup castGroup : (ArrayList<CastGroup>)endpointGroup.endpoints) {
                                    stringBuilder.append("\n").append(castGroup.describe());
                                }
                                stringBuilder.append("\n\nNota: gli endpoint Google Cast/DIAL raggiunti via IP richiedono comunque che Android li annunci nel selettore Cast ufficiale.");
                            }
                            new AlertDialog.Builder((Activity)this.first).setTitle((CharSequence)"Diagnostica trasmissione").setMessage((CharSequence)stringBuilder.toString()).setPositiveButton((CharSequence)"OK", null).show();
                        }
                        break;
                    }
                    // Any other value of second ends the click here, with no action beyond the
                    // dismissal above.
                    if (!(this.second instanceof MediaMetadata4)) break;
                    MediaMetadata4 dlnaDevice = (MediaMetadata4)this.second;
                    TvStreamingSupport.showToast((Activity)this.first, "Invio a " + dlnaDevice.title + "...");
                    // A MediaMetadata4 choice shows a toast first, then runs DlnaPlayTask mode 0
                    // on a new named thread, so the network request stays off the UI thread.
                    new Thread(new DlnaPlayTask(dlnaDevice, (CastTarget)this.third, (Activity)this.first, (Runnable)this.fourth), "lorvalor-cast-dlna-play").start();
                    break;
                }
                case 1: {
                    MainActivity.onSubmitWithProgressClick((MainActivity) this.owner, (EditText) this.first, (TextView) this.second, (Button) this.third, (ProgressBar) this.fourth, view);
                    break;
                }
                case 2: {
                    MainActivity.onSavePreferenceClick((MainActivity) this.owner, (SharedPreferences) this.first, (EditText) this.second, (Button) this.third, (TextView) this.fourth, view);
                }
            }
        }
    }
