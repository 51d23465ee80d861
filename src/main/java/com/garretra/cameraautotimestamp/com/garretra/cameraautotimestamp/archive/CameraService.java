/*
 * Watches one configured photo folder for newly taken JPEGs and stamps each one with PhotoStamper
 * on a background HandlerThread. On SDKs below scopedStorageMinSdk, camera new-picture broadcasts
 * are resolved to file paths through MediaStore. onNewFiles (the MediaStoreObserver callback) and
 * onStartCommand's "photoPath" extra are the other ways in. Every entry filters candidates, puts
 * PhotoItems on pendingQueue and posts a runnable that drains the queue on the worker. The worker
 * reports each stage to the static uiHandler with MSG_ codes, and uiHandler updates an overlay
 * window, shows toasts and spends trial coins. processedFiles holds the names already seen and is
 * shared by the main, worker and FileObserver threads.
 */
package com.garretra.cameraautotimestamp.com.garretra.cameraautotimestamp.archive;

import static java.lang.Thread.sleep;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import resources.ResourceStrings;

import com.garretra.cameraautotimestamp.CameraJobSchedulerService0;
import com.garretra.cameraautotimestamp.R;
import com.garretra.cameratimestamp.CameraAutoTimestampAppDetailActivity;
import com.garretra.cameratimestamp.CameraAutoTimestampPermissionsActivity2;
import com.garretra.cameratimestamp.DialogActivity;

import app.util.DebugLog;
import app.util.DialogUtils;
import app.util.FontCache;
import app.util.MediaFileUtils;
import app.util.Prefs;

import app.stamp.PhotoStamper;
import app.stamp.StampDatabase;
import app.stamp.StampText;

import logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import android.support.v4.content.ContextCompat;


import observer.MediaStoreObserver;
import observer.NewFilesListener;
import observer.ServiceCallback;

import settings.AppSettings;
import settings.PhotoItem;

import ui.OverlayView;

/**
 * Implements NewFilesListener so that a MediaStoreObserver can hand it batches of paths through
 * onNewFiles.
 */
public class CameraService extends Service implements NewFilesListener {

    public class LocalBinder extends Binder {
    }

    /**
     * Static flags set at the end of a full onCreate and reversed in onDestroy. isStopped makes a
     * late broadcast return at once. If onCreate stops early, isRunning stays false.
     */
    public static boolean isRunning = false;
    public static boolean isStopped = false;

    private static final Uri MEDIA_URI = Uri.parse("content://media/");

    /**
     * The last constructed service. The static uiHandler and the worker runnables use it as the
     * Context for toasts, activities and PhotoStamper.
     */
    private static CameraService instance;

    /**
     * Created only on the legacy-storage path of onCreate. uiHandler touches it only while
     * overlayAttached is true.
     */
    private static OverlayView overlayView;
    private static ServiceCallback callback;

    private static String logTag = "AACamera";
    private PowerManager.WakeLock wakeLock;
    /**
     * Starts true and is cleared when WindowManager.addView throws. uiHandler and onDestroy then
     * skip every overlay call.
     */
    private static boolean overlayAttached = true;
    private MediaStoreObserver mediaObserver;

    // read and changed by the main, worker and file observer threads
    private Set<String> processedFiles;
    /**
     * Watches the folder for DELETE events only. It is paused while a photo is stamped, so a
     * deletion made during stamping never removes a name from processedFiles.
     */
    private FileObserver fileObserver;
    private Handler workerHandler;
    /**
     * Unbounded LinkedBlockingQueue, so put never blocks. The main thread fills it and the worker
     * thread empties it with poll.
     */
    private BlockingQueue<PhotoItem> pendingQueue;

    /**
     * Sets up the queue and the name set before any callback can run. registerObservers later
     * replaces the set with one seeded from the folder.
     */
    public CameraService() {
        new LocalBinder();
        instance = this;
        pendingQueue = new LinkedBlockingQueue<>();
        processedFiles = Collections.synchronizedSet(new HashSet<>());
    }

