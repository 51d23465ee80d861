/*
 * Covers the queue-driven PhotoProcessingService and the home-screen widgets. queue starts the
 * service once per photo, then drains the looper of its private handler, which must not be the
 * main looper, so stamping has finished when it returns. The widget test inserts a cameraApp row,
 * renders each RemoteViews into a 300x120 bitmap through show, and samples one pixel of the switch
 * to tell the on colour from the off colour. It then taps the switch twice to start and stop
 * CameraService. Archived variants of the service and widget are driven too, using
 * WatcherServiceTest's static photo and permission helpers.
 */
package com.garretra.cameratimestamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.garretra.cameraautotimestamp.CameraJobSchedulerService;
import com.garretra.cameraautotimestamp.PhotoProcessingService;
import com.garretra.cameraautotimestamp.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.stamp.StampDatabase;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QueuedAndWidgetTest {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Photos go in DCIM/Camera under the app's external files directory; WatcherServiceTest.photo
     * also makes this the watched folder.
     */
    final File dir = new File(app.getExternalFilesDir(null), "DCIM/Camera");

    /** Creates the service, starts it once for each photo, in the controller's own order, and waits for its thread. */
    private PhotoProcessingService queue(File... photos) {
        // create() runs onCreate once; each photo is then delivered as one photoPath start, all
        // with start id 1.
        ServiceController<PhotoProcessingService> controller = Robolectric.buildService(PhotoProcessingService.class).create();
        for (File photo : photos) controller.withIntent(new Intent().putExtra("photoPath", photo.getPath())).startCommand(0, 1);
        // The service's handler is read by reflection, and draining its looper rather than the
        // main one runs the queued stamping before the asserts.
        Looper worker = ((android.os.Handler) ReflectionHelpers.getField(controller.get(), "handler")).getLooper();
        assertNotSame(Looper.getMainLooper(), worker);
        shadowOf(worker).idle();
        return controller.get();
    }

    @Test
    public void queuedPhotoIsStampedOnceAndOldOrUndatedOnesAreSkipped() throws Exception {
        // taken and twin are dated now, before three seconds earlier, and old thirty seconds
        // earlier; the first three are expected to be stamped and old to be skipped.
        long now = System.currentTimeMillis();
        File taken = WatcherServiceTest.photo(dir, "IMG_0001.jpg", now);
        File twin = WatcherServiceTest.photo(dir, "IMG_0005.jpg", now);
        File before = WatcherServiceTest.photo(dir, "IMG_0004.jpg", System.currentTimeMillis() - 3000);
        File old = WatcherServiceTest.photo(dir, "IMG_0002.jpg", System.currentTimeMillis() - 30000);
        // before is queued between taken and twin, all three are stamped, and the service then
        // stops itself.
        PhotoProcessingService service = queue(taken, before, twin);
        assertTrue(CameraJobSchedulerService.isTimestamped(taken.getPath()));
        assertTrue(CameraJobSchedulerService.isTimestamped(twin.getPath()));
        assertTrue(CameraJobSchedulerService.isTimestamped(before.getPath()));
        assertEquals("Timestamp added.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // processed_file.txt is expected to hold the EXIF date that readPhotoDate returns for
        // taken.
        String handled = new String(Files.readAllBytes(new File(app.getFilesDir(), "processed_file.txt").toPath()));
        assertTrue(handled.contains(CameraJobSchedulerService.readPhotoDate(taken.getPath())));

        // Queuing taken again must not stamp it a second time, and old is skipped, so the picture
        // count stays at the three stamped above.
        queue(taken);
        queue(old);
        assertFalse(CameraJobSchedulerService.isTimestamped(old.getPath()));
        assertEquals(3, CameraService.getPicturesCount(app));

        // IMG_0003 is a byte copy of IMG_0002 with its DateTime tag cleared, which gives a
        // readable JPEG with no date.
        File undated = new File(dir, "IMG_0003.jpg");
        Files.write(undated.toPath(), Files.readAllBytes(new File(dir, "IMG_0002.jpg").toPath()));
        android.media.ExifInterface exif = new android.media.ExifInterface(undated.getPath());
        exif.setAttribute(android.media.ExifInterface.TAG_DATETIME, null);
        exif.saveAttributes();
        queue(undated);
        assertEquals("Error: Photo without timestamp", ShadowToast.getTextOfLatestToast());
        // The archived service is fed through its static pendingPhotos queue before create instead
        // of through an intent. It is expected to drain that queue on its own worker looper and
        // then stop itself.
        Class<?> archived = com.garretra.cameraautotimestamp.com.garretra.cameraautotimestamp.archive.PhotoProcessingService.class;
        File queued = WatcherServiceTest.photo(dir, "IMG_0006.jpg", System.currentTimeMillis());
        ReflectionHelpers.<java.util.Queue<String>>getStaticField(archived, "pendingPhotos").add(queued.getPath());
        android.app.Service s = (android.app.Service) Robolectric.buildService(archived.asSubclass(android.app.Service.class)).create().get();
        Looper worker = ((android.os.Handler) ReflectionHelpers.getField(s, "handler")).getLooper();
        assertNotSame(Looper.getMainLooper(), worker);
        shadowOf(worker).idle();
        assertTrue(CameraJobSchedulerService.isTimestamped(queued.getPath()));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    /**
     * Lays the applied views out at 300x120, draws them, and compares the ARGB pixel 12 px into
     * the switch button at half its height with expected. The returned view is reused for the taps
     * that follow.
     */
    private static View show(RemoteViews views, int expected) {
        Application app = RuntimeEnvironment.getApplication();
        View view = views.apply(app, new FrameLayout(app));
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 120);
        Bitmap bitmap = Bitmap.createBitmap(300, 120, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        View button = view.findViewById(R.id.imageButtonSwitch);
        int pixel = bitmap.getPixel(button.getLeft() + 12, button.getTop() + button.getHeight() / 2);
        assertEquals(expected, pixel);
        return view;
    }

    /**
     * Reads any object's remoteViews field by reflection, which is why both the widget provider
     * and CameraService's static listener pass through here.
     */
    private static RemoteViews views(Object provider) {
        return ReflectionHelpers.getField(provider, "remoteViews");
    }

    @Test
    public void widgetShowsTheFirstCameraAndTwoTapsStartAndStopTheService() throws Exception {
        // The row with _id 1 and turnedOn 0 makes the first camera entry start switched off.
        WatcherServiceTest.photo(dir, "IMG_0001.jpg", System.currentTimeMillis());
        WatcherServiceTest.grant();
        ContentValues row = new ContentValues();
        row.put("_id", 1);
        row.put("turnedOn", 0);
        SQLiteDatabase db = new StampDatabase(app).getWritableDatabase();
        db.insert("cameraApp", null, row);
        db.close();
        // Opaque ARGB values for the switch's green on state and grey off state.
        int on = 0xff2e7d32, off = 0xff616161;

        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(MyAppWidgetProvider.class, R.layout.widget);
        View view = show(views(shadowOf(manager).getAppWidgetProviderFor(id)), off);
        // A tap on the widget body, outside the switch, opens the detail activity.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CameraAutoTimestampAppDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // At SDK 23 the switch is expected to start CameraService directly; the finally block
        // restores the real level even if an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            view.findViewById(R.id.imageButtonSwitch).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(new StampDatabase(app).getAllSettings().get(0).isTurnedOn());
            Intent start = shadowOf(app).getNextStartedService();
            assertEquals(CameraService.class.getName(), start.getComponent().getClassName());
            // Once the service is created from the recorded start intent, the static listener's
            // views are expected to show the on colour with the switch enabled.
            Object listener = ReflectionHelpers.getStaticField(CameraService.class, "listener");
            ServiceController<CameraService> service = Robolectric.buildService(CameraService.class, start).create();
            view = show(views(listener), on);
            assertTrue(view.findViewById(R.id.imageButtonSwitch).isEnabled());

            // The second tap turns the row off and stops the service; after the service is
            // destroyed, the listener's views must show off again.
            view.findViewById(R.id.imageButtonSwitch).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(new StampDatabase(app).getAllSettings().get(0).isTurnedOn());
            assertEquals(CameraService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            listener = ReflectionHelpers.getStaticField(CameraService.class, "listener");
            service.destroy();
            show(views(listener), off);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", WatcherServiceTest.sdk);
        }
    }

    @Test
    public void archivedWidgetKeepsItsTapsWhenTheServiceReports() {
        // For each report, started and then stopped, the archived widget must keep both taps
        // working: the body opens the detail activity and the switch sends a Refresh broadcast.
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(com.garretra.cameraautotimestamp.com.garretra.cameraautotimestamp.archive.MyAppWidgetProvider.class, R.layout.widget);
        com.garretra.cameraautotimestamp.com.garretra.cameraautotimestamp.archive.MyAppWidgetProvider widget =
                (com.garretra.cameraautotimestamp.com.garretra.cameraautotimestamp.archive.MyAppWidgetProvider) shadowOf(manager).getAppWidgetProviderFor(id);
        for (Runnable report : new Runnable[] {widget::onServiceStarted, widget::onServiceStopped}) {
            report.run();
            View view = ((RemoteViews) ReflectionHelpers.getField(widget, "views")).apply(app, new FrameLayout(app));
            view.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(CameraAutoTimestampAppDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            // Earlier broadcasts are cleared so that index 0 is the one the switch tap sends.
            shadowOf(app).clearBroadcastIntents();
            view.findViewById(R.id.imageButtonSwitch).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Refresh", shadowOf(app).getBroadcastIntents().get(0).getAction());
        }
    }
}
