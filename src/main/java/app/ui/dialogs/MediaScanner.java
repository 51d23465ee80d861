/*
 * Asks the system media scanner to index one file. The constructor opens a MediaScannerConnection,
 * the connected callback submits the file's path, and the completion callback forwards the path
 * and Uri to the listener before disconnecting. Each instance handles exactly one file over one
 * connection.
 */
package app.ui.dialogs;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private ScanCompletedListener callback;
    private MediaScannerConnection connection;
    private boolean cancelled = false;
    private File file;

    public MediaScanner(Context context, File file, ScanCompletedListener callback) {
        this.file = file;
        this.cancelled = false;
        this.callback = callback;
        this.connection = new MediaScannerConnection(context, this);
        this.connection.connect();
    }

    private void setBusy(boolean busy) {
    }

    public boolean isConnected() {
        return this.connection.isConnected();
    }

    public void disconnect() {
        this.connection.disconnect();
    }

    public void onMediaScannerConnected() {
        setBusy(true);
        // A null MIME type lets the scanner work out the type from the file extension.
        this.connection.scanFile(this.file.getAbsolutePath(), null);
    }

    public void onScanCompleted(String path, Uri uri) {
        setBusy(false);
        if (!this.cancelled && this.callback != null) {
            this.callback.onScanCompleted(path, uri);
        }
        this.connection.disconnect();
    }
}