    /**
     * Both permissions must be granted. READ_EXTERNAL_STORAGE is checked only on Jelly Bean and
     * later, where that permission exists.
     */
    private boolean hasStoragePermission() {
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (readPermission != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * The count is stored as a string preference that defaults to "0". Integer.parseInt throws
     * NumberFormatException if the stored text is not a number.
     */
    public static int getPicturesCount(Context context) {
        String countStr = Prefs.getPref(context, "picturesCount", "0");
        return Integer.parseInt(countStr);
    }

    /**
     * Reads EXIF DateTime and accepts the photo only if that time lies within 300000 ms of now. On
     * an IOException it sleeps 100 ms and calls itself with attempts + 1, so attempts 0, 1 and 2
     * are tried and 3 returns false. A missing DateTime is rejected without a retry.
     */
    private boolean isTimestampRecent(String filePath, int attempts) {
        if (attempts > 2) {
            return false;
        }

        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            String dateTime = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);

            if (dateTime == null) {
                return false;
            }

            Date date = PhotoStamper.parseExifDate(dateTime);
            // Math.abs makes the window two-sided. A photo dated 4 minutes ago gives 240000 and
            // passes, 6 minutes ago gives 360000 and fails, and a time up to 5 minutes in the
            // future also passes.
            long diff = Math.abs(date.getTime() - Calendar.getInstance().getTimeInMillis());
            // taken within the last five minutes
            return diff <= 300000L;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            return isTimestampRecent(filePath, attempts + 1);
        }

    }

    /**
     * Read-modify-write on the string preference that returns the new value. For example, a stored
     * "41" becomes "42" and 42 is returned. The worker calls it after each successful stamp.
     */
    public static int incrementPicturesCount(Context context) {
        int current = getPicturesCount(context);
        current++;

        Prefs.setPref(context, "picturesCount", "" + current);
        return current;
    }

    public static boolean isRunning() {
        return isRunning;
    }

    private BroadcastReceiver receiver;
    private BroadcastReceiver newPictureReceiver;

    /**
     * Loads the stamp typeface before re-registering, so the stamper uses the current font. A
     * custom font comes from the fonts directory and any other font from the assets, with
     * Typeface.DEFAULT as the fallback. Unregistering first keeps a receiver or observer from
     * being registered twice.
     */
    private void reloadWatchers() {
        if (AppSettings.isFontFileCustom()) {
            File fontFile = new File(CameraAutoTimestampAppDetailActivity.getFontsDirectoryPath(), AppSettings.getFontFile());
            AppSettings.setTypeface(FontCache.loadFileFont(fontFile, Typeface.DEFAULT));
        } else {
            AppSettings.setTypeface(FontCache.loadAssetFont(getAssets(), AppSettings.getFontFile(), Typeface.DEFAULT));
        }
        unregisterObservers();
        registerObservers();
    }

