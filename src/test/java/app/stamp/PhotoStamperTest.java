package app.stamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.android.externalstorage.ExternalStorageProvider;

import geocoder.LocalGeocodeServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import app.util.AddressLookup;
import settings.AppSettings;
import settings.DateFormatEntry;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoStamperTest {

    private Application app;
    private File dir;

    /** A plain grey JPEG, with an EXIF date and GPS position (Paris) when given. */
    public static File makeJpeg(File file, String date, boolean gps, int orientation) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        if (date != null) exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, date);
        if (gps) {
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "48/1,51/1,2400/100");
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "2/1,21/1,300/100");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        }
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
        exif.saveAttributes();
        return file;
    }

    private StampText stamp(File file, boolean keepOriginal) {
        return PhotoStamper.addTimestamp(file.getAbsolutePath(), false, false, app, Typeface.DEFAULT, keepOriginal);
    }

    private static boolean marked(String path) throws Exception {
        String comment = new ExifInterface(path).getAttribute(ExifInterface.TAG_USER_COMMENT);
        return comment != null && comment.endsWith("Timestamped by Camera Auto Timestamp");
    }

    /** Bounds {left, top, right, bottom} of the pixels that are no longer grey. */
    private static int[] stampBounds(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        int[] bounds = { bitmap.getWidth(), bitmap.getHeight(), -1, -1 };
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                if (Math.abs(Color.red(c) - Color.blue(c)) > 80) {
                    bounds = new int[] { Math.min(bounds[0], x), Math.min(bounds[1], y), Math.max(bounds[2], x), Math.max(bounds[3], y) };
                }
            }
        }
        return bounds;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppSettings.load(app);
        AppSettings.resetToDefaults();
        AppSettings.setUsetextBorder(false);
        AppSettings.setTextSizeType(1);
        dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        AppSettings.setDirectory(dir.getAbsolutePath());
        AppSettings.setUseDirectoryUri(false);
        AddressLookup.setGeocodeUrl("http://127.0.0.1:9/none");
    }

    @Test
    public void stampsDateLocationAndTextsIntoTimestampedCopy() throws Exception {
        File photo = makeJpeg(new File(dir, "IMG_1.jpg"), "2024:05:17 14:03:22", true, 1);
        byte[] original = Files.readAllBytes(photo.toPath());
        AppSettings.setIncludeLocation(true);
        AppSettings.setLocationOptions("0|1");
        AppSettings.setAddFileName(true);
        AppSettings.setIncludeExtraText(true);
        AppSettings.setExtraText("Site A\nBlock 7");

        StampText result = stamp(photo, true);

        assertEquals(4, result.getSequence());
        assertEquals(new File(dir, "IMG_1_ts.jpg").getAbsolutePath(), result.getTitle());
        assertTrue(Arrays.equals(original, Files.readAllBytes(photo.toPath())));
        assertTrue(marked(result.getTitle()));
        assertFalse(marked(photo.getAbsolutePath()));
        ExifInterface copy = new ExifInterface(result.getTitle());
        assertEquals("2024:05:17 14:03:22", copy.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        assertEquals("N", copy.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        // five lines at the bottom left, from the margin upwards
        int[] bounds = stampBounds(result.getTitle());
        assertTrue(Arrays.toString(bounds), bounds[0] < 40 && bounds[3] > 560 && bounds[1] > 300 && bounds[1] < 500);
    }

    @Test
    public void sixPositionsAndExifRotationPlaceTheStamp() throws Exception {
        // {left, top, right, bottom} must each lie on the given side of the middle: -1 before, 1 after, 0 either
        int[][] expected = { { -1, 1, -1, 1 }, { 1, 1, 1, 1 }, { -1, -1, -1, -1 }, { 1, -1, 1, -1 }, { -1, 1, 1, 1 }, { -1, -1, 1, -1 } };
        for (int position = 0; position < 6; position++) {
            AppSettings.setStampPosition(position);
            File photo = makeJpeg(new File(dir, "IMG_P" + position + ".jpg"), "2024:05:17 14:03:22", false, 1);
            assertEquals(4, stamp(photo, false).getSequence());
            int[] bounds = stampBounds(photo.getAbsolutePath());
            int[] middle = { 400, 300, 400, 300 };
            for (int i = 0; i < 4; i++) {
                assertTrue(position + " " + Arrays.toString(bounds), (bounds[i] - middle[i]) * expected[position][i] > 0);
            }
        }
        // rotated 90 degrees: the bottom left of the shown photo is the bottom right of the stored one
        AppSettings.setStampPosition(0);
        File photo = makeJpeg(new File(dir, "IMG_R.jpg"), "2024:05:17 14:03:22", false, ExifInterface.ORIENTATION_ROTATE_90);
        assertEquals(4, stamp(photo, false).getSequence());
        int[] bounds = stampBounds(photo.getAbsolutePath());
        assertTrue(Arrays.toString(bounds), bounds[0] > 400 && bounds[1] > 300 && bounds[3] - bounds[1] > bounds[2] - bounds[0]);
        assertEquals("6", new ExifInterface(photo.getAbsolutePath()).getAttribute(ExifInterface.TAG_ORIENTATION));
    }

    @Test
    public void overwritesOriginalOrWritesIntoTheDocumentTree() throws Exception {
        File photo = makeJpeg(new File(dir, "IMG_2.jpg"), "2024:05:17 14:03:22", false, 1);
        StampText result = stamp(photo, false);
        assertEquals(4, result.getSequence());
        assertEquals(photo.getAbsolutePath(), result.getTitle());
        assertTrue(marked(photo.getAbsolutePath()));
        assertFalse(new File(photo.getAbsolutePath() + ".tmp").exists());

        // the tree is granted for DCIM, the photos are in DCIM/Camera
        File dcim = dir.getParentFile();
        AppSettings.setDirectoryUri(DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:DCIM").toString());
        AppSettings.setDirectoryUriPath(dcim.getAbsolutePath());
        AppSettings.setUseDirectoryUri(true);
        File photo3 = makeJpeg(new File(dir, "IMG_3.jpg"), "2024:05:17 14:03:22", false, 1);
        result = stamp(photo3, true);
        assertEquals(4, result.getSequence());
        assertEquals(new File(dir, "IMG_3_ts.jpg").getAbsolutePath(), result.getTitle());
        assertTrue(marked(result.getTitle()));
        assertFalse(marked(photo3.getAbsolutePath()));
        result = stamp(photo3, false);
        assertEquals(4, result.getSequence());
        assertTrue(marked(photo3.getAbsolutePath()));

        // a photo folder outside the granted tree fails
        AppSettings.setDirectory(new File(Environment.getExternalStorageDirectory(), "Pictures").getAbsolutePath());
        result = stamp(photo3, true);
        assertEquals(5, result.getSequence());
    }

    @Test
    public void resultCodesForMissingUndatedAndUndecodablePhotos() throws Exception {
        assertEquals(0, stamp(new File(dir, "none.jpg"), false).getSequence());
        File undated = makeJpeg(new File(dir, "IMG_4.jpg"), null, false, 1);
        StampText result = stamp(undated, false);
        assertEquals(1, result.getSequence());
        assertEquals("Date time not available", result.getTopLine());

        // EXIF header with a date, but no image data
        byte[] jpeg = Files.readAllBytes(makeJpeg(new File(dir, "IMG_5.jpg"), "2024:05:17 14:03:22", false, 1).toPath());
        int app1Length = ((jpeg[4] & 0xff) << 8) | (jpeg[5] & 0xff);
        byte[] broken = Arrays.copyOf(jpeg, 4 + app1Length + 2);
        broken[broken.length - 2] = (byte) 0xff;
        broken[broken.length - 1] = (byte) 0xd9;
        File undecodable = new File(dir, "IMG_6.jpg");
        Files.write(undecodable.toPath(), broken);
        assertEquals(2, stamp(undecodable, false).getSequence());
    }

    @Test
    public void builtInAndCustomDateFormats() throws Exception {
        java.util.Date date = PhotoStamper.parseExifDate("2024:05:17 14:03:22");
        StringBuilder all = new StringBuilder();
        for (int id = 0; id < 14; id++) {
            all.append(PhotoStamper.formatDate(date, id, app)).append('|');
        }
        assertEquals("05/17/2024 14:03:22|05/17/2024 02:03 PM|2024-05-17 14:03:22|2024-05-17 02:03 PM|05/17/2024|2024-05-17|"
                + "17.05.2024 14:03|17.May.2024 14:03|17-May-2024|17.05.2024_14: 03: 22|17.May.2024_14: 03: 22|May 17, 2024|"
                + "17.05.2024|2024/05/17 14:03:22|", all.toString());

        StampDatabase db = new StampDatabase(app);
        DateFormatEntry entry = new DateFormatEntry();
        entry.setId(db.getNextDateFormatId());
        entry.setDateFormat("'day' d 'of' MMMM yyyy");
        db.insertDateFormat(entry);
        PhotoStamper.customDateFormats = null;
        assertEquals("day 17 of May 2024", PhotoStamper.formatDate(date, 1000, app));
        assertEquals("", PhotoStamper.formatDate(date, 1001, app));
    }

    @Test
    public void addressPartsAreLookedUpThenCachedElseCityUnavailable() throws Exception {
        LocalGeocodeServer server = new LocalGeocodeServer();
        AddressLookup.setGeocodeUrl(server.getUrl());
        AppSettings.setIncludeLocation(true);
        AppSettings.setLocationOptions("2");
        assertEquals(4, stamp(makeJpeg(new File(dir, "IMG_7.jpg"), "2024:05:17 14:03:22", true, 1), false).getSequence());
        // the online answer has no country name
        AppSettings.updateLocationOption(5, true);
        StampText result = stamp(makeJpeg(new File(dir, "IMG_8.jpg"), "2024:05:17 14:03:22", true, 1), false);
        assertEquals(8, result.getSequence());
        assertEquals("City name unavailable.", result.getTopLine());

        // no geocoder now: the cached address serves photos within 100 m, but never option 9
        server.stop();
        AppSettings.setLocationOptions("2");
        assertEquals(4, stamp(makeJpeg(new File(dir, "IMG_9.jpg"), "2024:05:17 14:03:22", true, 1), false).getSequence());
        AppSettings.setLocationOptions("2|9");
        assertEquals(8, stamp(makeJpeg(new File(dir, "IMG_10.jpg"), "2024:05:17 14:03:22", true, 1), false).getSequence());
    }
}
