/*
 * Watches the images table and, on each change, queries the images added in the last sixty
 * seconds, newest first. It keeps those whose parent folder equals the set directory and that have
 * not been reported before, then hands them to the listener in one list. The resolver, directory
 * and listener come through setters after construction. onChange calls the resolver with no null
 * check, so the resolver must be set before the first change is delivered. reportedPaths lasts
 * across changes, so a photo that shows up again in a later query window is not sent twice.
 */
package observer;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * A content observer on the images table: on each change it looks up the pictures added during
 * the last minute and tells its listener the ones in its folder that it has not told before.
 */
public class MediaStoreObserver extends ContentObserver {
    private ContentResolver contentResolver;
    private File directory;
    private NewFilesListener listener;
    /**
     * This set only grows; no code here removes entries. That is what stops overlapping one-minute
     * windows from reporting the same photo twice.
     */
    private HashSet<String> reportedPaths = new HashSet<>();

    public MediaStoreObserver(Handler handler) {
        super(handler);
    }

    public void setContentResolver(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    public void setDirectory(File directory) {
        this.directory = directory;
    }

    public void setListener(NewFilesListener listener) {
        this.listener = listener;
    }

    @Override
    public void onChange(boolean selfChange) {
        String[] projection = {MediaStore.Images.Media.DATA};
        // DATE_ADDED is stored in seconds, so the cut-off is the current time in seconds minus 60.
        // For example, at 1,700,000,060,000 ms the query keeps rows added after 1,700,000,000.
        long seconds = (System.currentTimeMillis() / 1000L) - 60; // 1 minute
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Images.Media.DATE_ADDED + " > ?", new String[] {seconds + ""},
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        ArrayList<String> pathList = new ArrayList<>();
        while (cursor.moveToNext()) {
            String path = cursor.getString(0);
            File parentDir = path == null ? null : new File(path).getParentFile();
            // Set.add returns false for a path already present, so this one check both drops
            // repeats and records the new path. File.equals compares path strings, so a directory
            // written in another form (for example with a trailing dot segment) does not match.
            if (parentDir != null && parentDir.equals(directory) && reportedPaths.add(path)) {
                pathList.add(path);
            }
        }
        cursor.close();
        // The found paths are recorded as reported even when no listener is set, so they are not
        // sent later either.
        if (pathList.size() > 0 && listener != null) {
            listener.onNewFiles(pathList);
        }
    }
}