    /**
     * Removes processed_file.txt from the app's files directory if it is present. onCreate calls
     * it on scoped-storage SDKs before handing work to the job scheduler.
     */
    public static void deleteProcessedRecord(Context context) {
        File f = new File(context.getFilesDir(), "processed_file.txt");
        if (f.exists()) {
            f.delete();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Static, so a listener can be set before the service exists. onCreate and onDestroy report to
     * it only when it is non-null.
     */
    public static void setCallback(ServiceCallback callback) {
        CameraService.callback = callback;
    }

    /**
     * The HandlerThread is named after logTag, and its run override logs once the looper exits
     * after onDestroy quits it. getLooper waits until the thread's looper is ready, so
     * workerHandler is usable as soon as this method returns.
     */
    private void startWorkerThread() {
        HandlerThread t = new HandlerThread(logTag) {
            @Override
            public void run() {
                super.run();
                DebugLog.log(logTag, "handler stopped");
            }
        };

        t.start();
        workerHandler = new Handler(t.getLooper());
    }



    /**
     * Seeds a new processedFiles set with the name of every JPEG already in the folder, so
     * existing photos are never stamped, and drops any names held before. Seeding happens before
     * the enabled check, so it runs even when monitoring is off.
     */
    private void registerObservers() {
        processedFiles = Collections.synchronizedSet(new HashSet<>());
        File[] files = MediaFileUtils.listJpegs(new File(AppSettings.getDirectory()));
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                processedFiles.add(files[i].getName());
            }
            DebugLog.log("", "processedFileSet added " + files.length + " files");
        }
        ArrayList<String> watchingDirs = new ArrayList<String>();

        // With monitoring disabled nothing is registered and only the seeded set is kept.
        if (!AppSettings.isEnabled()) {
            return;
        }
        String serviceDirectory = AppSettings.getDirectory();
        String watchingDir = serviceDirectory + "/";

        // return if this directory is already added
        if (watchingDirs.contains(watchingDir)) {
            return;
        }

        // On scoped-storage SDKs a content observer on external images (not its descendants)
        // reports changes through MediaStoreObserver, which is set to this folder and to this
        // listener.
        if (Build.VERSION.SDK_INT >= CameraAutoTimestampAppDetailActivity.scopedStorageMinSdk) {
            // watch picture folder for new files
            mediaObserver = new MediaStoreObserver(null);
            mediaObserver.setContentResolver(getContentResolver());
            mediaObserver.setDirectory(new File(watchingDir));
            mediaObserver.setListener(this);

            getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mediaObserver);
        } else {
            IntentFilter newPictureFilter = new IntentFilter("com.android.camera.NEW_PICTURE");
            newPictureFilter.addAction("android.hardware.action.NEW_PICTURE");
            try {
                newPictureFilter.addDataType("image/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                e.printStackTrace();
            }
            // java.io.File drops the trailing slash of watchingDir, so this compares equal to a
            // photo's getParentFile for the same folder.
            final File watchedDir = new File(watchingDir);
            newPictureReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, Intent intent) {
                    if (isStopped) {
                        return;
                    }
                    // The Context here is not an activity, so FLAG_ACTIVITY_NEW_TASK is required
                    // to open the permissions screen. The photo from this broadcast is not
                    // processed.
                    if (!hasStoragePermission()) {
                        Intent aIntent = new Intent(context, CameraAutoTimestampPermissionsActivity2.class);
                        aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(aIntent);
                        return;
                    }
                    DebugLog.log(logTag, "onReceive");

                    // Thumbnails.DATA and Media.DATA name the same _data column, so reading the
                    // column by Media.DATA below finds it.
                    String[] projection = {MediaStore.Images.Thumbnails.DATA};
                    String path = null;
                    Cursor cursor = null;
                    ArrayList<String> pathList = new ArrayList<>();
                    try {
                        // Any exception from this query is swallowed and leaves cursor null, which
                        // sends control to the fallback scan below.
                        final Uri uri = intent.getData();
                        // use local file path when possible
                        cursor = context.getContentResolver().query(uri, projection, null, null, null);
                    } catch (Exception ex) {

                    }

                    // Only the first row of the broadcast's URI is used. An empty result closes
                    // the cursor and ends the broadcast with nothing queued.
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int column_index_data = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                            pathList.add(cursor.getString(column_index_data));
                        } else {
                            cursor.close();
                            return;
                        }
                        cursor.close();
                    } else {
                        // retrieve the latest picture from media store
                        long seconds = (System.currentTimeMillis() / 1000L) - 60; // 1 minute
                        // Fallback that takes every image added in the last 60 seconds, newest
                        // first. For example, if now is 1,000,000 s, rows with DATE_ADDED above
                        // 999,940 are read. The moveToFirst and moveToNext calls together append
                        // every row.
                        cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                projection, MediaStore.Images.Media.DATE_ADDED + " > ?",  new String[] {seconds  + ""}, MediaStore.MediaColumns.DATE_ADDED + " DESC");

                        if (cursor.moveToFirst()) {
                            int column_index_data = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                            pathList.add(cursor.getString(column_index_data));
                        }

