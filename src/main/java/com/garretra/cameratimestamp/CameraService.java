/*
 * Watches the configured photo directory and stamps each new, freshly taken JPEG by passing it to
 * PhotoStamper on one worker thread. startWatching picks a MediaStoreObserver that feeds
 * onNewFiles at or above the scoped-storage SDK level, and below it a camera-broadcast receiver
 * plus a delete-only FileObserver; onCreate itself stops the service and schedules
 * CameraJobSchedulerService at or above that level. onStartCommand also accepts a single path from
 * an intent extra. Each entry path checks the extension and a five-minute EXIF age, puts items on
 * pendingQueue and posts a drain task to workerHandler. The shared processedFiles set lets the
 * observer paths skip names already present or stamped, and resultHandler shows progress, toasts
 * and trial coin accounting on the main thread.
 */
package com.garretra.cameratimestamp;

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
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.garretra.cameraautotimestamp.CameraJobSchedulerService;
import com.garretra.cameraautotimestamp.R;
import settings.PhotoItem;
import settings.AppSettings;
import app.stamp.PhotoStamper;
import app.stamp.StampDatabase;
import app.stamp.StampText;
import ui.OverlayView;
import logging.LoggerFactory;
import app.util.DebugLog;
import app.util.MediaFileUtils;
import app.util.FontCache;
import app.util.Prefs;
import app.util.DialogUtils;
import resources.ResourceStrings;
import observer.MediaStoreObserver;
import observer.NewFilesListener;
import observer.ServiceCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs as a started service; new-file callbacks from MediaStoreObserver arrive through
 * NewFilesListener.onNewFiles.
 */
public class CameraService extends Service implements NewFilesListener {
    private static String logTag = "AACamera";
    /**
     * Overlay window shared with the static resultHandler; created in onCreate and set to null in
     * onDestroy.
     */
    private static OverlayView progressOverlay;
    /**
     * Set in the constructor; resultHandler uses it as the context for toasts and activity starts,
     * and the drain tasks pass it to PhotoStamper.
     */
    private static CameraService instance;

    /**
     * running is true only between a full onCreate and onDestroy; stopped makes the picture
     * receiver ignore broadcasts once the service is destroyed.
     */
    public static boolean running = false;
    public static boolean stopped = false;

    private static ServiceCallback listener = null;
    /**
     * Cleared when the window manager rejects the overlay, after which every message skips the
     * overlay calls but still shows its toast.
     */
    private static boolean showOverlay = true;

    public static final Uri mediaUri = Uri.parse("content://media/");


