/*
 * Exercises the folder-watching services CameraService and CameraServiceN, plus their archived
 * variants, with a stub media store and real JPEGs. Media answers every images query with the
 * paths the test added, newest first. photo writes a dated JPEG and makes its folder the watched
 * one, grant gives storage permissions, and awaitStamped polls until stamping done on another
 * thread shows on disk. Tests switch SDK_INT between 23 and the runner's level to compare
 * behaviour. restoreSdk clears the stub and restores the level after each test. sdk, photo and
 * grant are shared with QueuedAndWidgetTest.
 */
package com.garretra.cameratimestamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.garretra.cameraautotimestamp.CameraJobSchedulerService;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import observer.ServiceCallback;
import settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatcherServiceTest {

    /** The images table of the media store: the paths it was given, newest first. */
    public static class Media extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates and the test share one list;
         * restoreSdk clears it between tests.
         */
        static final ArrayList<String> paths = new ArrayList<>();
        public boolean onCreate() { return true; }
        /**
         * Ignores uri, projection, selection and order and returns a single DATA column. The loop
         * runs backwards, so with paths a, b, c added the rows come out c, b, a.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            for (int i = paths.size() - 1; i >= 0; i--) cursor.addRow(new Object[] {paths.get(i)});
            return cursor;
        }
        public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Writes do nothing: insert returns null and delete and update report zero rows.
         */
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Read once when the class loads, before any test overrides SDK_INT, so it holds the runner's
     * level.
     */
    static final int sdk = Build.VERSION.SDK_INT;
    final Application app = RuntimeEnvironment.getApplication();
    final File dir = new File(app.getExternalFilesDir(null), "DCIM/Camera");

    /** A photo in the watched folder, taken at the given time, and settings that watch that folder. */
    static File photo(File dir, String name, long taken) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The static initialized flag is reset before load. This folder then becomes the watched
        // directory with watching enabled, so every photo call moves the watched folder to its dir
        // and turns watching back on.
        ReflectionHelpers.setStaticField(AppSettings.class, "initialized", false);
        AppSettings.load(app);
        dir.mkdirs();
        AppSettings.setDirectory(dir.getPath());
        AppSettings.setEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.rgb(40, 90, 160));
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // The taken time is written as the EXIF DateTime in yyyy:MM:dd HH:mm:ss form, formatted
        // with the US locale so the digits stay ASCII.
        exif.setAttribute(ExifInterface.TAG_DATETIME, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(taken)));
        exif.saveAttributes();
        return file;
    }

    static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Polls every 100 ms for up to 100 rounds, about 10 s, then waits 200 ms more and drains the
     * main looper so toasts and counts posted after the file write are in place. It returns the
     * final state instead of throwing.
     */
    static boolean awaitStamped(File file) throws InterruptedException {
        for (int i = 0; i < 100 && !CameraJobSchedulerService.isTimestamped(file.getPath()); i++) Thread.sleep(100);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        return CameraJobSchedulerService.isTimestamped(file.getPath());
    }

    @After
    public void restoreSdk() {
        Media.paths.clear();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void belowMediaStoreLevelStampsNewPhotosOfTheWatchedFolder() throws Exception {
        // Turns on the showNotification preference before the service is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showNotification", true).commit();
        // Six minutes old, so the later photoPath start must leave it alone.
        File old = photo(dir, "IMG_0001.jpg", System.currentTimeMillis() - 6 * 60 * 1000);
        grant();
        Robolectric.setupContentProvider(Media.class, "media");
        final ArrayList<String> heard = new ArrayList<>();
        CameraService.setListener(new ServiceCallback() {
            public void onServiceStarted() { heard.add("started"); }
            public void onServiceStopped() { heard.add("stopped"); }
        });
        // At 23 the service is expected to keep running in the foreground, with the app name as
        // the notification title.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        ServiceController<CameraService> controller = Robolectric.buildService(CameraService.class).create();
        assertTrue(CameraService.isRunning());
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Camera Auto Timestamp", notification.extras.getString(Notification.EXTRA_TITLE));

        // the camera's NEW_PICTURE broadcast for a photo just taken in the folder
        File taken = photo(dir, "IMG_0002.jpg", System.currentTimeMillis());
        Media.paths.add(taken.getPath());
        Intent newPicture = new Intent("android.hardware.action.NEW_PICTURE");
        // The stub never reads the URI's id; any images query returns taken, the only path added.
        newPicture.setDataAndType(Uri.parse("content://media/external/images/media/2"), "image/jpeg");
        app.sendBroadcast(newPicture);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(awaitStamped(taken));
        assertEquals("Timestamp added.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, CameraService.getPicturesCount(app));

        // a photoPath start: a photo older than five minutes is left alone
        controller.withIntent(new Intent().putExtra("photoPath", old.getPath())).startCommand(0, 1);
        File queued = photo(dir, "IMG_0003.jpg", System.currentTimeMillis());
        controller.withIntent(new Intent().putExtra("photoPath", queued.getPath())).startCommand(0, 2);
        assertTrue(awaitStamped(queued));
        assertFalse(CameraJobSchedulerService.isTimestamped(old.getPath()));
        assertEquals(2, CameraService.getPicturesCount(app));

        // Destroying the service ends isRunning, and the listener must have heard exactly one
        // start and one stop; the listener is cleared afterwards because it is static.
        controller.destroy();
        assertFalse(CameraService.isRunning());
        assertEquals("[started, stopped]", heard.toString());
        CameraService.setListener(null);
    }

    @Test
    public void atMediaStoreLevelSchedulesTheJobAndWithoutPermissionStops() throws Exception {
        // Without permissions the service stops itself on create, and a photoPath start then
        // schedules no job.
        File taken = photo(dir, "IMG_0001.jpg", System.currentTimeMillis());
        Intent start = new Intent().putExtra("photoPath", taken.getPath());
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        ServiceController<CameraService> refused = Robolectric.buildService(CameraService.class).create();
        assertTrue(shadowOf(refused.get()).isStoppedBySelf());
        refused.withIntent(start).startCommand(0, 1);
        assertEquals(0, scheduler.getAllPendingJobs().size());
        // At 23, without permissions, the service also stops itself and is not left running.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        assertTrue(shadowOf(Robolectric.buildService(CameraService.class).create().get()).isStoppedBySelf());
        assertFalse(CameraService.isRunning());

        // With permissions at the runner's level, create schedules the job and the service stops
        // itself instead of watching.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        grant();
        ServiceController<CameraService> controller = Robolectric.buildService(CameraService.class).create();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(CameraJobSchedulerService.isJobScheduled(app));
        assertFalse(CameraService.isRunning());
        // The archived CameraService is given the same photoPath start, and no assertion follows
        // for it.
        Robolectric.buildService(com.garretra.cameraautotimestamp.com.garretra.cameraautotimestamp.archive.CameraService.class).create().withIntent(start).startCommand(0, 1);

        // Even with watching off, a photoPath start at 23 is expected to stamp the photo.
        AppSettings.setEnabled(false);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        controller = Robolectric.buildService(CameraService.class).create().withIntent(start).startCommand(0, 1);
        assertTrue(awaitStamped(taken));
        controller.destroy();
        // the archived service too: with watching off a photoPath start still stamps
        File again = photo(dir, "IMG_0002.jpg", System.currentTimeMillis());
        // photo switched watching back on, so it is turned off again here.
        AppSettings.setEnabled(false);
        ServiceController<?> archived = Robolectric.buildService(com.garretra.cameraautotimestamp.com.garretra.cameraautotimestamp.archive.CameraService.class)
                .create().withIntent(new Intent().putExtra("photoPath", again.getPath())).startCommand(0, 1);
        assertTrue(awaitStamped(again));
        archived.destroy();
    }

    @Test
    public void serviceNStampsTheNewPhotosOfItsFolder() throws Exception {
        // elsewhere is created in the parent of dir. Since photo moves the watched directory on
        // every call, the last call, with dir, leaves dir watched.
        File elsewhere = photo(app.getExternalFilesDir(null), "IMG_0005.jpg", System.currentTimeMillis());
        File taken = photo(dir, "IMG_0004.jpg", System.currentTimeMillis());
        File second = photo(dir, "IMG_0006.jpg", System.currentTimeMillis());
        Robolectric.setupContentProvider(Media.class, "media");
        // Added in the order taken, elsewhere, second, so the stub lists second, elsewhere, taken.
        Media.paths.add(taken.getPath());
        Media.paths.add(elsewhere.getPath());
        Media.paths.add(second.getPath());
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Without permissions CameraServiceN stops itself on create; after the grant it keeps
        // running.
        assertTrue(shadowOf(Robolectric.buildService(CameraServiceN.class).create().get()).isStoppedBySelf());
        grant();
        ServiceController<CameraServiceN> controller = Robolectric.buildService(CameraServiceN.class).create();
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        // A change notification on the images URI starts the scan. Both photos in dir are stamped,
        // the one elsewhere is not, and two pictures are counted.
        app.getContentResolver().notifyChange(images, null);
        assertTrue(awaitStamped(taken));
        assertTrue(awaitStamped(second));
        assertFalse(CameraJobSchedulerService.isTimestamped(elsewhere.getPath()));
        assertEquals(2, CameraService.getPicturesCount(app));
        assertEquals("Timestamp added.", ShadowToast.getTextOfLatestToast());

        controller.destroy();
        // Destroy must unregister the content observer from the images URI.
        assertEquals(0, shadowOf(app.getContentResolver()).getContentObservers(images).size());
    }

    /** Starts the archived CameraServiceN with a photo queued, not through the controller (which idles the main looper), and waits for its thread. */
    private static ServiceController<?> startArchivedServiceN(File queued) {
        // enqueue is static, so the photo waits in the queue before the service exists.
        com.garretra.cameraautotimestamp.com.garretra.cameraautotimestamp.archive.CameraServiceN.enqueue(queued.getPath());
        ServiceController<?> controller = Robolectric.buildService(com.garretra.cameraautotimestamp.com.garretra.cameraautotimestamp.archive.CameraServiceN.class).create();
        // An empty intent with start id 1; the photo comes only from the enqueue call above.
        controller.get().onStartCommand(new Intent(), 0, 1);
        // workerThread is read by reflection, and idling its looper runs the queued stamping on
        // that thread before returning.
        shadowOf(((HandlerThread) ReflectionHelpers.getField(controller.get(), "workerThread")).getLooper()).idle();
        return controller;
    }

    @Test(timeout = 30000)
    public void archivedServiceNStampsOffTheMainThreadAndDropsPhotosWhileStampingIsOff() throws Exception {
        // These photos sit in DCIM/Camera under the external storage root, not in the app's own
        // files directory.
        File shared = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera");
        File taken = photo(shared, "IMG_0007.jpg", System.currentTimeMillis());
        File whileOff = photo(shared, "IMG_0008.jpg", System.currentTimeMillis());
        grant();
        // With watching on, the queued photo is stamped on the worker thread.
        ServiceController<?> controller = startArchivedServiceN(taken);
        assertTrue(CameraJobSchedulerService.isTimestamped(taken.getPath()));
        controller.destroy();

        // a worker that spins on the photo never idles: the timeout ends the wait
        AppSettings.setEnabled(false);
        controller = startArchivedServiceN(whileOff);
        // With watching off, the service stops itself and the queued photo stays unstamped.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(CameraJobSchedulerService.isTimestamped(whileOff.getPath()));
        controller.destroy();
    }
}
