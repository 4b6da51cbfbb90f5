/*
 * Click listener for a settings form. It keeps references to the form's inputs, labels, save
 * button and progress bar, plus two SharedPreferences, and hands them all to
 * MainActivity.saveSettingsFromForm when clicked. It reads no widget values and writes no
 * preferences itself, and because the static method gets the live widgets, it sees their state at
 * click time rather than at construction. The constructor and the call list the same references in
 * the same order, and that order must match the static method's parameter list. Many neighbouring
 * parameters share a type, so a swapped pair still compiles but crosses two settings.
 */
package net.lorvalor.tv;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

public final class SettingsSaveListener2 implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * Stored by reference, not copied, so changes the caller makes to the array later are seen
     * when the form is saved.
     */
    public final int[] ids;
    /**
     * First of two SharedPreferences references; the other, secondaryPrefs, is passed after
     * tokenField, and the static method tells them apart only by position.
     */
    public final SharedPreferences prefs;

    public final EditText hostField;
    public final CheckBox secureCheck;
    public final CheckBox autoCheck;
    public final android.widget.Spinner qualitySpinner;
    public final CheckBox subtitlesCheck;
    public final CheckBox audioCheck;
    public final CheckBox resumeCheck;

    public final EditText portField;
    public final EditText tokenField;

    public final SharedPreferences secondaryPrefs;
    public final CheckBox notifyCheck;
    public final CheckBox vibrateCheck;
    public final CheckBox debugCheck;
    public final CheckBox logCheck;
    public final CheckBox cacheCheck;
    public final EditText timeoutField;
    public final EditText retryField;
    /**
     * statusText, hintText, titleText and summaryText are TextViews mixed in among the inputs;
     * each is forwarded in its own position like every other reference.
     */
    public final TextView statusText;
    public final EditText bufferField;
    public final TextView hintText;
    public final CheckBox proxyCheck;
    public final EditText proxyField;
    public final CheckBox ipv6Check;
    public final CheckBox dnsCheck;
    public final CheckBox httpsCheck;
    public final CheckBox http2Check;
    public final CheckBox keepAliveCheck;

    /**
     * userField and passField, like tokenField and apiHashField, hold the widgets rather than
     * their text, so no entered value is copied into this object.
     */
    public final EditText userField;
    public final EditText passField;

    public final EditText apiIdField;
    public final EditText apiHashField;
    public final EditText langField;
    public final CheckBox fastStartCheck;

    public final android.widget.Spinner rateSpinner;
    public final CheckBox seekCheck;
    public final CheckBox jumpCheck;
    public final CheckBox scanCheck;
    public final CheckBox thumbCheck;
    public final CheckBox hdrCheck;
    public final CheckBox extraCheck;

    public final CheckBox surroundCheck;
    public final android.widget.Spinner themeSpinner;
    public final EditText widthField;
    public final EditText heightField;
    public final EditText fpsField;
    public final EditText bitrateField;
    public final TextView titleText;

    public final TextView summaryText;
    public final Button saveButton;
    public final ProgressBar progressBar;

    /**
     * Only stores each reference. Nothing is validated, so a null widget is kept and passed on as
     * is.
     */
    public SettingsSaveListener2(MainActivity activity, int[] ids, SharedPreferences prefs, EditText hostField, CheckBox secureCheck, CheckBox autoCheck, android.widget.Spinner qualitySpinner, CheckBox subtitlesCheck, CheckBox audioCheck, CheckBox resumeCheck, EditText portField, EditText tokenField, SharedPreferences secondaryPrefs, CheckBox notifyCheck, CheckBox vibrateCheck, CheckBox debugCheck, CheckBox logCheck, CheckBox cacheCheck, EditText timeoutField, EditText retryField, TextView statusText, EditText bufferField, TextView hintText, CheckBox proxyCheck, EditText proxyField, CheckBox ipv6Check, CheckBox dnsCheck, CheckBox httpsCheck, CheckBox http2Check, CheckBox keepAliveCheck, EditText userField, EditText passField, EditText apiIdField, EditText apiHashField, EditText langField, CheckBox fastStartCheck, android.widget.Spinner rateSpinner, CheckBox seekCheck, CheckBox jumpCheck, CheckBox scanCheck, CheckBox thumbCheck, CheckBox hdrCheck, CheckBox extraCheck, CheckBox surroundCheck, android.widget.Spinner themeSpinner, EditText widthField, EditText heightField, EditText fpsField, EditText bitrateField, TextView titleText, TextView summaryText, Button saveButton, ProgressBar progressBar) {
        // Assignment order has no effect, since nothing here reads another field.
        this.activity = activity;
        this.ids = ids;
        this.prefs = prefs;
        this.hostField = hostField;
        this.secureCheck = secureCheck;
        this.autoCheck = autoCheck;
        this.qualitySpinner = qualitySpinner;
        this.subtitlesCheck = subtitlesCheck;
        this.audioCheck = audioCheck;
        this.resumeCheck = resumeCheck;
        this.portField = portField;
        this.tokenField = tokenField;
        this.secondaryPrefs = secondaryPrefs;
        this.notifyCheck = notifyCheck;
        this.vibrateCheck = vibrateCheck;
        this.debugCheck = debugCheck;
        this.logCheck = logCheck;
        this.cacheCheck = cacheCheck;
        this.timeoutField = timeoutField;
        this.retryField = retryField;
        this.statusText = statusText;
        this.bufferField = bufferField;
        this.hintText = hintText;
        this.proxyCheck = proxyCheck;
        this.proxyField = proxyField;
        this.ipv6Check = ipv6Check;
        this.dnsCheck = dnsCheck;
        this.httpsCheck = httpsCheck;
        this.http2Check = http2Check;
        this.keepAliveCheck = keepAliveCheck;
        this.userField = userField;
        this.passField = passField;
        this.apiIdField = apiIdField;
        this.apiHashField = apiHashField;
        this.langField = langField;
        this.fastStartCheck = fastStartCheck;
        this.rateSpinner = rateSpinner;
        this.seekCheck = seekCheck;
        this.jumpCheck = jumpCheck;
        this.scanCheck = scanCheck;
        this.thumbCheck = thumbCheck;
        this.hdrCheck = hdrCheck;
        this.extraCheck = extraCheck;
        this.surroundCheck = surroundCheck;
        this.themeSpinner = themeSpinner;
        this.widthField = widthField;
        this.heightField = heightField;
        this.fpsField = fpsField;
        this.bitrateField = bitrateField;
        this.titleText = titleText;
        this.summaryText = summaryText;
        this.saveButton = saveButton;
        this.progressBar = progressBar;
    }

    /**
     * Every click re-sends the same captured objects; since the fields are final, one listener
     * instance stays tied to one form for its lifetime.
     */
    @Override
    public void onClick(View v) {
        // The clicked view v is appended after every captured reference, so the handler also
        // receives the view that was clicked, which need not be saveButton.
        MainActivity.saveSettingsFromForm(activity, ids, prefs, hostField, secureCheck, autoCheck, qualitySpinner, subtitlesCheck, audioCheck, resumeCheck, portField, tokenField, secondaryPrefs, notifyCheck, vibrateCheck, debugCheck, logCheck, cacheCheck, timeoutField, retryField, statusText, bufferField, hintText, proxyCheck, proxyField, ipv6Check, dnsCheck, httpsCheck, http2Check, keepAliveCheck, userField, passField, apiIdField, apiHashField, langField, fastStartCheck, rateSpinner, seekCheck, jumpCheck, scanCheck, thumbCheck, hdrCheck, extraCheck, surroundCheck, themeSpinner, widthField, heightField, fpsField, bitrateField, titleText, summaryText, saveButton, progressBar, v);
    }
}
