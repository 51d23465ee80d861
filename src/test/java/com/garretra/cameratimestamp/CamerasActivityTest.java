/*
 * Checks the camera list screen in its paid (ProActivity) and free (TrialActivity) forms, using
 * the media store and photos from CameraListFixture. Before each test the store is emptied and one
 * dated JPEG is added to each of two DCIM folders, Camera and Holiday. The paid test adds both
 * folders as cameras, then checks the list rows, the copy folder, the saved directory, the
 * open-photo intent and deletion. The free test checks the one-camera limit, the hiding of extra
 * rows, the upgrade link and the disabled extra-text options.
 */
package com.garretra.cameratimestamp;

import static com.garretra.cameratimestamp.CameraListFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.widget.*;

import com.garretra.cameraautotimestamp.R;
import com.garretra.cameratimestamp.model.AppConstants;
import com.garretra.cameratimestamp.pro.ProActivity;
import com.garretra.cameratimestamp.trial.TrialActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import app.stamp.StampDatabase;
import resources.ResourceStrings;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CamerasActivityTest {
    private final File camera = new File(DCIM, "Camera");
    private final File holiday = new File(DCIM, "Holiday");

    @Before
    public void photos() throws Exception {
        installMediaStore();
        // IMG_1 is the first row inserted into the fresh store, so its content URI ends in 1, as
        // checked in the paid test.
        addJpeg(camera, "IMG_1.jpg", 0xFF3366CC, "2023:05:01 10:15:00");
        addJpeg(holiday, "H_1.jpg", 0xFFAA66CC, "2022:08:10 09:00:00");
    }

    @Test
    public void paidListAddsCamerasWithCopyFoldersAndDeletesAfterConfirm() throws Exception {
        ProActivity cameras = Robolectric.buildActivity(ProActivity.class).setup().get();
        Intent picker = addCamera(cameras, camera);
        assertEquals(AlbumsActivity.class.getName(), picker.getComponent().getClassName());
        addCamera(cameras, holiday);

        ListView list = cameras.findViewById(R.id.listViewCameraApps);
        assertEquals(2, list.getAdapter().getCount());
        // Names show with a trailing asterisk in the list.
        assertEquals("Camera*", ((TextView) list.getChildAt(0).findViewById(R.id.textViewAppName)).getText().toString());
        ListAdapter rows = list.getAdapter();
        // Row 1 is drawn into the view built for row 0, so a recycled view must still show the
        // right name.
        assertEquals("Holiday*", ((TextView) rows.getView(1, rows.getView(0, null, list), list).findViewById(R.id.textViewAppName)).getText().toString());
        // Adding a camera creates its copy folder, named after the photo folder with _TS, under
        // the copies directory.
        assertTrue(new File(AppConstants.PHOTO_COPIES_DIR, "Holiday_TS").isDirectory());
        assertEquals(holiday.getAbsolutePath(), new StampDatabase(cameras).getAllSettings().get(1).getDirectory());

        while (shadowOf(cameras).getNextStartedActivity() != null);
        openMenuItem(cameras, 0, 2);
        // The menu item starts its activity from background work, so the test waits until an
        // intent is queued.
        waitFor(() -> shadowOf(cameras).peekNextStartedActivity() != null);
        assertEquals("content://media/external/images/media/1", shadowOf(cameras).getNextStartedActivity().getDataString());

        // Menu item 4 on the second camera opens a confirm dialog, and the row and its settings go
        // only after the positive button.
        AlertDialog confirm = openMenuItem(cameras, 1, 4);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, new StampDatabase(cameras).getAllSettings().size());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void freeVersionKeepsItsLimits() throws Exception {
        ComponentName pro = new ComponentName(RuntimeEnvironment.getApplication(), ProActivity.class);
        // The paid screen is not exported, so other apps cannot open it to get past the free
        // limits.
        assertFalse(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(pro, 0).exported);

        TrialActivity cameras = Robolectric.buildActivity(TrialActivity.class).setup().get();
        addCamera(cameras, camera);
        cameras.findViewById(R.id.imageButtonAdd).performClick();
        idle();
        // A second add in the free version starts no picker and shows the limit message instead.
        assertNull(shadowOf(cameras).getNextStartedActivityForResult());
        assertEquals(ResourceStrings.getString(R.string.free_version_limit),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // a second row (from the paid version) is not listed in the free one
        new StampDatabase(cameras).insertSettings(new settings.StampSettings());
        // A row inserted straight into the database shows up only after the screen reloads, and
        // the free screen still lists one camera.
        cameras.onRestart();
        assertEquals(1, ((ListView) cameras.findViewById(R.id.listViewCameraApps)).getAdapter().getCount());

        // Menu item 5 opens the store page of the paid package.
        openMenuItem(cameras, 0, 5);
        assertEquals("market://details?id=com.garretra.cameratimestamp.pro", shadowOf(cameras).getNextStartedActivity().getDataString());
        AlertDialog options = openMenuItem(cameras, 0, 0);
        assertFalse(options.findViewById(R.id.checkBoxExtraText).isEnabled());
        assertFalse(options.findViewById(R.id.editTextExtraText).isEnabled());
    }
}
