/*
 * Shows a cancelable rating prompt whose inflated layout holds five image buttons, and records
 * under prefKey in the default shared preferences that the user has answered. Any of the five
 * buttons dismisses the alert and stores the flag. The first three then show a feedback toast, and
 * the last two open the app's store listing. showDialog never reads the flag, so callers must
 * check prefKey themselves before calling it. Cancelling or pressing back closes the prompt
 * without saving.
 */
package app.ui.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;

import com.garretra.cameraautotimestamp.R;
import resources.ResourceStrings;

public class RateDialog {
    private Context context;
    private String packageName;
    private String prefKey;

    public RateDialog(Context context, String packageName, String prefKey) {
        this.context = context;
        this.packageName = packageName;
        this.prefKey = prefKey;
    }

    /**
     * Writes true under prefKey synchronously. Every one of the five buttons calls this, which is
     * what marks the prompt as answered.
     */
    private void saveDismissed() {
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        prefsEditor.putBoolean(this.prefKey, true);
        prefsEditor.commit();
    }

    public void show() {
        showWithColor(this.context.getResources().getColor(R.color.emerald_color));
    }

    public void showWithColor(int safeColor) {
        showDialog(safeColor, R.style.AppCompatLightEmeraldDialog);
    }

    public void showDialog(int safeColor, int themeResId) {
        View view = View.inflate(this.context, R.layout.rate_dialog, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.context, themeResId);
        builder.setCancelable(true);
        if (view != null) {
            builder.setView(view);
        }
        builder.setTitle(ResourceStrings.getString(R.string.rate_title));
        builder.setMessage(ResourceStrings.getString(R.string.rate_message));
        builder.setCancelable(true);
        // This listener is empty, so choosing this option saves nothing and the prompt can appear
        // again.
        builder.setNegativeButton(ResourceStrings.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // The alert is created before the buttons are wired so their listeners can capture it and
        // dismiss it.
        final AlertDialog alert = builder.create();
        // All five button IDs must exist in the inflated layout. findViewById returns null for a
        // missing one, and setting its listener would then throw.
        final ImageButton ratingButton1 = view.findViewById(R.id.rateButton1);
        final ImageButton ratingButton2 = view.findViewById(R.id.rateButton2);
        final ImageButton ratingButton3 = view.findViewById(R.id.rateButton3);
        final ImageButton marketButton = view.findViewById(R.id.rateButton4);
        final ImageButton marketButton2 = view.findViewById(R.id.rateButton5);
        // The first three buttons only show a toast; the last two open the store page.
        ratingButton1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                alert.dismiss();
                Toast.makeText(RateDialog.this.context, R.string.feedback_toast, Toast.LENGTH_LONG).show();
                RateDialog.this.saveDismissed();
            }
        });
        ratingButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                alert.dismiss();
                Toast.makeText(RateDialog.this.context, R.string.feedback_toast, Toast.LENGTH_LONG).show();
                RateDialog.this.saveDismissed();
            }
        });
        ratingButton3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                alert.dismiss();
                Toast.makeText(RateDialog.this.context, R.string.feedback_toast, Toast.LENGTH_LONG).show();
                RateDialog.this.saveDismissed();
            }
        });
        marketButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                alert.dismiss();
                // The flag is saved before the launch, so it is kept whether or not a store app
                // opens.
                RateDialog.this.saveDismissed();
                try {
                    // The market scheme is tried first. If no installed app handles it,
                    // ActivityNotFoundException switches to the web details page for the same
                    // package name.
                    RateDialog.this.context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + RateDialog.this.packageName)));
                } catch (ActivityNotFoundException e) {
                    RateDialog.this.context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + RateDialog.this.packageName)));
                }
            }
        });
        marketButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Same flow as the previous button: dismiss, save, then open the store page with
                // the web fallback.
                alert.dismiss();
                RateDialog.this.saveDismissed();
                try {
                    RateDialog.this.context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + RateDialog.this.packageName)));
                } catch (ActivityNotFoundException e) {
                    RateDialog.this.context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + RateDialog.this.packageName)));
                }
            }
        });
        alert.show();
    }
}
