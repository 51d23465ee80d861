/*
 * Holder that pairs a button label with the click listener to run for it; both stay null until
 * set.
 */
package app.ui.dialogs;

import android.view.View;

public class LabeledAction {
    private View.OnClickListener listener;
    private String label;

    public View.OnClickListener getListener() {
        return this.listener;
    }

    public String getLabel() {
        return this.label;
    }

    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
