/*
 * Callback that EulaDialog invokes once, after the user accepts and the flag is saved.
 */
package app.ui.dialogs;

public interface AcceptListener {
    void onAccepted();
}
