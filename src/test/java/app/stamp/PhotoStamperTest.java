/*
 * Robolectric tests that run PhotoStamper.addTimestamp on generated grey JPEGs in DCIM/Camera.
 * They check the result code from getSequence, where the stamp's pixels land, the EXIF marker left
 * behind and which file gets written. setUp reloads AppSettings with defaults, no text border,
 * size type 1 and the camera folder as the target, and points address lookups at port 9 on the
 * local host. So no test reaches a geocoder unless it starts LocalGeocodeServer. The codes pinned
 * down are: 4 stamped, 0 missing file, 1 no date, 2 undecodable, 5 folder outside the granted
 * tree, and 8 address part unavailable.
 */
package app.stamp;

import static org.junit.Assert.*;
import static settings.AppSettings.*;

import android.app.*;
import android.graphics.*;
import android.media.*;
import android.os.*;
import android.provider.*;

import com.android.externalstorage.ExternalStorageProvider;

import geocoder.LocalGeocodeServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import app.util.*;
import settings.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoStamperTest {

	/**
	 * The EXIF date-time in the colon-separated form that ExifInterface reads and writes.
	 */
	private static final String D = "2024:05:17 14:03:22";
	private Application app = RuntimeEnvironment.getApplication();
	private File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");

	// a grey JPEG, with an EXIF date and GPS position (Paris) when given
	public static File makeJpeg(File file, String date, boolean gps, int orientation) throws Exception {
		// Creates DCIM/Camera, or the cache folder, on first use so the JPEG can be written there.
		file.getParentFile().mkdirs();
		// A uniform grey 800x600 image has equal red and blue channels. Any pixel whose red and
		// blue later differ by more than 80 must therefore come from the stamp.
		Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GRAY);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		if (date != null) exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, date);
		if (gps) {
			// Rational degrees, minutes and hundredths of seconds: 48° 51' 24.00'' N and 2° 21'
			// 3.00'' E.
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "48/1,51/1,2400/100");
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "2/1,21/1,300/100");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
		}
		// 1 means upright. Other values make the stamper place text in the displayed orientation,
		// as the rotation test checks.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
		exif.saveAttributes();
		return file;
	}

	private File jpeg(String name, String date, boolean gps, int orientation) throws Exception {
		return makeJpeg(new File(dir, name), date, gps, orientation);
	}

	private StampText stamp(File file, boolean keepOriginal) {
		// keepOriginal chooses between writing a "_ts" copy next to the photo and overwriting the
		// photo, as the tests below show.
		return PhotoStamper.addTimestamp(file.getAbsolutePath(), false, false, app, Typeface.DEFAULT, keepOriginal);
	}

	private static boolean marked(String path) throws Exception {
		String comment = new ExifInterface(path).getAttribute(ExifInterface.TAG_USER_COMMENT);
		// The stamper marks its output by ending the EXIF user comment with this text. This lets
		// tests tell stamped files from untouched ones.
		return comment != null && comment.endsWith("Timestamped by Camera Auto Timestamp");
	}

	// {left, top, right, bottom} of the pixels in the rows that are no longer grey
	private static int[] stampBounds(String path, int fromRow, int toRow) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		// The bounds start inverted, with left and top at the image size and right and bottom at
		// -1. A photo with no stamp pixels therefore leaves bounds[3] at -1.
		int[] bounds = { bitmap.getWidth(), bitmap.getHeight(), -1, -1 };
		// The row range is clipped to the image height, so a toRow beyond the image is harmless.
		for (int y = fromRow; y < Math.min(toRow, bitmap.getHeight()); y++) {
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
		// Settings are loaded first, so resetToDefaults and the setters below act on the loaded
		// store.
		load(app);
		resetToDefaults();
		setUsetextBorder(false);
		setTextSizeType(1);
		setDirectory(dir.getAbsolutePath());
		setUseDirectoryUri(false);
		// Port 9 is not served by the tests, so address lookups fail unless a test sets its own
		// URL.
		AddressLookup.setGeocodeUrl("http://127.0.0.1:9/none");
	}

	@Test
	public void stampsDateLocationAndTextsIntoTimestampedCopy() throws Exception {
		File photo = jpeg("IMG_1.jpg", D, true, 1);
		setIncludeLocation(true);
		setLocationOptions("0|1");
		setAddFileName(true);
		setIncludeExtraText(true);
		// The extra text spans two lines, so the stamp has five lines in all.
		setExtraText("Site A, Block 7, Level 3\n.");

		StampText result = stamp(photo, true);

		assertEquals(4, result.getSequence());
		assertEquals(new File(dir, "IMG_1_ts.jpg").getAbsolutePath(), result.getTitle());
		// Only the copy carries the marker; the original must stay unstamped.
		assertTrue(marked(result.getTitle()));
		assertFalse(marked(photo.getAbsolutePath()));
		// The copy keeps the original EXIF date.
		assertEquals(D, new ExifInterface(result.getTitle()).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
		// five lines at the bottom left, from the margin upwards, the extra text in reading order
		int[] bounds = stampBounds(result.getTitle(), 0, 600);
		// The checks require the left edge within 40 px of the side, the bottom below row 560 of
		// 600, and the top between rows 300 and 500. Together these put a multi-line block in the
		// lower left.
		assertTrue(Arrays.toString(bounds), bounds[0] < 40 && bounds[3] > 560 && bounds[1] > 300 && bounds[1] < 500);
		int[] topLine = stampBounds(result.getTitle(), bounds[1], bounds[1] + 10);
		// The ten rows from the top of the block must be more than 200 px wide.
		assertTrue(Arrays.toString(topLine), topLine[2] - topLine[0] > 200);
	}

	@Test
	public void sixPositionsAndExifRotationPlaceTheStamp() throws Exception {
		// {left, top, right, bottom} must each lie on the given side of the middle: -1 before, 1 after, 0 either
		int[][] expected = { { -1, 1, -1, 1 }, { 1, 1, 1, 1 }, { -1, -1, -1, -1 }, { 1, -1, 1, -1 }, { -1, 1, 1, 1 }, { -1, -1, 1, -1 } };
		for (int position = 0; position < 6; position++) {
			setStampPosition(position);
			File photo = makeJpeg(new File(dir, "IMG_P" + position + ".jpg"), "2024:05:17 14:03:22", false, 1);
			assertEquals(4, stamp(photo, false).getSequence());
			int[] bounds = stampBounds(photo.getAbsolutePath(), 0, 600);
			int[] middle = { 400, 300, 400, 300 };
			for (int i = 0; i < 4; i++) {
				// The product is positive only when the edge lies strictly on the expected side.
				// An edge exactly on the middle line fails.
				assertTrue(position + " " + Arrays.toString(bounds), (bounds[i] - middle[i]) * expected[position][i] > 0);
			}
		}
		// rotated 90 degrees: the bottom left of the shown photo is the bottom right of the stored one
		setStampPosition(0);
		File photo = jpeg("IMG_R.jpg", D, false, ExifInterface.ORIENTATION_ROTATE_90);
		assertEquals(4, stamp(photo, false).getSequence());
		int[] bounds = stampBounds(photo.getAbsolutePath(), 0, 600);
		// In stored pixels, the stamp must sit in the right and lower halves and be taller than it
		// is wide, because its lines run vertically.
		assertTrue(Arrays.toString(bounds), bounds[0] > 400 && bounds[1] > 300 && bounds[3] - bounds[1] > bounds[2] - bounds[0]);
		// The pixels are drawn rotated, but the orientation tag stays 6, the value of
		// ORIENTATION_ROTATE_90. Viewers therefore still turn the photo.
		assertEquals("6", new ExifInterface(photo.getAbsolutePath()).getAttribute(ExifInterface.TAG_ORIENTATION));
	}

	@Test
	public void sizeTypesScaleTheTextAndNoTimestampLeavesThePhoto() throws Exception {
		int lastHeight = 0;
		// In this order, each size type must give a taller stamp than the one before. lastHeight
		// starts at 0, so type 2 only needs some stamp to appear.
		for (int type : new int[] { 2, 1, 0, -1 }) {
			setTextSizeType(type);
			setTextSize(70);
			// The same file name is rewritten each round, so each stamp is measured on a fresh
			// grey photo.
			File photo = jpeg("IMG_S.jpg", D, false, 1);
			assertEquals(4, stamp(photo, false).getSequence());
			int[] bounds = stampBounds(photo.getAbsolutePath(), 0, 600);
			assertTrue(type + " " + Arrays.toString(bounds), bounds[3] - bounds[1] > lastHeight);
			lastHeight = bounds[3] - bounds[1];
		}
		setNoTimestamp(true);
		File photo = jpeg("IMG_S.jpg", D, false, 1);
		assertEquals(4, stamp(photo, false).getSequence());
		// With no timestamp the call still reports 4, but no pixel changes, so bottom stays -1.
		assertEquals(-1, stampBounds(photo.getAbsolutePath(), 0, 600)[3]);
	}

	@Test
	public void overwritesOriginalOrWritesIntoTheDocumentTree() throws Exception {
		File photo = jpeg("IMG_2.jpg", D, false, 1);
		StampText result = stamp(photo, false);
		assertEquals(4, result.getSequence());
		assertEquals(photo.getAbsolutePath(), result.getTitle());
		assertTrue(marked(photo.getAbsolutePath()));
		// Overwriting goes through a ".tmp" file, which must be gone afterwards.
		assertFalse(new File(photo.getAbsolutePath() + ".tmp").exists());

		// the tree is granted for DCIM, the photos are in DCIM/Camera
		File dcim = dir.getParentFile();
		// Access is granted for the DCIM tree, while the photos sit one folder below it in
		// DCIM/Camera.
		setDirectoryUri(DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:DCIM").toString());
		setDirectoryUriPath(dcim.getAbsolutePath());
		setUseDirectoryUri(true);
		File photo3 = jpeg("IMG_3.jpg", D, false, 1);
		result = stamp(photo3, true);
		assertEquals(4, result.getSequence());
		assertEquals(new File(dir, "IMG_3_ts.jpg").getAbsolutePath(), result.getTitle());
		assertTrue(marked(result.getTitle()));
		result = stamp(photo3, false);
		assertEquals(4, result.getSequence());
		assertTrue(marked(photo3.getAbsolutePath()));

		// a photo folder outside the granted tree fails
		setDirectory(new File(Environment.getExternalStorageDirectory(), "Pictures").getAbsolutePath());
		result = stamp(photo3, true);
		// Once the target folder is outside the granted tree's path, the same photo fails with
		// code 5.
		assertEquals(5, result.getSequence());
	}

	@Test
	public void resultCodesForMissingUndatedAndUndecodablePhotos() throws Exception {
		assertEquals(0, stamp(new File(dir, "none.jpg"), false).getSequence());
		File undated = jpeg("IMG_4.jpg", null, false, 1);
		StampText result = stamp(undated, false);
		assertEquals(1, result.getSequence());
		// The undated result's top line carries the message shown to the user.
		assertEquals("Date time not available", result.getTopLine());

		// EXIF header with a date, but no image data
		byte[] jpeg = Files.readAllBytes(jpeg("IMG_5.jpg", D, false, 1).toPath());
		// Reads the big-endian length of the first segment after the start marker, from bytes 4
		// and 5; the length counts its own two bytes. The copy keeps the start marker, that
		// segment and two extra bytes, which are then overwritten with the end-of-image marker FF
		// D9.
		int app1Length = ((jpeg[4] & 0xff) << 8) | (jpeg[5] & 0xff);
		byte[] broken = Arrays.copyOf(jpeg, 4 + app1Length + 2);
		broken[broken.length - 2] = (byte) 0xff;
		broken[broken.length - 1] = (byte) 0xd9;
		File undecodable = new File(dir, "IMG_6.jpg");
		Files.write(undecodable.toPath(), broken);
		assertEquals(2, stamp(undecodable, false).getSequence());

		// a GPS latitude without its reference: stamped without a position
		ExifInterface exif = new ExifInterface(jpeg("IMG_7.jpg", D, false, 1).getPath());
		// The latitude is set without TAG_GPS_LATITUDE_REF. The photo must still stamp with code
		// 4, only without a position.
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "48/1,51/1,2400/100");
		exif.saveAttributes();
		setIncludeLocation(true);
		setLocationOptions("0");
		assertEquals(4, stamp(new File(dir, "IMG_7.jpg"), false).getSequence());
	}

	@Test
	public void builtInAndCustomDateFormats() throws Exception {
		java.util.Date date = PhotoStamper.parseExifDate(D);
		StringBuilder all = new StringBuilder();
		// The built-in formats are ids 0 to 13, joined with '|' so one comparison covers them all.
		for (int id = 0; id < 14; id++) {
			all.append(PhotoStamper.formatDate(date, id, app)).append('|');
		}
		assertEquals("05/17/2024 14:03:22|05/17/2024 02:03 PM|2024-05-17 14:03:22|2024-05-17 02:03 PM|05/17/2024|2024-05-17|"
				+ "17.05.2024 14:03|17.May.2024 14:03|17-May-2024|17.05.2024_14: 03: 22|17.May.2024_14: 03: 22|May 17, 2024|"
				+ "17.05.2024|2024/05/17 14:03:22|", all.toString());

		StampDatabase db = new StampDatabase(app);
		DateFormatEntry entry = new DateFormatEntry();
		// On an empty table the first custom id is 1000. After the insert the next id is 1001, and
		// after the delete it is 1000 again.
		entry.setId(db.getNextDateFormatId());
		entry.setDateFormat("'day' d 'of' MMMM yyyy");
		db.insertDateFormat(entry);
		// formatDate caches custom formats in this static field. Clearing it forces a reload from
		// the database, so the insert and, later, the delete take effect.
		PhotoStamper.customDateFormats = null;
		assertEquals("day 17 of May 2024", PhotoStamper.formatDate(date, 1000, app));
		// An id with no format returns an empty string rather than throwing.
		assertEquals("", PhotoStamper.formatDate(date, 1001, app));
		assertEquals(1001, db.getNextDateFormatId());
		assertEquals(1, db.deleteDateFormat(1000));
		PhotoStamper.customDateFormats = null;
		assertEquals("", PhotoStamper.formatDate(date, 1000, app));
		assertEquals(1000, db.getNextDateFormatId());
	}

	@Test
	public void addressPartsAreLookedUpThenCachedElseCityUnavailable() throws Exception {
		LocalGeocodeServer server = new LocalGeocodeServer();
		AddressLookup.setGeocodeUrl(server.getUrl());
		setIncludeLocation(true);
		setLocationOptions("2");
		// Option 2 is answered by the local server, and the answer is cached for later photos.
		assertEquals(4, stamp(jpeg("IMG_7.jpg", D, true, 1), false).getSequence());
		// the online answer has no country name
		updateLocationOption(5, true);
		StampText result = stamp(jpeg("IMG_8.jpg", D, true, 1), false);
		assertEquals(8, result.getSequence());
		assertEquals("City name unavailable.", result.getTopLine());

		// no geocoder now: the cached address serves photos within 100 m, but never option 9
		server.stop();
		setLocationOptions("2");
		assertEquals(4, stamp(jpeg("IMG_9.jpg", D, true, 1), false).getSequence());
		setLocationOptions("2|9");
		// Adding option 9 gives code 8 again with no server, even though option 2 alone still
		// succeeds from the cache.
		assertEquals(8, stamp(jpeg("IMG_10.jpg", D, true, 1), false).getSequence());
	}
}
