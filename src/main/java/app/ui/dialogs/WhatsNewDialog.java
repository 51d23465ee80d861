/*
 * Shows release notes once per installed version. The seen flag is keyed in the default shared
 * preferences as keyPrefix plus the package version code. showDialog reads a raw text resource,
 * turns each newline into two HTML line breaks, and shows the result with clickable links. Showing
 * the dialog does not set the flag; callers must call markSeen to suppress it for this version.
 * After an update the version code changes, the new key reads false, and the notes appear again.
 */
package app.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;

import com.garretra.cameraautotimestamp.R;
import app.util.BitmapUtils;
import app.util.MediaFileUtils;

public class WhatsNewDialog {
    // The seen flag is stored per version code.
    public static String keyPrefix = "whatsnew_";
    private AlertDialog dialog;
    private Context context;

    public WhatsNewDialog(Context context) {
        this.context = context;
    }

    private PackageInfo getPackageInfo() {
        PackageInfo packageInfo = null;
        try {
            // Only versionCode is read from the returned package info.
            packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.GET_ACTIVITIES);
            return packageInfo;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return packageInfo;
        }
    }

    public void markSeen() {
        PackageInfo aPackageInfo = null;
        try {
            aPackageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // With versionCode 42 the stored key becomes whatsnew_42.
        String key = keyPrefix + aPackageInfo.versionCode;
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        prefsEditor.putBoolean(key, true);
        prefsEditor.commit();
    }

    public void show(String title, String positiveLabel, int rawResource, DialogInterface.OnClickListener callback) {
        showWithColor(title, positiveLabel, rawResource, callback, this.context.getResources().getColor(R.color.emerald_color));
    }

    public void showWithColor(String title, String positiveLabel, int rawResource, DialogInterface.OnClickListener callback, int safeColor) {
        showDialog(title, positiveLabel, rawResource, callback, safeColor, R.style.AppCompatLightEmeraldDialog);
    }

    public void showDialog(String title, String positiveLabel, int rawResource, DialogInterface.OnClickListener callback, int safeColor, int themeResId) {
        if (shouldShow()) {
            // A raw line "Fixed crash" followed by "New theme" becomes "Fixed crash<br/><br/>New
            // theme". Html.fromHtml ignores plain newlines, so the breaks keep each line as its
            // own paragraph.
            String whatsNew = MediaFileUtils.readRawResource(this.context, rawResource).replace("\n", "<br/><br/>");
            TextView myMessage = new TextView(this.context);
            myMessage.setText(Html.fromHtml(whatsNew));
            myMessage.setMovementMethod(LinkMovementMethod.getInstance());
            myMessage.setClickable(true);
            int vPadding = (int) BitmapUtils.dpToPx(10.0f, this.context);
            int hPadding = (int) BitmapUtils.dpToPx(24.0f, this.context);
            // Bottom padding is twice the top: 20 dp against 10 dp, with 24 dp on both sides.
            myMessage.setPadding(hPadding, vPadding, hPadding, vPadding * 2);
            // Only the caller's callback is attached and nothing here calls markSeen, so closing
            // the dialog by itself does not record the version as seen.
            this.dialog = new AlertDialog.Builder(this.context, themeResId).setTitle(title).setView(myMessage).setPositiveButton(positiveLabel, callback).create();
            this.dialog.show();
        }
    }

    public boolean shouldShow() {
        // Uses the same key scheme as markSeen, so both depend on the same keyPrefix and
        // versionCode.
        String key = keyPrefix + getPackageInfo().versionCode;
        return !PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean(key, false);
    }
}
