/*
 * Exercises batch stamping from the cameras screens over a fake media store. Three Camera photos
 * and one Holiday photo are written before each test, and IMG_3 has no EXIF date. A test adds
 * cameras through the fixture, edits a camera's row in StampDatabase, and calls onRestart before
 * opening the camera's menu dialog. Stamping is then started through stampAll, and the copies
 * under PHOTO_COPIES_DIR are checked for stamp position, quality and EXIF time. Other checks cover
 * error reporting, the photo picker's handling of stamped copies, and the end of the free trial.
 */
package com.garretra.cameratimestamp;

import static com.garretra.cameratimestamp.CameraListFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.*;
import android.view.View;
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
import app.util.Prefs;
import resources.ResourceStrings;
import settings.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatchStampTest {
    private final File camera = new File(DCIM, "Camera");
    private final File holiday = new File(DCIM, "Holiday");

    @Before
    public void photos() throws Exception {
        installMediaStore();
        addJpeg(camera, "IMG_1.jpg", 0xFF3366CC, "2023:05:01 10:15:00");
        addJpeg(camera, "IMG_2.jpg", 0xFF66AA33, "2023:05:02 11:20:30");
        addJpeg(camera, "IMG_3.jpg", 0xFFCC3333, null);
        addJpeg(holiday, "H_1.jpg", 0xFFAA66CC, "2022:08:10 09:00:00");
    }

    // where the stamp is: pixels far from the photo's colour in the upper or the lower fifth
    private static String stampPlace(File copy, int color) {
        // Every pixel is checked, and a flag is set for each band that holds a pixel far enough
        // from the photo colour.
        Bitmap b = BitmapFactory.decodeFile(copy.getAbsolutePath());
        boolean upper = false, lower = false;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0, p; x < b.getWidth(); x++) {
                p = b.getPixel(x, y);
                // The sum of the channel differences must exceed 150. For example, white against
                // 0xFF66AA33 gives 153 + 170... precisely 153 + 85 + 204 = 442, so it counts.
                if (Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color)) + Math.abs(Color.blue(p) - Color.blue(color)) > 150) {
                    // The bands are strict fifths: a row counts as upper below height/5, and as
                    // lower above 4*height/5.
                    upper |= y < b.getHeight() / 5;
                    lower |= y > b.getHeight() * 4 / 5;
                }
            }
        }
        // Returns "" if no stamp pixel is found, and "upperlower" if both bands have one.
        return (upper ? "upper" : "") + (lower ? "lower" : "");
    }

    @Test
    public void batchStampsWithEachCamerasOwnSettingsIntoItsCopyFolder() throws Exception {
        ProActivity cameras = Robolectric.buildActivity(ProActivity.class).setup().get();
        addCamera(cameras, camera);
        addCamera(cameras, holiday);
        StampSettings upper = new StampDatabase(cameras).getAllSettings().get(0);
        // The first settings row gets position 2, which the test expects to put the stamp in the
        // upper fifth. The second camera keeps its default and gets a lower stamp.
        upper.setStampPosition(2);
        new StampDatabase(cameras).updateSettings(upper);
        cameras.onRestart();
        // Kept so the test can check that batch stamping leaves the global directory setting as it
        // was.
        String savedDirectory = AppSettings.getDirectory();

        AlertDialog progress = stampAll(cameras, openMenuItem(cameras, 0, 0));
        File copies = new File(AppConstants.PHOTO_COPIES_DIR, "Camera_TS");
        assertTrue(new File(copies, "IMG_1_ts.jpg").exists());
        // IMG_3 has no EXIF date, so no copy is made; instead the progress text names it through
        // file_processed_error, with xxxxx replaced by the file name.
        assertFalse(new File(copies, "IMG_3_ts.jpg").exists());
        assertTrue(((TextView) progress.findViewById(R.id.progressTextView)).getText().toString()
                .startsWith(ResourceStrings.getString(R.string.file_processed_error).replace("xxxxx", "IMG_3.jpg")));
        assertEquals(View.VISIBLE, progress.findViewById(R.id.buttonReportError).getVisibility());
        progress.findViewById(R.id.buttonReportError).performClick();
        // The report button starts an intent that carries the mail intent in EXTRA_INTENT; its
        // text begins with the error total.
        Intent mail = shadowOf(cameras).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Total errors: 1"));
        assertEquals("upper", stampPlace(new File(copies, "IMG_2_ts.jpg"), 0xFF66AA33));

        progress = stampAll(cameras, openMenuItem(cameras, 1, 0));
        assertEquals("lower", stampPlace(new File(AppConstants.PHOTO_COPIES_DIR, "Holiday_TS/H_1_ts.jpg"), 0xFFAA66CC));
        assertEquals(savedDirectory, AppSettings.getDirectory());
        progress.findViewById(R.id.buttonComparePhotos).performClick();
        Intent compare = shadowOf(cameras).getNextStartedActivity();
        assertEquals(2, compare.getStringArrayListExtra("photoPaths").size());
    }

    @Test
    public void cameraQualityAndFileTimeReachItsCopies() throws Exception {
        ProActivity cameras = Robolectric.buildActivity(ProActivity.class).setup().get();
        addCamera(cameras, camera);
        StampSettings own = new StampDatabase(cameras).getAllSettings().get(0);
        own.setPhotoQuality(50);
        own.setUseFileCreationTime(true);
        new StampDatabase(cameras).updateSettings(own);
        cameras.onRestart();
        // With file creation time turned on, IMG_3 gets a copy as well, although it has no EXIF
        // date.
        stampAll(cameras, openMenuItem(cameras, 0, 0));
        for (String name : new String[] {"IMG_1", "IMG_3"}) {
            File copy = new File(AppConstants.PHOTO_COPIES_DIR, "Camera_TS/" + name + "_ts.jpg");
            byte[] jpeg = java.nio.file.Files.readAllBytes(copy.toPath());
            // The search starts after the two-byte start-of-image marker and stops at the first FF
            // DB, the quantization-table marker.
            int dqt = 2;
            while (jpeg[dqt] != (byte) 0xFF || jpeg[dqt + 1] != (byte) 0xDB) dqt++;
            // The byte at +5 skips the two marker bytes, the two length bytes and the precision
            // and table-id byte, which leaves the first table value.
            assertEquals(16, jpeg[dqt + 5]); // the first luminance divisor of quality 50 (95 gives 2)
            // The copy's EXIF time must equal the original file's modification time, formatted in
            // the default zone.
            assertEquals(new java.text.SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new File(camera, name + ".jpg").lastModified()),
                    new android.media.ExifInterface(copy.getPath()).getAttribute(android.media.ExifInterface.TAG_DATETIME));
        }
    }

    @Test
    public void pickerHidesOrStarsPhotosWithAStampedCopy() throws Exception {
        File copies = new File(AppConstants.PHOTO_COPIES_DIR, "Camera_TS");
        // A copy of IMG_1 in the copies folder marks IMG_1 as already stamped for the picker.
        addJpeg(copies, "IMG_1_ts.jpg", 0xFF000000, "2023:05:01 10:15:00");
        for (boolean showAll : new boolean[] {false, true}) {
            Intent intent = new Intent().putExtra("directory", camera.getAbsolutePath())
                    .putExtra("copyDirectory", copies.getAbsolutePath()).putExtra("showAllPhotos", showAll);
            SelectPhotosActivity picker = Robolectric.buildActivity(SelectPhotosActivity.class, intent).setup().get();
            waitFor(() -> picker.findViewById(R.id.checkBoxSelectAll).isEnabled());
            GridView grid = picker.findViewById(R.id.PhoneImageGrid);
            // With showAllPhotos off, the stamped photo is hidden, giving 2 of 3; with it on, all
            // 3 are listed.
            assertEquals(showAll ? 3 : 2, grid.getAdapter().getCount());
            if (showAll) {
                View first = grid.getAdapter().getView(2, null, grid);
                // The item at position 2 shows its star when every photo is listed.
                assertEquals(View.VISIBLE, first.findViewById(R.id.textViewStar).getVisibility());
            }
        }
    }

    @Test
    public void freeTrialEndsAfterFivePhotos() throws Exception {
        TrialActivity cameras = Robolectric.buildActivity(TrialActivity.class).setup().get();
        addCamera(cameras, camera);
        StampSettings trial = new StampDatabase(cameras).getAllSettings().get(0);
        trial.setTrialMode(true);
        trial.setDateTimeFormat(1000);
        trial.setDateTimeFormatBasic(5);
        new StampDatabase(cameras).updateSettings(trial);
        cameras.onRestart();
        // Four free stamps are already used, so this batch runs out the trial.
        Prefs.setPref(cameras, "NUM_PICS_STAMPED", "4");

        AlertDialog options = openMenuItem(cameras, 0, 0);
        // The extra-text option is still enabled while the trial is on.
        assertTrue(options.findViewById(R.id.checkBoxExtraText).isEnabled());
        stampAll(cameras, options);
        StampSettings ended = new StampDatabase(cameras).getAllSettings().get(0);
        assertFalse(ended.isTrialMode());
        // After the trial, the date format 1000 is replaced by the basic format 5 that was set
        // before.
        assertEquals(5, ended.getDateTimeFormat());
        assertEquals(0, CamerasActivity.getRemainingFreeStamps(cameras));
        assertEquals(ResourceStrings.getString(R.string.try_ends_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
