/*
 * Opens AlbumsActivity over a fake media store holding photos in several DCIM folders and a
 * stamped-copies folder. The test waits for loading to end, checks how many albums the grid lists
 * and the Camera album's count and cover, then selects it. The selected folder's path must come
 * back as the OK result. The test ends by destroying a second activity whose loading task is never
 * run.
 */
package com.garretra.cameratimestamp;

import static com.garretra.cameratimestamp.CameraListFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import com.garretra.cameraautotimestamp.R;
import com.garretra.cameratimestamp.model.AppConstants;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import java.io.File;
import settings.AlbumInfo;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumsActivityTest {

    @Test
    public void listsDatedPhotoFoldersAndReturnsTheSelectedOne() throws Exception {
        installMediaStore();
        File camera = new File(DCIM, "Camera");
        File copies = new File(AppConstants.PHOTO_COPIES_DIR, "Camera_TS");
        // Camera holds three files, including a _ts copy, yet its album count is 2. Screenshots
        // has no EXIF date, and the grid shows only two albums.
        addJpeg(camera, "IMG_1.jpg", 0xFF3366CC, "2023:05:01 10:15:00");
        addJpeg(camera, "IMG_2.jpg", 0xFF66AA33, "2023:05:02 11:20:30");
        addJpeg(camera, "IMG_2_ts.jpg", 0xFF66AA33, "2023:05:02 11:20:30");
        addJpeg(new File(DCIM, "Screenshots"), "S_1.jpg", 0xFF999999, null);
        addJpeg(copies, "IMG_1_ts.jpg", 0xFF3366CC, "2023:05:01 10:15:00");
        addJpeg(new File(DCIM, "Holiday"), "H_1.jpg", 0xFFAA66CC, "2022:08:10 09:00:00");

        Intent intent = new Intent().putExtra("photoCopiesDirectory", copies.getAbsolutePath());
        AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class, intent).setup().get();
        // waitFor keeps polling until the progress bar is gone, which marks the end of the
        // background load.
        waitFor(() -> albums.findViewById(R.id.progressBarWait).getVisibility() == View.GONE);
        GridView grid = albums.findViewById(R.id.gridViewAlbums);
        assertEquals(2, grid.getAdapter().getCount());
        AlbumInfo cameraAlbum = (AlbumInfo) grid.getAdapter().getItem(1);
        assertEquals("Camera", cameraAlbum.getName());
        assertEquals(2, cameraAlbum.count);
        assertNotNull(cameraAlbum.getCover());
        // OK stays disabled until an album is picked.
        assertFalse(albums.findViewById(R.id.buttonOK).isEnabled());

        grid.performItemClick(null, 1, 1);
        // idle runs the work posted by the click, so the button state can then be read.
        idle();
        assertTrue(albums.findViewById(R.id.buttonOK).isEnabled());
        albums.findViewById(R.id.buttonOK).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(albums).getResultCode());
        assertEquals(camera.getAbsolutePath(), shadowOf(albums).getResultIntent().getStringExtra("selectedDirectory"));

        // left while loading
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(task -> {});
        // Tasks handed to the executor are dropped, so the load never finishes. The test passes if
        // finishing and destroying mid-load throw nothing.
        var left = Robolectric.buildActivity(AlbumsActivity.class, intent).setup();
        left.get().finish();
        left.destroy();
    }
}
