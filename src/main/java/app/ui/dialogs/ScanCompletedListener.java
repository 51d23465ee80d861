/*
 * Receives the scanned file's path and its media Uri from MediaScanner.
 */
package app.ui.dialogs;

import android.net.Uri;

public interface ScanCompletedListener {
    void onScanCompleted(String path, Uri uri);
}