                        while (cursor.moveToNext()) {
                            int column_index_data = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                            pathList.add(cursor.getString(column_index_data));
                        }
                        cursor.close();
                    }

                    // Each path must be in the watched folder, not yet seen, a .jpg or .jpeg, and
                    // carry a recent EXIF time before it is queued. The two 200 ms sleeps run on
                    // the main thread, so each candidate that passes the first checks holds
                    // onReceive for at least 400 ms.
                    for (int i = 0; i < pathList.size(); i++) {
                        path = pathList.get(i);
                        File photoFile = new File(path);
                        File parentDir = photoFile.getParentFile();

                        if (parentDir == null || !parentDir.equals(watchedDir)) {
                            continue;
                        }

                        try {
                            sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        File file = new File(path);

                        if (processedFiles.contains(file.getName())) {
                            continue;
                        }

                        // make sure that the file is not a temporary file: "IMG_1111.jpg.bak" or "IMG_1111.jpg_"
                        String fileName = MediaFileUtils.getBaseName(file.getName());
                        String extension = MediaFileUtils.getExtension(file.getName());
                        extension = extension.toLowerCase();

                        // By operator precedence this reads fileName == null || (not jpg && not
                        // jpeg), so any name with either extension passes whatever its case.
                        if (fileName == null || !extension.equalsIgnoreCase("jpg") && !extension.equalsIgnoreCase("jpeg")) {
                            continue;
                        }

                        try {
                            sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (!isTimestampRecent(path, 0)) {
                            DebugLog.log("", path + " has no timestamp");
                            continue;
                        }

                        PhotoItem photoItem = new PhotoItem();
                        photoItem.setValue(path);
                        try {
                            pendingQueue.put(photoItem);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }


                    // Drains the whole queue, so one runnable may stamp items queued by other
                    // entry points, and the runnables posted after it then find the queue empty.
                    workerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            while (pendingQueue.size() > 0) {
                                PhotoItem photoItem = pendingQueue.poll();
                                // Double slashes are collapsed only to build the lookup key.
                                // PhotoStamper still receives the path exactly as queued.
                                String newPath =  photoItem.getValue().replace("//", "/");

                                File newFile = new File(newPath);
                                // Skips a name stamped since it was queued, for example the same
                                // photo reported by two broadcasts before the worker ran.
                                if (processedFiles.contains(newFile.getName())) {
                                    continue;
                                }
                                Message msg = Message.obtain(uiHandler, MSG_FILE_BEING_PROCESSED);
                                uiHandler.sendMessage(msg);

                                // fileObserver is assigned in this same branch during onCreate,
                                // before any broadcast can reach onReceive on the main thread, so
                                // it is non-null here.
                                fileObserver.stopWatching();
                                StampText stampText = PhotoStamper.addTimestamp(photoItem.getValue(), false, false, instance, AppSettings.getTypeface(), AppSettings.isKeepOriginal());
                                int result = stampText.getSequence();
                                fileObserver.startWatching();
                                // The name is recorded even when stamping fails, so a failed photo
                                // is not retried unless its file is deleted.
                                processedFiles.add(newFile.getName());
                                DebugLog.log(logTag, newFile.getName() + " processed.");
                                // Only sequences 4 and 8 count as success. Any other value gives a
                                // failure toast, with no media scan and no count increase.
                                if (result != 4 && result != 8) {
                                    msg = Message.obtain(uiHandler, MSG_ADD_TIMESTAMP_FAILED);
                                    uiHandler.sendMessage(msg);
                                    continue;
                                }
                                // Scans the stamped file's path (the StampText title) so that the
                                // gallery picks it up.
                                MediaFileUtils.scanMediaFile(CameraService.this, stampText.getTitle());
                                if (result == 8) { // city name not available
                                    msg = Message.obtain(uiHandler, MSG_CITY_NAME_UNAVAILABLE);
                                } else {
                                    msg = Message.obtain(uiHandler, MSG_FILE_PROCESSED);
                                }

                                uiHandler.sendMessage(msg);
                                incrementPicturesCount(CameraService.this);
                            }
                        }
                    });
                }
            };
            // Registered without a Handler, so onReceive runs on the main thread, as do the sleeps
            // and queries inside it.
            registerReceiver(newPictureReceiver, newPictureFilter);
            watchingDirs.add(watchingDir);

            // watch picture folder for delete files
            fileObserver = new FileObserver(watchingDir, FileObserver.DELETE) {
                @Override
                public void onEvent(int event, String file) {

                    if ((file == null)) {
                        return;
                    } else if (event == (DELETE)) {
                        processedFiles.remove(file);
                        DebugLog.log(logTag, "file removed: " + file);
                    }
                }
            };

            fileObserver.startWatching();

            DebugLog.log(logTag, "watching " + watchingDir);
        }
    }

    /**
     * Each step is null-checked, so this is safe to call on the first reloadWatchers, when nothing
     * has been registered yet.
     */
    private void unregisterObservers() {
        if (mediaObserver != null) {
            getContentResolver().unregisterContentObserver(mediaObserver);
        }
        if (fileObserver != null) {
            fileObserver.stopWatching();
        }

        if (newPictureReceiver != null) {
            unregisterReceiver(newPictureReceiver);
        }
    }

    @Override
    public void onNewFiles(ArrayList<String> pathList) {
        try {
            sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        for (int i = pathList.size() - 1; i >= 0; i--) {
            String filePath = pathList.get(i);
            File file = new File(filePath);
            if (processedFiles.contains(file.getName())) {
                continue;
            }

            // make sure that the file is not a temporary file: "IMG_1111.jpg.bak" or "IMG_1111.jpg_"
            String fileName = MediaFileUtils.getBaseName(file.getName());
            String extension = MediaFileUtils.getExtension(file.getName());
            extension = extension.toLowerCase();

            if (fileName == null || !extension.equalsIgnoreCase("jpg") && !extension.equalsIgnoreCase("jpeg")) {
                continue;
            }

            try {
                sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!isTimestampRecent(filePath, 0)) {
                DebugLog.log("", filePath + " has no timestamp");
                continue;
            }
            PhotoItem photoItem = new PhotoItem();
            photoItem.setValue(filePath);
            try {
                pendingQueue.put(photoItem);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                while (pendingQueue.size() > 0) {
                    PhotoItem photoItem = pendingQueue.poll();
                    String newPath =  photoItem.getValue().replace("//", "/");

                    File newFile = new File(newPath);
                    if (processedFiles.contains(newFile.getName())) {
                        continue;
                    }
                    Message msg = Message.obtain(uiHandler, MSG_FILE_BEING_PROCESSED);
                    uiHandler.sendMessage(msg);

                    StampText stampText = PhotoStamper.addTimestamp(photoItem.getValue(), false, false, instance, AppSettings.getTypeface(), AppSettings.isKeepOriginal());
                    int result = stampText.getSequence();
                    processedFiles.add(newFile.getName());
                    DebugLog.log(logTag, newFile.getName() + " processed.");
                    if (result != 4 && result != 8) {
                        msg = Message.obtain(uiHandler, MSG_ADD_TIMESTAMP_FAILED);
                        uiHandler.sendMessage(msg);
                        continue;
                    }
                    MediaFileUtils.scanMediaFile(CameraService.this, stampText.getTitle());
                    if (result == 8) { // city name not available
                        msg = Message.obtain(uiHandler, MSG_CITY_NAME_UNAVAILABLE);
                    } else {
                        msg = Message.obtain(uiHandler, MSG_FILE_PROCESSED);
                    }

                    uiHandler.sendMessage(msg);
                    incrementPicturesCount(CameraService.this);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppSettings.init(this);
        // stopSelf leaves the service in a partly set-up state. isRunning stays false and the
        // callback is not told about a start.
        if (!hasStoragePermission() || AppSettings.getDirectory().isEmpty()) {
            stopSelf();
            return;
        }

        DebugLog.enabled = LoggerFactory.isDebugEnabled(this);
        final StampDatabase db = new StampDatabase(this);
        // Custom date formats are loaded into the static PhotoStamper field before any photo can
        // be stamped.
        PhotoStamper.customDateFormats = db.getAllDateFormats();

        // On scoped-storage SDKs this service only clears the record, schedules
        // CameraJobSchedulerService0 and stops, with no overlay, worker or observers.
        if (Build.VERSION.SDK_INT >= CameraAutoTimestampAppDetailActivity.scopedStorageMinSdk) {
            deleteProcessedRecord(this);
            CameraJobSchedulerService0.scheduleJob(this);
            stopSelf();

            return;
        }

        overlayView = new OverlayView(this);
        overlayView.setVisibility(View.INVISIBLE);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_stamp);
        // The window is 1.5 times the stamp icon, truncated by the int cast. A 48x48 icon gives
        // 72x72, and a 45-pixel side gives 67.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                (int)(icon.getWidth() * 1.5),
                (int)(icon.getHeight() * 1.5),
                WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.CENTER;
        params.setTitle("Load Average");

        WindowManager wm = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
        // If addView throws, overlayAttached is cleared and uiHandler skips every overlay update
        // from then on.
        try {
            wm.addView(overlayView, params);
        } catch (Exception ex) {
            overlayAttached = false;
        }

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
        // A partial wake lock without a timeout keeps the CPU running until onDestroy releases it.
        wakeLock.acquire();
        // Receivers are delivered on the main thread, which is still running this method, so no
        // broadcast can reach workerHandler before startWorkerThread below sets it.
        reloadWatchers();
        startWorkerThread();

        isRunning = true;
        isStopped = false;
        if (callback != null) {
            callback.onServiceStarted();
        }
        DebugLog.log(logTag, "Camera service started");

        // Notifications
        if (AppSettings.isShowNotification()) {
            Intent cameraAutoTimestampIntent = new Intent(this, CameraAutoTimestampAppDetailActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    cameraAutoTimestampIntent, PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_auto_launcher)
                    .setContentTitle(ResourceStrings.getString(R.string.app_name_auto_timestamp))
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setContentIntent(pendingIntent)
                    .build();
            startForeground(5729, notification);
        }

    }

    @Override
    public void onDestroy() {
        // Removes every queued drain runnable before quitting the looper. A runnable already
        // running finishes its current loop, and items left in pendingQueue are not stamped.
        if (workerHandler != null) {
            workerHandler.removeCallbacksAndMessages(null);
            workerHandler.getLooper().quit();
        }

        if (wakeLock != null) {
            wakeLock.release();
        }

        // The overlay is removed and released only if it was attached. Removal errors are ignored.
        if (overlayView != null) {
            if (overlayAttached) {
                try {
                    ((WindowManager) getSystemService(Service.WINDOW_SERVICE)).removeView(overlayView);
                } catch (Exception ex) {

                }
                overlayView = null;
            }
        }

        unregisterObservers();

        isRunning = false;
        isStopped = true;
        if (callback != null) {
            callback.onServiceStopped();
        }

        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        DebugLog.log(logTag, "Camera service stopped");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_STICKY;
        }

        String filePath = intent.getStringExtra("photoPath");
        // no worker when onCreate stopped early
        if (filePath != null && workerHandler != null) {

            File file = new File(filePath);

            // make sure that the file is not a temporary file: "IMG_1111.jpg.bak" or "IMG_1111.jpg_"
            String fileName = MediaFileUtils.getBaseName(file.getName());
            String extension = MediaFileUtils.getExtension(file.getName());
            extension = extension.toLowerCase();

            if (fileName != null && (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg"))) {
                try {
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (!isTimestampRecent(filePath, 0)) {
                    DebugLog.log("", filePath + " has no timestamp");
                    // A photo without a recent EXIF time returns before any drain is posted.
                    return START_STICKY;
                }
                PhotoItem photoItem = new PhotoItem();
                photoItem.setValue(filePath);
                try {
                    pendingQueue.put(photoItem);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }


            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    while (pendingQueue.size() > 0) {
                        PhotoItem photoItem = pendingQueue.poll();
                        String newPath = photoItem.getValue().replace("//", "/");

                        File newFile = new File(newPath);
                        Message msg = Message.obtain(uiHandler, MSG_FILE_BEING_PROCESSED);
                        uiHandler.sendMessage(msg);

                        // no observer when monitoring is off
                        if (fileObserver != null) {
                            fileObserver.stopWatching();
                        }
                        StampText stampText = PhotoStamper.addTimestamp(photoItem.getValue(), false, false, instance, AppSettings.getTypeface(), AppSettings.isKeepOriginal());
                        int result = stampText.getSequence();
                        if (fileObserver != null) {
                            fileObserver.startWatching();
                        }
                        processedFiles.add(newFile.getName());
                        DebugLog.log(logTag, newFile.getName() + " processed.");
                        if (result != 4 && result != 8) {
                            msg = Message.obtain(uiHandler, MSG_ADD_TIMESTAMP_FAILED);
                            uiHandler.sendMessage(msg);
                            continue;
                        }
                        MediaFileUtils.scanMediaFile(CameraService.this, stampText.getTitle());
                        if (result == 8) { // city name not available
                            msg = Message.obtain(uiHandler, MSG_CITY_NAME_UNAVAILABLE);
                        } else {
                            msg = Message.obtain(uiHandler, MSG_FILE_PROCESSED);
                        }

                        uiHandler.sendMessage(msg);
                        incrementPicturesCount(CameraService.this);
                    }
                }
            });
        }

        // if we get killed, restart
        return START_STICKY;
    }

    /**
     * Message codes sent from the worker to uiHandler. Only their distinctness matters to
     * handleMessage.
     */
    private static final int MSG_FILE_BEING_PROCESSED = 7611;
    private static final int MSG_FILE_PROCESSED = 7612;
    private static final int MSG_ADD_TIMESTAMP_FAILED = 7613;
    private static final int MSG_CITY_NAME_UNAVAILABLE = 7614;
    private static final int MSG_UPDATE_INVALIDATE = 7615;

    /**
     * A Handler created without a Looper binds to the thread that initializes this class, the main
     * thread on which the service is created, so every overlay and toast call runs there. Any
     * exception while handling a message is swallowed.
     */
    private static Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == MSG_FILE_BEING_PROCESSED) {
                    if (overlayAttached) {
                        // Shows the overlay in its waiting state for the whole time a photo is
                        // being stamped.
                        overlayView.setVisibility(View.VISIBLE);
                        overlayView.bringToFront();
                        overlayView.setWait(true);
                    }
                } else if (msg.what == MSG_FILE_PROCESSED) {
                    if (overlayAttached) {
                        overlayView.setWait(false);

                        overlayView.setVisibility(View.INVISIBLE);
                    }


                    String message;
                    // The toast text depends on whether the stamp went into a copy or into the
                    // original file.
                    if (AppSettings.isKeepOriginal()) {
                        message = ResourceStrings.getString(R.string.timestamped_copy_created);
                    } else {
                        message = ResourceStrings.getString(R.string.timestamp_added);
                    }

                    Toast.makeText(instance, message, Toast.LENGTH_SHORT).show();

                    // reduce the balance
                    if (AppSettings.isVersionTrial() && CameraAutoTimestampAppDetailActivity.getCoinBalance(instance) > 0) {
                        if (CameraAutoTimestampAppDetailActivity.deductCoins(instance, 1) <= 0) {
                            AppSettings.resetToDefaults();
                            AppSettings.setTypeface(Typeface.DEFAULT);

                            CameraAutoTimestampAppDetailActivity.onRewardsEnded();

                            Intent aIntent = new Intent(instance, DialogActivity.class);
                            aIntent.putExtra(DialogActivity.EXTRA_TITLE, ResourceStrings.getString(R.string.app_name_auto_timestamp));
                            aIntent.putExtra(DialogActivity.EXTRA_MESSAGE, ResourceStrings.getString(R.string.rewards_ends_message));
                            aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            instance.startActivity(aIntent);
                        }
                    }

                } else if (msg.what == MSG_ADD_TIMESTAMP_FAILED || msg.what == MSG_CITY_NAME_UNAVAILABLE) {
                    if (overlayAttached) {
                        overlayView.setWait(false);
                        overlayView.setVisibility(View.INVISIBLE);
                    }
                    if (msg.what == MSG_ADD_TIMESTAMP_FAILED) {
                        Toast.makeText(instance, ResourceStrings.getString(R.string.fail_add_timestamp), Toast.LENGTH_SHORT).show();
                    } else {
                        DialogUtils.showColoredToast(instance, ResourceStrings.getString(R.string.city_name_unavailable), Color.RED, Toast.LENGTH_LONG);
                    }

                } else if (msg.what == MSG_UPDATE_INVALIDATE) {
                    if (overlayAttached) {
                        overlayView.invalidate();
                    }
                }
            } catch (Exception ex) {

            }
        }
    };


}
