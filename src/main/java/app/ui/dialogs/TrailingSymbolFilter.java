/*
 * Restricts an editable field to letters, digits, underscores and hyphens by checking only the
 * last character after each change.
 */
package app.ui.dialogs;

import android.text.Editable;
import android.text.TextWatcher;

public class TrailingSymbolFilter implements TextWatcher {
    // Removes the last character unless it is a letter, digit, '_' or '-'.
    public void afterTextChanged(Editable text_editable) {
        String handle = text_editable.toString();
        int l = handle.length();
        if (l != 0) {
            char c = handle.charAt(l - 1);
            // Typing "ab!" removes the "!" and leaves "ab". Pasting "a b" is kept, because only
            // the final "b" is checked. The delete fires afterTextChanged again, which then checks
            // the new last character.
            if (!Character.isLetterOrDigit(c) && !(c == '_') && !(c == '-')) {
                text_editable.delete(l - 1, l);
            }
        }
    }

    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }

    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }
}
