/*
 * Sets up a fake media store and photo folders for the camera list tests, and wraps the list
 * screen's multi-step actions. installMediaStore() empties the shared folders and registers
 * MediaStoreProvider, an in-memory SQLite table of images. addJpeg() writes a real JPEG with an
 * optional EXIF date and adds its row, so screens that query the media store find it. Background
 * work is awaited by idle() and waitFor(), which advance the main looper while the worker threads
 * run on real time. addCamera(), openMenuItem() and stampAll() chain clicks, picker results and
 * dialogs in the order the screens need.
 */
package com.garretra.cameratimestamp;

import static android.provider.MediaStore.Images.Media.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.*;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.garretra.cameraautotimestamp.R;
import com.garretra.cameratimestamp.model.AppConstants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** A media store with photo folders of dated JPEGs, and the camera list's steps, for the camera list tests. */
public class CameraListFixture {
    public static final File DCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

    /** An empty media store and emptied folders (their paths are static, shared by the tests). */
    public static void installMediaStore() {
        // These folders have static paths shared by all tests, so old photos and copies are
        // removed before each test adds its own.
        for (String dir : new String[] {DCIM.getPath(), AppConstants.APP_DIR, AppConstants.PHOTO_COPIES_DIR}) {
            deleteTree(new File(dir));
        }
        // Registering the provider again gives a fresh in-memory table, so row ids start over for
        // each test.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        // listFiles() returns null for plain files and missing paths, so the loop stops there and
        // only the delete runs.
        for (int i = 0; children != null && i < children.length; i++) deleteTree(children[i]);
        file.delete();
    }

    /** A JPEG of one colour with this EXIF date ("yyyy:MM:dd HH:mm:ss", or none), added to the media store. */
    public static File addJpeg(File dir, String name, int color, String exifDate) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // A 640×480 image of a single colour lets tests tell photos apart by a pixel's colour
        // after decoding.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The EXIF date is written after the JPEG is saved, because ExifInterface edits an
        // existing file; passing null leaves the photo with no date.
        if (exifDate != null) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_DATETIME, exifDate);
            exif.saveAttributes();
        }
        ContentValues row = new ContentValues();
        row.put(DATA, file.getAbsolutePath());
        // The bucket id is the folder path's hash code as a string, so all photos in one folder
        // share a bucket, and the bucket name is the folder's last path part.
        row.put(BUCKET_ID, "" + dir.getPath().hashCode());
        row.put(BUCKET_DISPLAY_NAME, dir.getName());
        RuntimeEnvironment.getApplication().getContentResolver().insert(EXTERNAL_CONTENT_URI, row);
        return file;
    }

    public static void idle() {
        // This advances the main looper's clock by 50 ms, running delayed posts as well as ready
        // ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round idles the looper and then sleeps 50 ms of real time so background threads can
        // move on; after 300 rounds, about 15 seconds, it returns without failing, so callers
        // assert the outcome themselves.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++, Thread.sleep(50)) idle();
    }

    /** The + button, then the folder picker's answer for this folder; returns the picker's intent. */
    public static Intent addCamera(Activity cameras, File folder) {
        cameras.findViewById(R.id.imageButtonAdd).performClick();
        // The + button starts the folder picker for a result; the same intent is handed back with
        // the chosen folder as selectedDirectory.
        Intent picker = shadowOf(cameras).getNextStartedActivityForResult().intent;
        shadowOf(cameras).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("selectedDirectory", folder.getAbsolutePath()));
        idle();
        return picker;
    }

    public static AlertDialog openMenuItem(Activity cameras, int camera, int item) {
        ListView list = cameras.findViewById(R.id.listViewCameraApps);
        // Clicking a camera row opens a dialog with a menu list, and the chosen item is clicked in
        // that dialog.
        list.performItemClick(list.getChildAt(camera), camera, camera);
        idle();
        ((ListView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.listViewMenu)).performItemClick(null, item, item);
        idle();
        // The returned dialog is the newest one, which is the one opened by the item when it opens
        // one.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Options OK, all photos of the picker selected, then the stamping until its result shows; returns the progress dialog. */
    public static AlertDialog stampAll(Activity cameras, AlertDialog options) throws Exception {
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent pick = shadowOf(cameras).getNextStartedActivityForResult().intent;
        // The photo picker is built directly from the intent the list screen started, because
        // Robolectric does not start it by itself.
        ActivityController<SelectPhotosActivity> picker = Robolectric.buildActivity(SelectPhotosActivity.class, pick).setup();
        // Select-all is enabled only once the picker has loaded its photos, which happens off the
        // main thread.
        waitFor(() -> picker.get().findViewById(R.id.checkBoxSelectAll).isEnabled());
        picker.get().findViewById(R.id.checkBoxSelectAll).performClick();
        picker.get().findViewById(R.id.selectBtn).performClick();
        // The picker's result intent is fed back to the list screen as its activity result, which
        // starts the stamping.
        shadowOf(cameras).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
        AlertDialog progress = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The progress dialog's OK area becomes visible when stamping ends, so the returned dialog
        // shows the finished result.
        waitFor(() -> progress.findViewById(R.id.layoutOK).getVisibility() == View.VISIBLE);
        return progress;
    }

    /** The media store's image table; the scanner's "scan_file" call answers the file's row. */
    public static class MediaStoreProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override public boolean onCreate() {
            // create(null) opens an in-memory database, which is lost when the provider is
            // replaced.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id TEXT, bucket_display_name TEXT)");
            return true;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every URI maps to the one images table, so queries on any media URI see the rows
            // added by addJpeg().
            return db.query("images", projection, selection, args, null, null, sortOrder);
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the external images URI; with a fresh table the first
            // row gives id 1.
            return ContentUris.withAppendedId(EXTERNAL_CONTENT_URI, db.insert("images", null, values));
        }

        @Override public Bundle call(String method, String path, Bundle extras) {
            // The method name is ignored; the path argument is matched against _data, and the
            // row's content URI is put under EXTRA_STREAM, or the bundle is left empty when no row
            // matches.
            Cursor c = db.query("images", new String[] {"_id"}, "_data=?", new String[] {path}, null, null, null);
            Bundle result = new Bundle();
            if (c.moveToFirst()) {
                result.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(EXTERNAL_CONTENT_URI, c.getLong(0)));
            }
            c.close();
            return result;
        }

        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
