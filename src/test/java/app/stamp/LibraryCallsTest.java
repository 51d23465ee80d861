/*
 * Robolectric tests with native graphics for the stamping app's helpers. They cover DES string
 * encryption, splitting decimal degrees into degrees, minutes and seconds, a picture counter kept
 * in preferences, turning a storage tree URI into a file path, bitmap sampling and text measuring,
 * and a debug log that starts over past its size. Each test calls the static helpers directly with
 * the shared application. The image test builds its JPEG with PhotoStamperTest.makeJpeg.
 */
package app.stamp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.media.*;
import android.net.*;
import android.os.*;
import android.os.storage.StorageManager;
import android.provider.*;

import com.android.externalstorage.ExternalStorageProvider;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;

import app.util.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryCallsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The seconds value is divided by ten and rounded. For 48.856667 degrees: 0.856667 × 60 =
	 * 51.40002 minutes, and 0.40002 × 60 ≈ 24.001 seconds, which prints as 2400.
	 */
	private static String dms(GpsCoordinate c) {
		return c.getDegrees() + " " + c.getMinutes() + " " + Math.round(c.getSecondsMillis() / 10) + " " + c.getDirection();
	}

	/**
	 * Wraps a tree document id such as "primary:DCIM/Camera" in an external-storage tree URI, then
	 * asks the resolver for the matching file path.
	 */
	private String path(String treeDocumentId) {
		Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, treeDocumentId);
		return StoragePathResolver.getPathFromTreeUri(tree, app);
	}

	@Test
	public void cipherCoordinatesAndCounterInPrefs() {
		String secret = DesCipher.encrypt("coins=25", "k3y-Secret");
		assertNotEquals("coins=25", secret);
		assertEquals("coins=25", DesCipher.decrypt(secret, "k3y-Secret"));
		// A wrong key does not throw; decrypt returns the empty string.
		assertEquals("", DesCipher.decrypt(secret, "short"));

		assertEquals("48 51 2400 N", dms(GpsCoordinate.fromLatitude(48.856667)));
		// A negative longitude gives direction W with positive parts. 0.985 × 60 = 59.1 minutes,
		// and 0.1 × 60 = 6 seconds, printed as 600.
		assertEquals("73 59 600 W", dms(GpsCoordinate.fromLongitude(-73.985)));

		assertEquals(0, PictureCounter.getPicturesCount(app));
		PictureCounter.incrementPicturesCount(app);
		// Starting from 0, the first increment gives 1, and the second returns the new value, 2.
		assertEquals(2, PictureCounter.incrementPicturesCount(app));
		assertEquals(2, PictureCounter.getPicturesCount(app));
		// Setting the stored picturesCount preference to null reads back as a count of 0.
		Prefs.setPref(app, "picturesCount", null);
		assertEquals(0, PictureCounter.getPicturesCount(app));
	}

	@Test
	public void storagePathFromTreeUri() {
		ShadowStorageManager storage = shadowOf((StorageManager) app.getSystemService(Context.STORAGE_SERVICE));
		File primary = Environment.getExternalStorageDirectory();
		// Two volumes are registered: the primary one, and an SD card whose filesystem UUID is the
		// prefix used in its tree ids.
		storage.addStorageVolume(new StorageVolumeBuilder("primary", primary, "Internal", UserHandle.CURRENT, "mounted")
				.setIsPrimary(true).build());
		storage.addStorageVolume(new StorageVolumeBuilder("public:8,1", new File("/storage/1234-5678"), "SD card",
				UserHandle.CURRENT, "mounted").setFsUuid("1234-5678").build());
		assertEquals(primary.getAbsolutePath() + "/DCIM/Camera", path("primary:DCIM/Camera"));
		assertEquals(primary.getAbsolutePath(), path("primary:"));
		// A trailing slash in the document id is dropped. A volume id that matches no registered
		// volume resolves to "/".
		assertEquals("/storage/1234-5678/Pictures", path("1234-5678:Pictures/"));
		assertEquals("/", path("9999-0000:Pictures"));
	}

	@Test
	public void bitmapSampleSizeThumbnailRotatedDecodeAndTextBounds() throws Exception {
		String photo = PhotoStamperTest.makeJpeg(new File(app.getCacheDir(), "IMG.jpg"), null, false, 6).getAbsolutePath();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = 4000;
		options.outHeight = 3000;
		// A 4000x3000 image gives a sample size of 2 for 1000x1000, 4 for 900x500, and 1 when the
		// requested size equals the full size.
		assertEquals(2, BitmapUtils.calculateInSampleSize(options, 1000, 1000));
		assertEquals(4, BitmapUtils.calculateInSampleSize(options, 900, 500));
		assertEquals(1, BitmapUtils.calculateInSampleSize(options, 4000, 3000));

		Bitmap sampled = BitmapUtils.decodeSampled(photo, 200, 200);
		// The test JPEG is 800x600 with EXIF orientation 6. The sampled decode is therefore
		// expected turned upright, at 300x400.
		assertEquals("300x400", sampled.getWidth() + "x" + sampled.getHeight());
		Bitmap thumbnail = BitmapUtils.decodeThumbnail(photo, 96);
		assertEquals("96x96", thumbnail.getWidth() + "x" + thumbnail.getHeight());

		Paint paint = new Paint();
		paint.setTextSize(40);
		assertTrue(BitmapUtils.measureText("Camera", paint).getWidth() > BitmapUtils.measureText("Cam", paint).getWidth());
		// An empty string measures a height of zero.
		assertEquals(0, BitmapUtils.measureText("", paint).getHeight());
	}

	@Test
	public void fileLogWritesAndRollsOverPastItsSize() throws Exception {
		File dir = new File(app.getCacheDir(), "log");
		// The static log directory must point at the cache folder before logging is enabled and
		// anything is written.
		FileLog.logDir = dir.getAbsolutePath();
		FileLog.setEnabled(true);
		for (int i = 0; i < 4; i++) {
			// Four entries of 30,000 characters each push Debug.txt past 100,000 bytes.
			FileLog.write("0123456789".repeat(3000), "Stamp" + i, true);
		}
		File log = new File(dir, "Debug.txt");
		assertTrue(log.length() > 100000);
		// Once the file is past its size, this write starts it over. The file then holds little
		// more than this entry, written as a "TAG: Stamp4" line followed by the text.
		FileLog.write("last", "Stamp4", true);
		assertTrue(log.length() < 1000);
		assertTrue(new String(java.nio.file.Files.readAllBytes(log.toPath())).contains("TAG: Stamp4\nlast\n"));
	}
}
