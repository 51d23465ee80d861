/*
 * Drives the manual stamping screen under Robolectric against a folder of generated JPEGs. The
 * jpeg helper writes each photo with an optional original-date EXIF tag and a back-dated
 * modification time. start opens the activity on that folder, and click presses a button and
 * drains the main looper so the screen's reaction is in place before the next assertion. The first
 * test walks through stamp, undo, confirm, the reward dialog, the undated-photo toast and the
 * thumbnail cache, then checks an empty folder. The second repeats stamp and undo with storage
 * routed through a document tree. Settings go in through static AppSettings calls before start is
 * called.
 */
package com.garretra.cameratimestamp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;

import com.android.externalstorage.ExternalStorageProvider;
import com.garretra.cameraautotimestamp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import naming.FileNames;
import settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManualTimestampActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes a 64x48 JPEG called name in dir. A non-null date is stored as the EXIF original date
     * in the "yyyy:MM:dd HH:mm:ss" form the callers pass. age, in milliseconds, pushes the
     * modification time that far into the past, which is how the tests order photos from newest
     * (age 0) to oldest.
     */
    private static File jpeg(File dir, String name, String date, long age) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A null date leaves the photo with no original-date tag, the case the activity answers
        // with its photo_without_timestamp toast.
        if (date != null) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, date);
            exif.saveAttributes();
        }
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    private Activity start(File dir) {
        // The folder travels as the selectedDirectory extra, as an absolute path; setup() takes
        // the activity through create, start and resume before returning it.
        Intent intent = new Intent(app, ManualTimestampActivity.class).putExtra("selectedDirectory", dir.getAbsolutePath());
        return Robolectric.buildActivity(ManualTimestampActivity.class, intent).setup().get();
    }

    /**
     * Idling the main looper after the click runs whatever the click posted, so file and
     * visibility checks see the finished result.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stampsUndoesAndKeepsNewestPhotosFirst() throws Exception {
        // Makes AsyncTask work run inline on the calling thread, so stamping completes inside the
        // click instead of on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        File dir = new File(app.getFilesDir(), "DCIM");
        dir.mkdirs();
        // Ages of 0, 60000, 120000 and 180000 ms make new.jpg the newest and the two done files
        // the oldest; done.jpg already has its done_ts.jpg copy beside it.
        File newest = jpeg(dir, "new.jpg", "2024:05:01 10:20:30", 0);
        jpeg(dir, "nodate.jpg", null, 60000);
        jpeg(dir, "old.jpg", "2023:01:02 03:04:05", 120000);
        jpeg(dir, "done.jpg", "2022:01:02 03:04:05", 180000);
        jpeg(dir, "done_ts.jpg", "2022:01:02 03:04:05", 180000);
        AppSettings.load(app);
        AppSettings.setDirectory(dir.getAbsolutePath());
        AppSettings.setVersionTrial(true);
        // Deducting -1 adds a coin, so the single confirmed stamp below is expected to leave a
        // balance of 0.
        CameraAutoTimestampAppDetailActivity.deductCoins(app, -1);

        Activity activity = start(dir);
        // Once the activity settles a dialog is showing; it is kept so the test can check later
        // that a different dialog replaced it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());

        // Stamping new.jpg, the first photo listed, is expected to write new_ts.jpg beside it and
        // show OK; Cancel deletes that copy and brings back the stamp button.
        File stamped = new File(dir, "new_ts.jpg");
        click(activity, R.id.buttonAddTimestamp);
        assertTrue(stamped.exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonOK).getVisibility());
        click(activity, R.id.buttonCancel);
        assertFalse(stamped.exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonAddTimestamp).getVisibility());

        // Stamp followed by OK keeps both the original and the copy, spends the coin, and raises
        // the rewards-ends dialog in place of the first one.
        click(activity, R.id.buttonAddTimestamp);
        click(activity, R.id.buttonOK);
        assertTrue(stamped.exists() && newest.exists());
        assertEquals(0, CameraAutoTimestampAppDetailActivity.getCoinBalance(app));
        assertNotSame(warning, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.rewards_ends_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With new.jpg done, the next photo is nodate.jpg, which has no EXIF date, so the stamp
        // button only shows a toast and writes no copy.
        click(activity, R.id.buttonAddTimestamp);
        assertEquals(app.getString(R.string.photo_without_timestamp), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(dir, "nodate_ts.jpg").exists());
        activity.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // the thumbnails left are those of the photos still listed: no _ts copy, none that has one
        String[] thumbs = new File(app.getFilesDir(), FileNames.encodeName(dir + "ManualTimestamp")).list();
        // File.list has no fixed order, so the names are sorted before the exact comparison. The
        // cache folder name is FileNames.encodeName of the folder path followed by
        // ManualTimestamp.
        Arrays.sort(thumbs);
        assertArrayEquals(new String[] {"ManualTimestampActivitynodate.jpg", "ManualTimestampActivityold.jpg"}, thumbs);

        // A folder with no photos is expected to hide the task bar entirely (GONE rather than
        // INVISIBLE).
        File empty = new File(app.getFilesDir(), "Empty");
        empty.mkdirs();
        assertEquals(View.GONE, start(empty).findViewById(R.id.layoutTaskBar).getVisibility());
    }

    @Test
    public void undoFindsTheCopyInThePhotoFolderOfTheDocumentTree() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // The photo sits in DCIM/Camera under external storage, while the granted tree is the
        // primary:DCIM document of ExternalStorageProvider. Undo therefore has to reach the copy
        // through the Camera subfolder of that tree; the DCIM path is recorded as the tree's path.
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        File dir = new File(dcim, "Camera");
        dir.mkdirs();
        jpeg(dir, "tree.jpg", "2024:05:01 10:20:30", 0);
        AppSettings.load(app);
        AppSettings.setDirectory(dir.getAbsolutePath());
        AppSettings.setDirectoryUri(DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:DCIM").toString());
        AppSettings.setDirectoryUriPath(dcim.getAbsolutePath());
        AppSettings.setUseDirectoryUri(true);

        // No warning dialog is awaited here; stamping and undoing tree.jpg must still create and
        // then delete tree_ts.jpg.
        Activity activity = start(dir);
        click(activity, R.id.buttonAddTimestamp);
        assertTrue(new File(dir, "tree_ts.jpg").exists());
        click(activity, R.id.buttonCancel);
        assertFalse(new File(dir, "tree_ts.jpg").exists());
    }
}
