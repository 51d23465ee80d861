/*
 * Robolectric tests for WritePermissionsActivity, the screen that asks for a document-tree grant
 * on the photo folder. setUp registers a mounted primary volume, puts a fake photo in its
 * DCIM/Camera folder and starts the activity with that folder and photo as extras. grant() then
 * plays the user: it taps OK in the latest dialog, expects an ACTION_OPEN_DOCUMENT_TREE request
 * and answers it with a tree URI on that volume carrying read, write and persistable grant flags.
 * Each test checks the outcome through the static AppSettings, CameraJobSchedulerService's
 * timestamp check, the latest toast and whether the activity is finishing.
 */
package com.garretra.cameratimestamp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;

import com.android.externalstorage.ExternalStorageProvider;
import com.garretra.cameraautotimestamp.CameraJobSchedulerService;
import com.garretra.cameraautotimestamp.FakeMediaProvider;
import com.garretra.cameraautotimestamp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

import settings.AppSettings;

/**
 * NATIVE mode makes Robolectric run the real Android graphics code rather than its shadow
 * implementations.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WritePermissionsActivityTest {
    File storage, camera, photo;
    WritePermissionsActivity activity;

    @Before
    public void setUp() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        AppSettings.load(app);
        AppSettings.setKeepOriginal(false);
        camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // Two levels up from DCIM/Camera is the external storage root; the shadow environment and
        // the volume below are both pointed at it, so file paths and document ids agree.
        storage = camera.getParentFile().getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // The volume id "primary" is what the "primary:" document ids built in grant() refer to.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary", storage,
                "Internal", android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        photo = FakeMediaProvider.photo(camera, "IMG_1.jpg", System.currentTimeMillis(), null);
        // setup() takes the activity through create, start and resume, so its first dialog is
        // already showing when a test begins.
        activity = Robolectric.buildActivity(WritePermissionsActivity.class, new Intent()
                .putExtra(WritePermissionsActivity.EXTRA_SELECTED_DIRECTORY, camera.getPath())
                .putExtra(WritePermissionsActivity.EXTRA_IMAGE_PATH, photo.getPath())).setup().get();
    }

    /** Taps OK in the folder dialog and answers the tree picker with the given folder. */
    private void grant(String folder) {
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The chosen folder is made on disk before the result arrives, so the granted tree names
        // an existing directory.
        new File(storage, folder).mkdirs();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .setData(DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:" + folder))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
    }

    @Test
    public void grantOfThePhotoFolderIsStoredAndThePhotoStamped() {
        // DCIM is the parent of Camera, not Camera itself: a grant on an ancestor is accepted, the
        // photo folder stays DCIM/Camera and the stored granted path is DCIM.
        grant("DCIM");

        assertEquals(camera.getPath(), AppSettings.getDirectory());
        assertEquals(new File(storage, "DCIM").getPath(), AppSettings.getDirectoryUriPath());
        // The colon of the document id is percent-encoded, so "primary:DCIM" appears as
        // primary%3ADCIM.
        assertEquals("content://com.android.externalstorage.documents/tree/primary%3ADCIM", AppSettings.getDirectoryUri());
        assertTrue(AppSettings.isUseDirectoryUri());
        assertTrue(CameraJobSchedulerService.isTimestamped(photo.getPath()));
        assertEquals("Timestamp added.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongFolderOffersToTryAgainAndRefusalToasts() {
        // Starting from an empty URI lets the check below show that the rejected grant stored
        // nothing.
        AppSettings.setDirectoryUri("");
        // Pictures is not an ancestor of DCIM/Camera, so this grant is rejected with a message
        // naming the required folder.
        grant("Pictures");

        AlertDialog wrong = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Wrong folder selected. \n" + camera.getPath(), shadowOf(wrong).getMessage().toString());
        assertEquals("", AppSettings.getDirectoryUri());
        assertFalse(CameraJobSchedulerService.isTimestamped(photo.getPath()));
        // The positive button retries; idling the main looper runs what the click posted, so the
        // next dialog is showing before grant() looks for it.
        wrong.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        grant("DCIM");
        assertTrue(CameraJobSchedulerService.isTimestamped(photo.getPath()));

        // A cancelled picker result with no data intent ends in the refusal toast.
        shadowOf(activity).receiveResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), Activity.RESULT_CANCELED, null);
        assertEquals("Permission not granted.", ShadowToast.getTextOfLatestToast());
    }
}
