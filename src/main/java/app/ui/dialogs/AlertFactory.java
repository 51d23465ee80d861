/*
 * Builds single-button alerts through DialogUtils.showDialogWithButtons. The given text is the
 * only button label, and null is passed for the second label and the custom view.
 */
package app.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import app.util.DialogUtils;

public class AlertFactory {
    Context context;

    public AlertFactory(Context context) {
        this.context = context;
    }

    public AlertDialog createAlert(String title, String msg, String none) {
        // This listener does nothing, so pressing the button runs no app code.
        return DialogUtils.showDialogWithButtons(this.context, title, msg, none, null, null, Integer.MIN_VALUE, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }, null);
    }

    public AlertDialog createAlertWithListener(String title, String msg, String none, DialogInterface.OnClickListener listener) {
        return DialogUtils.showDialogWithButtons(this.context, title, msg, none, null, null, Integer.MIN_VALUE, listener, null);
    }
}
