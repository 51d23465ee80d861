/*
 * Checks the broadcast receivers that react to new photos and to boot and unlock, with
 * FakeMediaProvider installed and its static photo and insertImage helpers. setUp resets the
 * static settings to defaults with auto-stamping on, points external storage at the root above
 * DCIM/Camera, and pins SDK_INT to 23; restoreSdk puts the real level back after each test.
 * broadcast hands intents to the matching receivers on the test thread, so assertions can follow
 * right after it returns. The boot test instead uses sendBroadcast and idles the main looper.
 * Cases covered are the permission detour, keep-original copies, skipped inputs, the grant flow
 * for photos outside DCIM, the scoped-storage cutoff and job scheduling.
 */
package com.garretra.cameratimestamp;

import static com.garretra.cameraautotimestamp.FakeMediaProvider.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.garretra.cameraautotimestamp.CameraJobSchedulerService;
import com.garretra.cameraautotimestamp.FakeMediaProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import app.stamp.PictureCounter;
import settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoReceiversTest {
    /**
     * The runner's real SDK level, captured when the test instance is built so restoreSdk can undo
     * every SDK_INT override.
     */
    final int sdk = Build.VERSION.SDK_INT;
    Application app;
    File camera;
    /**
     * Passed as the taken time for photos meant to be stamped; 0 is passed where the test expects
     * the undated-photo error or no stamping at all.
     */
    long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FakeMediaProvider.install();
        AppSettings.load(app);
        AppSettings.resetToDefaults();
        AppSettings.setVersionTrial(false);
        AppSettings.setEnabled(true);
        camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // camera is DCIM/Camera under the public DCIM directory, so two getParentFile calls give
        // the storage root that holds DCIM.
        ShadowEnvironment.setExternalStorageDirectory(camera.getParentFile().getParentFile().toPath());
        // Each test starts at SDK 23 unless it changes SDK_INT itself.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /** Hands the broadcast to the receivers the manifest declares for its action. */
    private void broadcast(Intent intent) {
        // Only receivers registered with the shadow application are visited, each is called
        // synchronously, and one intent can reach several receivers whose filters match its
        // action.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().matchAction(intent.getAction())) {
                wrapper.getBroadcastReceiver().onReceive(app, intent);
            }
        }
    }

    /**
     * Without these runtime permissions, a NEW_PICTURE broadcast is expected to open the
     * permissions activity instead of stamping.
     */
    private void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void newPictureBroadcastAsksForStorageThenStampsThePhoto() throws Exception {
        File jpeg = photo(camera, "IMG_1.jpg", now, null);
        // insertImage registers the file with the fake media store, and its returned URI becomes
        // the broadcast data, just as a camera's NEW_PICTURE carries a content URI.
        Intent newPicture = new Intent("android.hardware.action.NEW_PICTURE").setDataAndType(insertImage(app, jpeg), "image/jpeg");

        // The first delivery, without permission, starts CameraAutoTimestampPermissionsActivity2
        // and leaves the photo unstamped. The same intent after the grant stamps it, counts one
        // picture, and leaves directory-URI mode off.
        broadcast(newPicture);
        assertEquals(CameraAutoTimestampPermissionsActivity2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(CameraJobSchedulerService.isTimestamped(jpeg.getPath()));

        grantStorage();
        broadcast(newPicture);
        assertTrue(CameraJobSchedulerService.isTimestamped(jpeg.getPath()));
        assertEquals("Timestamp added.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, PictureCounter.getPicturesCount(app));
        assertFalse(AppSettings.isUseDirectoryUri());
    }

    @Test
    public void appNewPictureBroadcastStampsThePhotoAtItsPath() throws Exception {
        grantStorage();
        // With keep-original on, IMG_1_ts.jpg is written next to the untouched IMG_1.jpg and the
        // toast wording changes to match. The setting is switched back at the end because settings
        // are static.
        AppSettings.setKeepOriginal(true);
        File jpeg = photo(camera, "IMG_1.jpg", now, null);

        // The app's own NEW_PICTURE action carries a file path extra instead of a content URI.
        broadcast(new Intent("com.garretra.NEW_PICTURE").putExtra("path", jpeg.getPath()));

        assertEquals("Timestamped copy created.", ShadowToast.getTextOfLatestToast());
        assertFalse(CameraJobSchedulerService.isTimestamped(jpeg.getPath()));
        assertTrue(CameraJobSchedulerService.isTimestamped(new File(camera, "IMG_1_ts.jpg").getPath()));
        AppSettings.setKeepOriginal(false);
    }

    @Test
    public void receiversSkipPngsUndatedAndRepeatedPhotosAndSendSdCardPhotosToTheGrant() throws Exception {
        grantStorage();
        File png = photo(camera, "IMG_2.png", 0, null);
        // The PNG's length is recorded so the test can show the file was not rewritten; no toast
        // at all is expected for it.
        long pngLength = png.length();
        broadcast(new Intent("com.garretra.NEW_PICTURE").putExtra("path", png.getPath()));
        assertEquals(pngLength, png.length());
        assertNull(ShadowToast.getLatestToast());

        // Given 0 as its time, this photo is expected to be rejected with the undated-photo toast.
        File undated = photo(camera, "IMG_3.jpg", 0, null);
        broadcast(new Intent("com.garretra.NEW_PICTURE").putExtra("path", undated.getPath()));
        assertEquals("Error: Photo without timestamp", ShadowToast.getTextOfLatestToast());

        // The same path is broadcast twice but stamped once: the picture count stays at 1.
        File jpeg = photo(camera, "IMG_4.jpg", now, null);
        broadcast(new Intent("com.garretra.NEW_PICTURE").putExtra("path", jpeg.getPath()));
        broadcast(new Intent("com.garretra.NEW_PICTURE").putExtra("path", jpeg.getPath()));
        assertEquals(1, PictureCounter.getPicturesCount(app));

        // A photo in an sdcard folder inside the app files directory, away from the DCIM tree set
        // up above, is expected to start WritePermissionsActivity with the photo's folder and path
        // as extras instead of being stamped.
        File sdCard = photo(new File(app.getFilesDir(), "sdcard/DCIM"), "IMG_5.jpg", now, null);
        broadcast(new Intent("com.garretra.NEW_PICTURE").putExtra("path", sdCard.getPath()));
        Intent grant = shadowOf(app).getNextStartedActivity();
        assertEquals(WritePermissionsActivity.class.getName(), grant.getComponent().getClassName());
        assertEquals(sdCard.getParent(), grant.getStringExtra(WritePermissionsActivity.EXTRA_SELECTED_DIRECTORY));
        assertEquals(sdCard.getPath(), grant.getStringExtra(WritePermissionsActivity.EXTRA_IMAGE_PATH));

        // At the scoped-storage minimum SDK, the media-store broadcast is expected to be ignored:
        // IMG_6 stays unstamped and the count remains 1.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", CameraAutoTimestampAppDetailActivity.scopedStorageMinSdk);
        File later = photo(camera, "IMG_6.jpg", now, null);
        broadcast(new Intent("android.hardware.action.NEW_PICTURE").setDataAndType(insertImage(app, later), "image/jpeg"));
        assertFalse(CameraJobSchedulerService.isTimestamped(later.getPath()));
        assertEquals(1, PictureCounter.getPicturesCount(app));
    }

    @Test
    public void bootAndUserPresentScheduleTheJobOnlyWhenAutoStampingIsOn() throws Exception {
        // Undoes setUp's SDK 23 pin, so the receivers run at the runner's own level.
        restoreSdk();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // With auto-stamping off, neither boot nor unlock may leave a pending job.
        AppSettings.setEnabled(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(scheduler.getAllPendingJobs().isEmpty());

        AppSettings.setEnabled(true);
        // A processed_file.txt created here is expected to be gone after boot, along with the job
        // being scheduled.
        File handled = new File(app.getFilesDir(), "processed_file.txt");
        assertTrue(handled.createNewFile());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(CameraJobSchedulerService.isJobScheduled(app));
        assertFalse(handled.exists());

        // Cancelling every job first shows that unlock alone schedules the job again.
        scheduler.cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(CameraJobSchedulerService.isJobScheduled(app));
    }
}
