/*
 * Shows an informational alert until the user opts out, using a boolean in the default shared
 * preferences under prefKey as the "don't show again" flag. Callers construct it, set title and
 * message, then call a show method. The two shorter show methods fill in the default color and
 * theme and pass them to showDialog. showDialog does nothing once the flag is true. On OK the flag
 * is written either every time (saveAlways) or only when the inflated checkbox is ticked, then the
 * optional onOkListener runs and the dialog closes.
 */
package app.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import androidx.appcompat.app.AlertDialog;

import com.garretra.cameraautotimestamp.R;

public class ShowOnceDialog {
    private String prefKey;
    private String title;
    private String message;
    private Context context;
    /**
     * When true, the checkbox view is never attached and the first OK press permanently suppresses
     * the dialog.
     */
    private boolean saveAlways = false;
    private DialogInterface.OnClickListener onOkListener = null;

    public ShowOnceDialog(String prefKey, Context context, boolean saveAlways) {
        this.prefKey = prefKey;
        this.context = context;
        this.saveAlways = saveAlways;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void showDefault(boolean isCancelable) {
        showWithColor(isCancelable, this.context.getResources().getColor(R.color.emerald_color));
    }

    public void showWithColor(boolean isCancelable, int safeColor) {
        showDialog(isCancelable, safeColor, R.style.AppCompatLightEmeraldDialog);
    }

    public void showDialog(boolean isCancelable, int safeColor, int themeResId) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // A key that was never written reads as false, so the dialog appears on first use.
        if (!prefs.getBoolean(this.prefKey, false)) {
            View view = View.inflate(this.context, R.layout.checkbox_dialog, null);
            final CheckBox checkBox = view.findViewById(R.id.checkbox);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context, themeResId);
            builder.setTitle(this.title);
            builder.setMessage(this.message);
            builder.setCancelable(isCancelable);
            // Without saveAlways the user decides via the checkbox whether the dialog shows again.
            if (!this.saveAlways) {
                builder.setView(view);
            }
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor;
                    if (!ShowOnceDialog.this.saveAlways) {
                        // The checkbox is read only at click time, so ticking it and then
                        // cancelling leaves the flag unset and the dialog will appear again.
                        if (checkBox.isChecked()) {
                            editor = prefs.edit();
                            editor.putBoolean(ShowOnceDialog.this.prefKey, true);
                            // commit writes synchronously, so the flag is stored before the
                            // caller's listener runs.
                            editor.commit();
                        }
                        if (ShowOnceDialog.this.onOkListener != null) {
                            ShowOnceDialog.this.onOkListener.onClick(dialog, which);
                        }
                    } else {
                        editor = prefs.edit();
                        editor.putBoolean(ShowOnceDialog.this.prefKey, true);
                        editor.commit();
                        if (ShowOnceDialog.this.onOkListener != null) {
                            ShowOnceDialog.this.onOkListener.onClick(dialog, which);
                        }
                    }
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }
}
