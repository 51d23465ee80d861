/*
 * Thin wrappers over DialogUtils for two-button confirmation dialogs with no custom view.
 * showOkCancel looks up both labels through ResourceStrings and passes a theme. The other two
 * methods take labels from the caller and call showDialogWithButtons. Where the caller gives no
 * second listener, an empty one is passed, so the second button runs no app code.
 */
package app.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import app.util.DialogUtils;
import resources.ResourceStrings;

public class MessageDialogs {
    Context context;

    public MessageDialogs(Context context) {
        this.context = context;
    }

    public void showOkCancel(String title, String msg, DialogInterface.OnClickListener listener, Integer themeResId) {
        // The second button's listener is a no-op, so any result handling must go in the listener
        // for the first button.
        DialogUtils.showDialogWithTheme(this.context, title, msg, ResourceStrings.getString(android.R.string.ok), ResourceStrings.getString(android.R.string.cancel), null, Integer.MIN_VALUE, listener, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }, themeResId);
    }

    public void showWithLabels(String title, String msg, String yesButtonLabel, String noButtonLabel, DialogInterface.OnClickListener listener) {
        DialogUtils.showDialogWithButtons(this.context, title, msg, yesButtonLabel, noButtonLabel, null, Integer.MIN_VALUE, listener, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * Both listeners come from the caller, so here the second button can trigger app code as well.
     */
    public void showWithListeners(String title, String msg, String yesButtonLabel, String noButtonLabel, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        DialogUtils.showDialogWithButtons(this.context, title, msg, yesButtonLabel, noButtonLabel, null, Integer.MIN_VALUE, yesListener, noListener);
    }
}