    // Message codes: 7611 stamping started, 7612 stamp added, 7613 stamp failed,
    // 7614 stamp added without city name, 7615 redraw overlay; handled on the main thread, whichever
    // thread first loads this class (PhotoProcessingService counts its photos here from its own thread)
    private static Handler resultHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            // Any exception, for example from an overlay or instance that onDestroy has cleared
            // before a late message arrives, is swallowed so it cannot crash the main thread.
            try {
                // Shows the overlay in its waiting state before a stamp begins.
                if (msg.what == 7611) {
                    if (showOverlay) {
                        progressOverlay.setVisibility(View.VISIBLE);
                        progressOverlay.bringToFront();
                        progressOverlay.setWait(true);
                    }
                } else if (msg.what == 7612) {
                    if (showOverlay) {
                        progressOverlay.setWait(false);
                        progressOverlay.setVisibility(View.INVISIBLE);
                    }
                    Toast.makeText(instance, ResourceStrings.getString(R.string.timestamp_added), Toast.LENGTH_SHORT).show();

                    // Trial accounting: each successful stamp deducts one coin, but only while the
                    // balance is positive, since && stops before deductCoins otherwise. When
                    // deductCoins returns zero or less, settings fall back to defaults and a
                    // dialog is opened; with a balance of 0 nothing is deducted or reset.
                    if (AppSettings.isVersionTrial() &&
                            CameraAutoTimestampAppDetailActivity.getCoinBalance(instance)>0 &&
                            CameraAutoTimestampAppDetailActivity.deductCoins(instance,1)<=0 )
                    {
                        // The typeface is reset separately because the drain tasks read
                        // AppSettings.getTypeface for every later stamp.
                        AppSettings.resetToDefaults();
                        AppSettings.setTypeface(Typeface.DEFAULT);
                        // Only an open detail activity is told to reload its now-reset state.
                        if (CameraAutoTimestampAppDetailActivity.isActive())
                        {
                            CameraAutoTimestampAppDetailActivity.setStateChanged(true);
                        }
                        Intent intDialog = new Intent(instance, DialogActivity.class);
                        intDialog.putExtra(DialogActivity.EXTRA_TITLE, ResourceStrings.getString(R.string.app_name_auto_timestamp));
                        intDialog.putExtra(DialogActivity.EXTRA_MESSAGE, ResourceStrings.getString(R.string.rewards_ends_message));
                        // NEW_TASK is needed because the activity is started from the service
                        // context rather than from an activity.
                        intDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        instance.startActivity(intDialog);

                    }


                } else if (msg.what == 7613 ||
                        msg.what == 7614) {
                    // 7613 and 7614 both end the wait indicator; only the toast differs, a short
                    // plain one for failure and a long red one for a missing city name.
                    if (showOverlay) {
                        progressOverlay.setWait(false);
                        progressOverlay.setVisibility(View.INVISIBLE);
                    }
                    if (msg.what == 7613) {
                        Toast.makeText(instance, ResourceStrings.getString(R.string.fail_add_timestamp), Toast.LENGTH_SHORT).show();
                    } else {
                        DialogUtils.showColoredToast(instance, ResourceStrings.getString( R.string.city_name_unavailable), Color.RED, Toast.LENGTH_LONG);
                    }
                } else if (msg.what == 7615) {
                    if (showOverlay)
                        progressOverlay.invalidate();
                }
            } catch (Exception e) {

            }
        }
    };

    /**
     * Unbounded queue of paths waiting to be stamped; producer threads put into it and the worker
     * drains it with poll until empty.
     */
    private BlockingQueue<PhotoItem> pendingQueue;

    /**
     * Binder type with no members; onBind never returns it.
     */
    public class LocalBinder extends Binder {
    }
    private final IBinder binder = new LocalBinder();

    /**
     * Runs before onCreate, so the queue and set exist even when onCreate stops the service early.
     */
    public CameraService() {

        // Overwrites the static with the newest instance.
        instance = this;
        pendingQueue = new LinkedBlockingQueue<PhotoItem>();
        processedFiles = Collections.synchronizedSet(new HashSet<String>());
    }


    /**
     * Partial wake lock taken in onCreate and released in onDestroy, keeping the CPU running for
     * stamping while the screen is off.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Registered by startWatching below the scoped-storage level and unregistered by stopWatching.
     */
    private BroadcastReceiver pictureReceiver;
    /**
     * Unregistered in onDestroy when set.
     */
    private BroadcastReceiver extraReceiver;


    /**
     * Handler on a single HandlerThread, so stamps run one at a time in the order drain tasks are
     * posted.
     */
    private Handler workerHandler;
    /**
     * Used at or above the scoped-storage SDK level; it reports new images to onNewFiles.
     */
    private MediaStoreObserver mediaObserver;
    /**
     * Watches only DELETE events in the monitored directory; the receiver and onStartCommand
     * drains pause it around each stamp.
     */
    private FileObserver fileObserver;
    // Read and changed by the main, worker and file observer threads
    private Set<String> processedFiles;


    /**
     * Read-modify-write of a string preference: a stored "41" becomes "42" and 42 is returned. A
     * missing preference counts as "0", so the first call stores "1".
     */
    public static int incrementPicturesCount(Context c) {

        int picturesCount= getPicturesCount(c);
        String stringPicturesCount = ""+(picturesCount+1);
        Prefs.setPref(c,"picturesCount", stringPicturesCount);
        return picturesCount+1;
    }


    /**
     * One static listener shared by all instances; onCreate and onDestroy call it back when it is
     * non-null.
     */
    public static void setListener(ServiceCallback l) {
        listener = l;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Waits 200 ms before reading anything and again before each JPEG's EXIF read, giving a file
     * still being written time to settle.
     */
    @Override
    public void onNewFiles(ArrayList<String> pathes) {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Walks the list from its last element to its first, so items are queued in reverse list
        // order.
        for (int i=pathes.size()-1; i>=0; i-- ) {
            String path= pathes.get(i);

            String name = new File(path).getName();
            // Names present when watching began, or already stamped, are skipped; the check uses
            // the bare file name only.
            if (processedFiles.contains(name))
                continue;

            String baseName = MediaFileUtils.getBaseName(name);
            String ext = MediaFileUtils.getExtension(name).toLowerCase();
            // Only names with a base name and a jpg or jpeg extension, in any letter case, are
            // queued.
            if (baseName!= null && (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) ) {

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Skips photos whose EXIF DateTime is missing, unreadable or more than five
                // minutes from now, so older images placed in the folder are not stamped.
                if (!hasRecentTimestamp(path, 0)) {
                    DebugLog.log("",path+" has no timestamp");
                    continue;
                }

                PhotoItem pp = new PhotoItem();
                pp.setValue(path);
                try {
                    // put on an unbounded LinkedBlockingQueue does not block; on an interrupt the
                    // item is only logged and dropped.
                    pendingQueue.put(pp);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }


        // Posted even when nothing was queued; the drain then finds an empty queue or takes items
        // left by other producers.
        workerHandler.post(new Runnable() {

            @Override
            public void run() {
                // This worker thread is the only one that polls, so poll after a positive size
                // always returns an item.
                while (pendingQueue.size()>0) {
                    StampText timestampResult;
                    int stampResult;
                    PhotoItem pp = pendingQueue.poll();
                    // Doubled separators are collapsed for the name lookup; PhotoStamper still
                    // receives the raw path.
                    String path = pp.getValue().replace("//", "/");

                    File imgFile = new File(path);
                    // Rechecked here because the same name can be queued twice before its first
                    // copy is stamped and recorded.
                    if (processedFiles.contains(imgFile.getName()))
                        continue;

                    // 7611 shows the busy overlay before the stamp, which may take a while.
                    Message msg = Message.obtain(resultHandler, 7611);
                    resultHandler.sendMessage(msg);

                    // The typeface and keep-original flag are read at stamp time, so a settings
                    // change applies to items stamped afterwards.
                    timestampResult= PhotoStamper.addTimestamp(pp.getValue(), false, false, instance, AppSettings.getTypeface(), AppSettings.isKeepOriginal());
                    stampResult= timestampResult.getSequence();

                    // Recorded after stamping whatever the result, so later events for the same
                    // name do not retry a failed file.
                    processedFiles.add(imgFile.getName());
                    DebugLog.log(logTag, imgFile.getName() + " processed.");

                    // 4: stamped, 8: stamped without city name
                    if (stampResult == 4 ||
                            stampResult == 8) {
                        // Rescans the file named by getTitle so the media store sees the stamped
                        // image; only these two results raise the pictures count.
                        MediaFileUtils.scanMediaFile(CameraService.this, timestampResult.getTitle());
                        if (stampResult == 8) {
                            msg = Message.obtain(resultHandler, 7614);
                        } else {
                            msg = Message.obtain(resultHandler, 7612);
                        }
                        resultHandler.sendMessage(msg);
                        incrementPicturesCount(CameraService.this);
                    } else {
                        msg = Message.obtain(resultHandler, 7613);
                        resultHandler.sendMessage(msg);
                    }
                }
            }
        });

    }


    // Retries up to three times while the EXIF data cannot be read yet
    private boolean hasRecentTimestamp(String path, int count) {
        // Calls with count 0, 1 and 2 try to read, so there are at most three reads 100 ms apart;
        // the call with count 3 returns false.
        if (count>2)
            return false;

        try {
            ExifInterface exif = new ExifInterface(path);
            String dateString = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (dateString != null) {
                Date timestamp = PhotoStamper.parseExifDate(dateString);
                // The absolute difference accepts skew either way: a DateTime 4 minutes ahead or
                // behind passes, 6 minutes either way fails; 5*60*1000 is 300000 ms.
                long howMuch= System.currentTimeMillis()- timestamp.getTime();
                return Math.abs(howMuch)<=5*60*1000;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Only an IOException leads to a retry; a missing DateTime tag returns false at once.
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            return hasRecentTimestamp(path, count+1);
        }

        // Reached when the DateTime tag is absent.
        return false;
    }


    /**
     * Integer.parseInt throws NumberFormatException if the stored value is not a plain integer;
     * callers get no fallback.
     */
    public static int getPicturesCount(Context c) {

        String stringPicturesCount = Prefs.getPref(c,"picturesCount", "0");
        return Integer.parseInt(stringPicturesCount);

    }

    /**
     * Deletes processed_file.txt from internal storage if present; onCreate calls it at or above
     * the scoped-storage level before handing work to the job scheduler.
     */
    public static void clearProcessedFile(Context c)
    {
        File processedFileTxt= new File(c.getFilesDir(),"processed_file.txt");
        if (processedFileTxt.exists())
        {
            processedFileTxt.delete();
        }
    }

    /**
     * A custom font is loaded from the app fonts directory, otherwise from assets, with
     * Typeface.DEFAULT as the fallback either way. It then restarts watching, and this is the only
     * caller of startWatching.
     */
    private void loadFont() {


        if (AppSettings.isFontFileCustom()) {
            AppSettings.setTypeface(FontCache.loadFileFont(new File(CameraAutoTimestampAppDetailActivity.getFontsDirectoryPath(), AppSettings.getFontFile()), Typeface.DEFAULT));
        } else {
            AppSettings.setTypeface(FontCache.loadAssetFont(getAssets(), AppSettings.getFontFile(), Typeface.DEFAULT));
        }
        // stopWatching runs first so the receiver and observers are not registered twice.
        stopWatching();
        startWatching();
    }


    private void startWorkerThread() {
        // The run override logs once the looper quits, which onDestroy triggers.
        HandlerThread thread = new HandlerThread(logTag) {
            public void run() {
                super.run();

                DebugLog.log( logTag, "handler stopped");
            }
        };
        thread.start();
        // getLooper waits until the thread has its looper, so workerHandler is ready when this
        // returns.
        workerHandler = new Handler(thread.getLooper());
    }


    /**
     * Seeds processedFiles with every JPEG already in the directory, so only files that appear
     * later get stamped, then registers the watcher for the current SDK level when monitoring is
     * enabled.
     */
    private void startWatching() {
        // A fresh set drops names from any earlier watch; the field is read again on each use, so
        // all threads then see the new set.
        processedFiles = Collections.synchronizedSet(new HashSet<String>());
        // A null listing, such as for a missing directory, leaves the set empty.
        File[] array = MediaFileUtils.listJpegs(new File(AppSettings.getDirectory()));
        if (array!=null)
        {
            for (int i = 0; i < array.length; i++)
            {
                processedFiles.add(array[i].getName());
            }
            DebugLog.log( "", "processedFileSet added "+array.length+" files");
        }

        ArrayList<String> pathesToWatch = new ArrayList<String>();

        if (AppSettings.isEnabled()) {

            // The trailing slash does not affect the File comparisons below, since java.io.File
            // drops it.
            String monitoringPath = AppSettings.getDirectory() + "/";

            if (pathesToWatch.contains(monitoringPath))
                return;

            if (Build.VERSION.SDK_INT >= CameraAutoTimestampAppDetailActivity.scopedStorageMinSdk) {
                // Given the resolver, the directory and this service as listener before it is
                // registered.
                mediaObserver = new MediaStoreObserver(null);
                mediaObserver.setContentResolver(getContentResolver());
                mediaObserver.setDirectory(new File(monitoringPath));
                mediaObserver.setListener(this);

                // Registered on the external images collection; stopWatching unregisters it.
                getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        false, mediaObserver);
            } else {


                // Two camera broadcast actions, both matched only with image MIME data;
                // addDataType fails only on a malformed type, which is logged.
                IntentFilter intentFilter = new IntentFilter("com.android.camera.NEW_PICTURE");
                intentFilter.addAction("android.hardware.action.NEW_PICTURE");
                try {
                    intentFilter.addDataType("image/*");
                } catch (IntentFilter.MalformedMimeTypeException e) {
                    e.printStackTrace();
                }

                // Final so the receiver can compare each photo's parent directory against it.
                final File watchDirectory = new File(monitoringPath);

                pictureReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Ignores broadcasts once onDestroy has set stopped.
                        if (stopped)
                            return;
                        // Without storage permission it opens the permission activity and drops
                        // this broadcast; NEW_TASK is required when starting from a receiver
                        // context.
                        if (!hasStoragePermission())
                        {
                            Intent intPermission= new Intent(context, CameraAutoTimestampPermissionsActivity2.class);
                            intPermission.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intPermission);
                            return;
                        }

                        DebugLog.log(logTag, "onReceive");

                        // Only the DATA column, the file path, is requested.
                        String[] proj = {MediaStore.Images.Media.DATA};

                        ArrayList<String> pathes = new ArrayList<String>();
                        Cursor cursor = null;
                        try {
                            // Query errors are swallowed and leave cursor null, which sends
                            // control to the time-based fallback below.
                            cursor = context.getContentResolver().query(intent.getData(), proj, null, null, null);
                        } catch (Exception e) {

                        }

                        // A cursor with no rows ends the broadcast without stamping.
                        if (cursor != null) {
                            if (!cursor.moveToFirst()) {
                                cursor.close();
                                return;
                            } else {
                                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

                                pathes.add(path);
                            }
                            cursor.close();
                        } else {
                            // No data uri: look at pictures added during the last minute
                            long seconds = System.currentTimeMillis() / 1000 - 60;
                            // DATE_ADDED is in seconds, hence the division by 1000: at 120000 ms
                            // the cutoff is 60, so rows added after second 60 are returned, newest
                            // first.
                            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
                                    MediaStore.Images.Media.DATE_ADDED + " > ?", new String[]{"" + seconds},
                                    MediaStore.Images.Media.DATE_ADDED + " DESC");
                            // moveToFirst then moveToNext reads every row; an empty result adds
                            // nothing.
                            if (cursor.moveToFirst()) {
                                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

                                pathes.add(path);
                            }
                            while (cursor.moveToNext()) {
                                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

                                pathes.add(path);
                            }
                            cursor.close();
                        }

                        for (int i = 0; i < pathes.size(); i++) {
                            String path = pathes.get(i);
                            File directory = new File(path).getParentFile();

                            if (directory == null)
                                continue;
                            // Paths outside the watched directory are ignored, even when they are
                            // new JPEGs.
                            if (directory.equals(watchDirectory)) {
                                // Same name, extension and EXIF checks as onNewFiles, run here on
                                // the main thread with two 200 ms sleeps per file.
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                String name = new File(path).getName();
                                if (processedFiles.contains(name))
                                    continue;

                                String baseName = MediaFileUtils.getBaseName(name);
                                String ext = MediaFileUtils.getExtension(name).toLowerCase();
                                if (baseName != null && (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) ) {

                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    if (!hasRecentTimestamp(path, 0)) {
                                        DebugLog.log("", path + " has no timestamp");
                                        continue;
                                    }

                                    PhotoItem pp = new PhotoItem();
                                    pp.setValue(path);
                                    try {
                                        pendingQueue.put(pp);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }


                        // The drain runs on the worker thread, so the receiver returns while
                        // stamping continues.
                        workerHandler.post(new Runnable() {

                            @Override
                            public void run() {

                                while (pendingQueue.size() > 0) {

                                    PhotoItem pp = pendingQueue.poll();

                                    File imgFile = null;

                                    String path = pp.getValue().replace("//", "/");
                                    imgFile = new File(path);

                                    if (processedFiles.contains(imgFile.getName()))
                                        continue;

                                    Message msg;

                                    msg = Message.obtain(resultHandler, 7611);
                                    resultHandler.sendMessage(msg);
                                    // Pauses the delete watch during the stamp, so delete events
                                    // from the stamper's own work are not seen and cannot strip a
                                    // name from processedFiles after it is added.
                                    fileObserver.stopWatching();

                                    StampText timestampResult = PhotoStamper.addTimestamp(pp.getValue(), false, false, instance, AppSettings.getTypeface(), AppSettings.isKeepOriginal());
                                    int stampResult = timestampResult.getSequence();

                                    // Restarted before the name is recorded; fileObserver is
                                    // non-null here because it is created together with this
                                    // receiver.
                                    fileObserver.startWatching();
                                    processedFiles.add(imgFile.getName());
                                    DebugLog.log(logTag, imgFile.getName() + " processed.");

                                    if (stampResult == 4 ||
                                            stampResult == 8) {
                                        MediaFileUtils.scanMediaFile(CameraService.this, timestampResult.getTitle());
                                        if (stampResult == 8) {
                                            msg = Message.obtain(resultHandler, 7614);
                                        } else {
                                            msg = Message.obtain(resultHandler, 7612);
                                        }

                                        resultHandler.sendMessage(msg);
                                        incrementPicturesCount(CameraService.this);

                                    } else {
                                        msg = Message.obtain(resultHandler, 7613);

                                        resultHandler.sendMessage(msg);
                                    }




                                }

                            }
                        });
                    }
                };
                // No handler is given, so onReceive runs on the main thread.
                registerReceiver(pictureReceiver, intentFilter);


                pathesToWatch.add(monitoringPath);
                // Forget deleted files so that a new picture with the same name gets stamped
                fileObserver = new FileObserver(monitoringPath, FileObserver.DELETE) {
                    @Override
                    public void onEvent(int event, String path) {
                        // The path is relative to the watched directory, which matches the bare
                        // names stored in processedFiles.
                        if (path != null && event == FileObserver.DELETE) {
                            processedFiles.remove(path);
                            DebugLog.log(logTag, "file removed: " + path);
                        }
                    }
                };
                // Events arrive on FileObserver's own thread, one of the threads that share
                // processedFiles.
                fileObserver.startWatching();

                DebugLog.log( logTag, "watching " + monitoringPath);
            }
        }


    }

    /**
     * Undoes each registration startWatching made, skipping the ones that were never created.
     */
    private void stopWatching() {

        if (mediaObserver!= null)
            getContentResolver().unregisterContentObserver(mediaObserver);
        if (fileObserver != null)
            fileObserver.stopWatching();


        if (pictureReceiver != null) {
            unregisterReceiver(pictureReceiver);
        }
    }



    /**
     * Write permission is always required; read permission is checked as well on API 16 and later.
     */
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED &&
                (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED);
    }


    /**
     * Binding is not supported; the service is driven by start requests only.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppSettings.init(this);

        // Without storage permission or with no directory configured, the service stops before
        // allocating anything, so onDestroy must tolerate null fields.
        if (!hasStoragePermission()|| AppSettings.getDirectory().isEmpty())
        {
            this.stopSelf();
            return;
        }
        // Turns debug logging on before anything below logs.
        DebugLog.enabled = LoggerFactory.isDebugEnabled(this);
        // Custom date formats are stored in a static on PhotoStamper, so every later stamp sees
        // them.
        PhotoStamper.customDateFormats = new StampDatabase(this).getAllDateFormats();
        // At or above the scoped-storage level, work goes to CameraJobSchedulerService and this
        // service stops, so the overlay, wake lock, watchers and worker are never created.
        if (Build.VERSION.SDK_INT >= CameraAutoTimestampAppDetailActivity.scopedStorageMinSdk)
        {
            clearProcessedFile(this);
            CameraJobSchedulerService.scheduleJob(this);
            this.stopSelf();
            return;
        }


        // Hidden until message 7611 shows it.
        progressOverlay = new OverlayView(this);
        progressOverlay.setVisibility(View.INVISIBLE);
        Bitmap bm = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_stamp );

        // The window is 1.5 times the stamp icon, so a 48 by 48 icon gives 72 by 72 after int
        // truncation; not focusable and not touch modal, so input outside it goes to the windows
        // behind.
        WindowManager.LayoutParams params  = new WindowManager.LayoutParams(
                (int) (bm.getWidth()*1.5),
                (int) (bm.getHeight()*1.5),

                WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.CENTER;
        params.setTitle("Load Average");
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        try {
            // If the window manager refuses the view, showOverlay becomes false and all later
            // messages skip the overlay.
            wm.addView(progressOverlay, params);
        } catch (Exception e) {
            showOverlay = false;
        }


        // Held for the whole life of the service, not per stamp.
        PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
        wakeLock.acquire();

        loadFont(); //trigger start watching

        // Started after loadFont registers the watchers; the receiver runs on the main thread only
        // after onCreate returns, so workerHandler is set by then.
        startWorkerThread();


        // The flags flip before the listener is told the service started.
        running = true;
        stopped = false;
        if (listener != null)
            listener.onServiceStarted();
        DebugLog.log(logTag, "Camera service started");

        // Foreground status and the notification that opens the detail activity apply only when
        // the setting is on; otherwise the service runs as a plain started service.
        if (AppSettings.isShowNotification()) {
            Intent intentNotify = new Intent(this, CameraAutoTimestampAppDetailActivity.class);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, intentNotify,
                    PendingIntent.FLAG_IMMUTABLE);
            Notification n = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_auto_launcher)
                    .setContentTitle(ResourceStrings.getString( R.string.app_name_auto_timestamp))

                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setContentIntent(resultPendingIntent)
                    .build();

            // 5729 is the notification id passed to startForeground.
            startForeground(5729, n);
        }

    }

    @Override
    public void onDestroy() {
        // Pending drain tasks are dropped and the looper quit first, so no new stamps start; a
        // stamp already running finishes on its own thread.
        if (workerHandler!= null) {
            workerHandler.removeCallbacksAndMessages(null);
            workerHandler.getLooper().quit();
        }

        // Null when onCreate stopped early.
        if (wakeLock != null)
            wakeLock.release();
        // Removed only if it was actually added; a failed removal is ignored.
        if (progressOverlay != null && showOverlay) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            try {
                wm.removeView(progressOverlay);
            } catch (Exception e) {

            }
            progressOverlay = null;
        }

        // Observers and receiver are unregistered and the static flags cleared before the listener
        // hears of the stop.
        stopWatching();
        running = false;
        stopped = true;
        if (listener != null)
            listener.onServiceStopped();
        if (extraReceiver != null)
            unregisterReceiver(extraReceiver);
        DebugLog.log( logTag, "Camera service stopped");
        super.onDestroy();

    }

    /**
     * Accepts a single path in the photoPath extra; START_STICKY asks the system to restart the
     * service after it is killed, with a null intent, which the null check covers.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String photoPath = intent.getStringExtra("photoPath");

            // No worker when onCreate stopped early
            if (photoPath != null && workerHandler != null) {

                // Same extension and five-minute EXIF checks as the observer paths; a photo that
                // fails the age test just returns.
                String fileName = new File(photoPath).getName();
                String baseName = MediaFileUtils.getBaseName(fileName);
                String ext = MediaFileUtils.getExtension(fileName).toLowerCase();
                if (baseName != null && (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) ) {

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (!hasRecentTimestamp(photoPath, 0)) {
                        DebugLog.log( "",photoPath+" has no timestamp");
                        return START_STICKY;
                    }

                    PhotoItem pp = new PhotoItem();
                    pp.setValue(photoPath);
                    try {
                        pendingQueue.put(pp);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Posted even for non-JPEG paths, draining anything other producers queued.
                workerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        while (pendingQueue.size()>0) {
                            StampText timestampResult;
                            int stampResult;
                            PhotoItem pp = pendingQueue.poll();
                            String path = pp.getValue().replace("//", "/");

                            File imgFile = new File(path);

                            Message msg = Message.obtain(resultHandler, 7611);
                            resultHandler.sendMessage(msg);
                            // No observer when monitoring is off
                            if (fileObserver != null)
                                fileObserver.stopWatching();

                            timestampResult= PhotoStamper.addTimestamp(pp.getValue(), false, false, instance, AppSettings.getTypeface(), AppSettings.isKeepOriginal());
                            stampResult= timestampResult.getSequence();


                            if (fileObserver != null)
                                fileObserver.startWatching();
                            // Recording the name makes later broadcasts or observer events for
                            // this file skip it.
                            processedFiles.add(imgFile.getName());
                            DebugLog.log(logTag, imgFile.getName() + " processed.");

                            if (stampResult == 4 ||
                                    stampResult == 8) {
                                MediaFileUtils.scanMediaFile(CameraService.this, timestampResult.getTitle());
                                if (stampResult == 8) {
                                    msg = Message.obtain(resultHandler, 7614);
                                } else {
                                    msg = Message.obtain(resultHandler, 7612);
                                }
                                resultHandler.sendMessage(msg);
                                incrementPicturesCount(CameraService.this);
                            } else {
                                msg = Message.obtain(resultHandler, 7613);
                                resultHandler.sendMessage(msg);
                            }
                        }
                    }
                });

            }



        }

        // Returned on every path, including when there is no intent or no usable photoPath.
        return START_STICKY;
    }

}
