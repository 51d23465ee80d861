/*
 * Restricts an editable field to letters, digits, underscores and hyphens by checking only the
 * last character after each change.
 */
package app.ui.dialogs;

import android.text.Editable;
import android.text.TextWatcher;

public class TrailingSymbolFilter implements TextWatcher {
    // Removes the last character unless it is a letter, digit, '_' or '-'.
    public void afterTextChanged(Editable editable) {
        String text = editable.toString();
        int length = text.length();
        if (length != 0) {
            char c = text.charAt(length - 1);
            // Typing "ab!" removes the "!" and leaves "ab". Pasting "a b" is kept, because only
            // the final "b" is checked. The delete fires afterTextChanged again, which then checks
            // the new last character.
            if (!Character.isLetterOrDigit(c) && !(c == '_') && !(c == '-')) {
                editable.delete(length - 1, length);
            }
        }
    }

    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }

    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }
}
