/*
 * Runs the automatic stamping job services end to end against FakeMediaProvider. Each photo is
 * written to disk, inserted as an image row, and its row URI is passed to onStartJob as a
 * triggered content URI. setUp installs the provider, makes AsyncTask work run inline, and resets
 * AppSettings to defaults with the trial off. Most services finish their work once the main looper
 * is idled. CameraJobSchedulerService0 posts to its own handler looper instead. Tests then check
 * which files were rewritten, the stamp counter, toasts, job completion and whether the job
 * scheduled itself again.
 */
package com.garretra.cameraautotimestamp;

import static com.garretra.cameraautotimestamp.FakeMediaProvider.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import com.garretra.cameratimestamp.CameraAutoTimestampAppDetailActivity;
import com.garretra.cameratimestamp.DialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import app.stamp.PictureCounter;
import app.util.Prefs;
import settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoStampJobsTest {
    Application app;
    File camera;
    /**
     * Read once per test instance, so photos given now share one EXIF second; JUnit makes a fresh
     * instance for each test.
     */
    long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FakeMediaProvider.install();
        // Background work then runs on the calling thread, so it is complete by the time the
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppSettings.load(app);
        AppSettings.resetToDefaults();
        AppSettings.setVersionTrial(false);
        // Photos go in a Camera folder under the service's directoryPath, the place the service
        // looks at.
        camera = new File(CameraJobSchedulerService.directoryPath, "Camera");
    }

    /**
     * Inserts each photo and starts a created service with all the row URIs. It requires
     * onStartJob to return true, meaning the job goes on after the call. It then idles the main
     * looper so the posted stamping and jobFinished run.
     */
    private CameraJobSchedulerService runContentJob(File... photos) {
        android.net.Uri[] uris = new android.net.Uri[photos.length];
        for (int i = 0; i < photos.length; i++) {
            uris[i] = insertImage(app, photos[i]);
        }
        CameraJobSchedulerService service = Robolectric.buildService(CameraJobSchedulerService.class).create().get();
        assertTrue(service.onStartJob(jobParameters(uris)));
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * Counts pending jobs whose component is the given service; a count of 1 means the job
     * re-registered itself once.
     */
    private long pendingJobs(Class<?> service) {
        return app.getSystemService(JobScheduler.class).getAllPendingJobs().stream()
                .filter(job -> job.getService().getClassName().equals(service.getName())).count();
    }

    @Test
    public void contentJobStampsTheNewPhotoOnlyAndSchedulesItselfAgain() throws Exception {
        // Only this photo is current; the second is a minute older, and the third already carries
        // the stamp marker in its user comment.
        File fresh = photo(camera, "IMG_new.jpg", now, null);
        File old = photo(camera, "IMG_old.jpg", now - 60000, null);
        File done = photo(camera, "IMG_done.jpg", now - 1000, "x Timestamped by Camera Auto Timestamp");
        long oldLength = old.length(), doneLength = done.length();

        CameraJobSchedulerService service = runContentJob(fresh, old, done);

        assertTrue(CameraJobSchedulerService.isTimestamped(fresh.getPath()));
        // An unchanged length is the evidence that the file was not rewritten.
        assertEquals(oldLength, old.length());
        assertEquals(doneLength, done.length());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(fresh.getPath()));
        assertEquals(1, PictureCounter.getPicturesCount(app));
        assertEquals("Timestamp added.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).getIsJobFinished());
        assertEquals(1, pendingJobs(CameraJobSchedulerService.class));
    }

    @Test
    public void contentJobSkipsHandledPhotosCopiesAndNonJpegs() throws Exception {
        runContentJob(photo(camera, "IMG_1.jpg", now, null));
        // The file is recreated without the marker, so only the service's own record of the first
        // run can cause it to be skipped.
        File handled = photo(camera, "IMG_1.jpg", now, null); // the same photo, reported again unmarked
        // It shares IMG_1's EXIF second but has another name, and it is still stamped.
        File sameSecond = photo(camera, "IMG_2.jpg", now, null);
        // It is newer than the rest, yet it stays unstamped, as the assertion on the copy shows.
        File copy = photo(camera, "IMG_3_copy.jpg", now + 2000, null);
        // The PNG has no EXIF date; its length is compared afterwards to show it was left alone.
        File png = photo(camera, "IMG_4.png", 0, null);
        long pngLength = png.length();
        // Clears the first run's toast so shownToastCount reflects only the second run.
        ShadowToast.reset();

        runContentJob(handled, sameSecond, copy, png);

        assertFalse(CameraJobSchedulerService.isTimestamped(handled.getPath()));
        assertTrue(CameraJobSchedulerService.isTimestamped(sameSecond.getPath()));
        assertFalse(CameraJobSchedulerService.isTimestamped(copy.getPath()));
        assertEquals(pngLength, png.length());
        assertEquals(1, ShadowToast.shownToastCount());
        // The counter adds up over both runs: 1 from the first run plus 1 for IMG_2 gives 2.
        assertEquals(2, PictureCounter.getPicturesCount(app));
    }

    @Test
    public void lastTrialCoinResetsTheSettingsAndShowsTheDialog() throws Exception {
        AppSettings.setExtraText("my text");
        AppSettings.setVersionTrial(true);
        // One coin left, so a single stamp spends it: the balance drops to 0, the extra text is
        // reset to empty, and the dialog starts.
        Prefs.setPref(app, "coinBalance", "1");

        runContentJob(photo(camera, "IMG_1.jpg", now, null));

        assertEquals(0, CameraAutoTimestampAppDetailActivity.getCoinBalance(app));
        assertEquals("", AppSettings.getExtraText());
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(app.getString(R.string.rewards_ends_message), dialog.getStringExtra(DialogActivity.EXTRA_MESSAGE));
    }

    @Test
    public void jobService0StampsNewPhotosOfTheChosenFolder() throws Exception {
        // Service0 only stamps photos from this folder, so the recent photo in Other is left
        // unstamped.
        AppSettings.setDirectory(camera.getPath());
        File fresh = photo(camera, "IMG_new.jpg", now, null);
        File twin = photo(camera, "IMG_twin.jpg", now, null);
        File old = photo(camera, "IMG_old.jpg", now - 60000, null);
        File elsewhere = photo(new File(camera.getParentFile(), "Other"), "IMG_x.jpg", now - 1000, null);
        CameraJobSchedulerService0 service = Robolectric.buildService(CameraJobSchedulerService0.class).create().get();

        assertTrue(service.onStartJob(jobParameters(insertImage(app, fresh), insertImage(app, twin), insertImage(app, old), insertImage(app, elsewhere))));
        // Work runs on a looper other than the main one, so that looper is the one idled.
        assertNotSame(Looper.getMainLooper(), service.handler.getLooper());
        shadowOf(service.handler.getLooper()).idle();

        assertTrue(CameraJobSchedulerService.isTimestamped(fresh.getPath()));
        assertTrue(CameraJobSchedulerService.isTimestamped(twin.getPath()));
        assertFalse(CameraJobSchedulerService.isTimestamped(old.getPath()));
        assertFalse(CameraJobSchedulerService.isTimestamped(elsewhere.getPath()));
        assertEquals("Timestamp added.", ShadowToast.getTextOfLatestToast());
        // jobFinished only shows up after the handler's clock moves on 200 ms, so a plain idle is
        // not enough.
        shadowOf(service.handler.getLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(shadowOf(service).getIsJobFinished());
        assertEquals(1, pendingJobs(CameraJobSchedulerService0.class));
    }

    @Test
    public void archivedContentJobHandsOnTwoPhotosOfOneSecond() throws Exception {
        File fresh = photo(camera, "IMG_new.jpg", now, null);
        File twin = photo(camera, "IMG_twin.jpg", now, null);
        Robolectric.buildService(com.garretra.cameraautotimestamp.com.garretra.cameraautotimestamp.archive.CameraJobSchedulerService.class).create().get()
                .onStartJob(jobParameters(insertImage(app, fresh), insertImage(app, twin)));
        shadowOf(Looper.getMainLooper()).idle();

        // The archived service queues the paths for CameraServiceN rather than stamping them. Both
        // paths of one second are kept, in insertion order.
        Collection<String> queue = ReflectionHelpers.getStaticField(com.garretra.cameraautotimestamp.com.garretra.cameraautotimestamp.archive.CameraServiceN.class, "pendingPaths");
        List<String> handedOn = new ArrayList<>(queue);
        // The queue is a static field, so it is emptied to keep it from carrying into other tests.
        queue.clear();
        assertEquals(Arrays.asList(fresh.getPath(), twin.getPath()), handedOn);
    }

    @Test
    public void exampleJobListsTheNewDcimPhotos() throws Exception {
        File inDcim = photo(new File(CameraJobSchedulerServiceExample.dcimPath), "IMG_1.jpg", now, null);
        File outside = photo(app.getFilesDir(), "IMG_2.jpg", now, null);
        android.net.Uri row = insertImage(app, inDcim);
        CameraJobSchedulerServiceExample service = Robolectric.buildService(CameraJobSchedulerServiceExample.class).create().get();

        // The bare collection URI is what adds the line "Photos rescan needed!". The photo outside
        // DCIM is left out of the list, though its row is also triggered.
        service.onStartJob(jobParameters(row, insertImage(app, outside), MediaStore.Images.Media.EXTERNAL_CONTENT_URI));

        assertEquals("New photos:\n" + row.getLastPathSegment() + ": " + inDcim.getPath() + "\nPhotos rescan needed!",
                ShadowToast.getTextOfLatestToast());
        // The job is seen as finished only after the main looper's clock advances one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(service).getIsJobFinished());
        assertEquals(1, pendingJobs(CameraJobSchedulerServiceExample.class));
    }
}
