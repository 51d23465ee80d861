/*
 * Shows a non-cancelable license agreement until the user accepts it, and remembers acceptance as
 * a boolean in the default shared preferences. The text comes from a raw HTML resource and is
 * shown in a padded TextView with clickable links. Accepting stores the flag, dismisses the
 * dialog, then notifies the optional AcceptListener. Declining finishes the host activity.
 * shouldShow is the same check that showDialog uses, so callers can query it without showing
 * anything.
 */
package app.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;

import com.garretra.cameraautotimestamp.R;
import app.util.BitmapUtils;
import app.util.MediaFileUtils;
import resources.ResourceStrings;

public class EulaDialog {
    private String keyPrefix = "eula_";
    /**
     * The key is the prefix plus a fixed suffix. Replacing the suffix gives a key that reads as
     * false for everyone, so every user is asked again.
     */
    private final String acceptedKey = (this.keyPrefix + "20130601");
    private AcceptListener acceptListener;
    private Activity activity;

    public EulaDialog(Activity activity) {
        this.activity = activity;
    }

    public void setAcceptListener(AcceptListener acceptListener) {
        this.acceptListener = acceptListener;
    }

    public void show() {
        showWithColor(this.activity.getResources().getColor(R.color.emerald_color));
    }

    public void showWithColor(int safeColor) {
        showDialog(safeColor, R.style.AppCompatLightEmeraldDialog);
    }

    public void showDialog(int safeColor, int themeResId) {
        // If the agreement was already accepted, nothing is built or shown and the listener is not
        // called.
        if (shouldShow()) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
            String eulaText = MediaFileUtils.readRawResource(this.activity, R.raw.eula);
            TextView eulaView = new TextView(this.activity);
            eulaView.setText(Html.fromHtml(eulaText));
            eulaView.setMovementMethod(LinkMovementMethod.getInstance());
            eulaView.setClickable(true);
            // Padding is 24 dp on both sides and 10 dp at top and bottom, converted to pixels for
            // the current screen density.
            int margin = (int) BitmapUtils.dpToPx(24.0f, this.activity);
            int padding = (int) BitmapUtils.dpToPx(10.0f, this.activity);
            eulaView.setPadding(margin, padding, margin, padding);
            new AlertDialog.Builder(this.activity, themeResId).setTitle(ResourceStrings.getString(R.string.eula_title)).setCancelable(false).setView(eulaView).setPositiveButton(ResourceStrings.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(EulaDialog.this.acceptedKey, true);
                    // The flag is committed before the listener runs, so code reacting to
                    // acceptance already sees shouldShow return false.
                    editor.commit();
                    dialog.dismiss();
                    if (EulaDialog.this.acceptListener != null) {
                        EulaDialog.this.acceptListener.onAccepted();
                    }
                }
            }).setNegativeButton(ResourceStrings.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                // Declining the EULA closes the activity.
                public void onClick(DialogInterface d, int whichButton) {
                    EulaDialog.this.activity.finish();
                }
            }).create().show();
        }
    }

    public boolean shouldShow() {
        return !PreferenceManager.getDefaultSharedPreferences(this.activity).getBoolean(this.acceptedKey, false);
    }
}
