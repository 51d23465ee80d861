/*
 * Asks the user for one line of text. An EditText is passed as the custom view to
 * DialogUtils.showDialogWithTheme, together with the caller's yes and no listeners. The field is
 * kept so those listeners can read the typed value through getText. input is created only by show,
 * so getText must be called after show.
 */
package app.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextWatcher;
import android.widget.EditText;
import app.util.DialogUtils;

public class InputDialog {
    EditText input;
    Context context;

    public InputDialog(Context context) {
        this.context = context;
    }

    public String getText() {
        return this.input.getText().toString();
    }

    public void show(String title, String mainText, String yesText, String noText, String defaultText, DialogInterface.OnClickListener yesClick, DialogInterface.OnClickListener noClick, TextWatcher watcher, Integer themeResId) {
        this.input = new EditText(this.context);
        this.input.setText(defaultText);
        if (watcher != null) {
            this.input.addTextChangedListener(watcher);
        }
        DialogUtils.showDialogWithTheme(this.context, title, mainText, yesText, noText, this.input, Integer.MIN_VALUE, yesClick, noClick, themeResId);
    }
}
