/*
 * Callback that reports a single yes-or-no outcome through onResult.
 */
package app.ui.dialogs;

public interface ResultListener {
    void onResult(boolean result);
}
