/*
 * Stamps photos whose paths are handed in through the static enqueue method, one at a time on a
 * background HandlerThread, while a partial wake lock keeps the CPU awake. onCreate loads
 * settings, the typeface and custom date formats, then starts the worker thread. Each
 * onStartCommand posts a drain loop unless one is already marked running. The loop reloads
 * settings for every photo and checks storage permissions; for folders outside primary external
 * storage it also checks for a granted directory, and it hands off to a permission screen and
 * stops the service when either is missing. Successful stamps are media-scanned, announced by
 * toast and, in the trial version, charged one coin, and the service stops itself once the queue
 * reads empty.
 */
package com.garretra.cameraautotimestamp.com.garretra.cameraautotimestamp.archive;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import com.garretra.cameraautotimestamp.R;
import com.garretra.cameratimestamp.CameraAutoTimestampAppDetailActivity;
import com.garretra.cameratimestamp.DialogActivity;
import com.garretra.cameratimestamp.WritePermissionsActivity;

import app.stamp.PhotoStamper;
import app.stamp.StampDatabase;
import app.stamp.StampText;
import app.util.DebugLog;
import app.util.DialogUtils;
import app.util.FileLog;
import app.util.FontCache;
import app.util.MediaFileUtils;
import resources.ResourceStrings;
import logging.LoggerFactory;
import android.support.v4.content.ContextCompat;
import settings.AppSettings;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class CameraServiceN extends Service {
    private final IBinder binder = new LocalBinder();

    private static String TAG = "CameraServiceN";

    /**
     * Static, so enqueue can add paths without a service instance; the queue has no capacity
     * bound, so put never waits for space, and it is shared between the enqueuing thread and the
     * worker loop.
     */
    private static BlockingQueue<String> pendingPaths = new LinkedBlockingQueue<String>();

    private PowerManager.WakeLock wakeLock;

    /**
     * Set true by the worker loop and back to false on each of its exits and in onDestroy;
     * onStartCommand posts a new loop only while it is false.
     */
    private boolean running = false;

    // the queued photos are stamped on this thread, not the main thread
    private HandlerThread workerThread;

    public class LocalBinder extends Binder{

    }

    /**
     * Write permission is required on every API level; read permission is checked as well from
     * Jelly Bean on, the level that introduced READ_EXTERNAL_STORAGE.
     */
    private boolean hasStoragePermissions() {
        int writeResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeResult != PackageManager.PERMISSION_GRANTED) return false;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            int readResult = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (readResult != PackageManager.PERMISSION_GRANTED) return false;
        }

        return true;
    }

    /**
     * A substring test on absolute paths: a folder counts as inside when its path contains the
     * primary external storage root anywhere, e.g. /storage/emulated/0/DCIM is inside while
     * /storage/sdcard1/DCIM is outside.
     */
    private boolean isOutsideExternalStorage(File dir) {
        File external = Environment.getExternalStorageDirectory();
        return !dir.getAbsolutePath().contains(external.getAbsolutePath());
    }

    /**
     * Callable from any thread; it only queues the path and does not start the service, and the
     * drain loop is posted only from onStartCommand. On interruption the stack trace is printed
     * and the path is not queued.
     */
    public static void enqueue(String path) {
        DebugLog.log(TAG, "in put");
        try {
            pendingPaths.put(path);
            DebugLog.log(TAG, "queue size = " + pendingPaths.size());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppSettings.load(this);
        if (AppSettings.isFontFileCustom()) {
            AppSettings.setTypeface(FontCache.loadFileFont(new File(CameraAutoTimestampAppDetailActivity.getFontsDirectoryPath(), AppSettings.getFontFile()), Typeface.DEFAULT));
        } else {
            AppSettings.setTypeface(FontCache.loadAssetFont(getAssets(), AppSettings.getFontFile(), Typeface.DEFAULT));
        }

        DebugLog.enabled = LoggerFactory.isDebugEnabled(this);
        // Custom date formats are loaded once here; the worker loop reloads them only when they
        // are null and the chosen date-time format value is 1000 or more.
        PhotoStamper.customDateFormats = new StampDatabase(this).getAllDateFormats();

        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
        // Acquired without a timeout and released only in onDestroy, so it is held for the
        // service's whole lifetime.
        wakeLock.acquire();

        // Must be started here, before onStartCommand builds a Handler on its looper; the drain
        // loop runs on this thread.
        workerThread = new HandlerThread(TAG);
        workerThread.start();
    }

    @Override
    public void onDestroy() {
        if (wakeLock != null) {
            wakeLock.release();
        }
        // quit drops messages not yet run; a drain loop that is already executing is not
        // interrupted by it.
        workerThread.quit();

        running = false;

        DebugLog.log(TAG, "Camera service stopped");

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        DebugLog.log(TAG, "onStartCommand");

        // Each start posts at most one drain loop while none is marked running; the intent, flags
        // and start id are not read.
        if (!running) {
            Handler handler = new Handler(workerThread.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DebugLog.log(TAG, "in run");

                    running = true;

                    // Runs until the queue reads empty, so paths enqueued while a photo is being
                    // stamped are handled in the same pass.
                    while (pendingPaths.size() > 0) {

                        DebugLog.log(TAG, "in while");

                        // Settings are reloaded every iteration, so a change made in the app, such
                        // as switching stamping off, takes effect between photos.
                        AppSettings.load(CameraServiceN.this);
                        if (AppSettings.isEnabled()) {

                            // Missing storage permission ends the whole pass before anything is
                            // polled, so the remaining paths stay queued for a later start.
                            if (!hasStoragePermissions()){
                                Intent intent = new Intent(CameraServiceN.this,com.garretra.cameratimestamp.CameraAutoTimestampPermissionsActivity2.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                                running = false;
                                stopSelf();
                                return;
                            }

                            if (PhotoStamper.customDateFormats == null && AppSettings.getDateTimeFormat() >= 1000) {
                                PhotoStamper.customDateFormats = new StampDatabase(CameraServiceN.this).getAllDateFormats();
                            }

                            // poll returns null only if the queue emptied after the size check;
                            // the loop then shows the error toast and re-tests the size.
                            String path = pendingPaths.poll();

                            DebugLog.log(TAG, "after poll");

                            if (path == null) {
                                Toast.makeText(CameraServiceN.this, ResourceStrings.getString(R.string.error) + ": " + ResourceStrings.getString(R.string.no_image_path), Toast.LENGTH_LONG).show();
                                continue;
                            }

                            File photo = new File(path);
                            File parentDir = photo.getParentFile();

                            // Outside primary external storage, a stored directory URI and path
                            // are both needed, the document file must exist and be writable, and
                            // the photo path must start with the stored directory path; e.g. a
                            // stored /storage/sdcard1/DCIM covers /storage/sdcard1/DCIM/IMG_1.jpg.
                            if (isOutsideExternalStorage(parentDir)) {
                                boolean hasWriteAccess = false;

                                String selectedDirectoryPath = AppSettings.getDirectoryUriPath();
                                if (!selectedDirectoryPath.isEmpty() && !AppSettings.getDirectoryUri().isEmpty()){

                                    AppSettings.setDirectory(photo.getParentFile().getAbsolutePath());
                                    android.support.v4.provider.DocumentFile documentFile = AppSettings.getDocumentFileForDirectory(CameraServiceN.this);

                                    //if documentFile = null then request write permission

                                    hasWriteAccess = documentFile != null && documentFile.exists() && documentFile.canWrite();

                                    hasWriteAccess = hasWriteAccess && path.startsWith(selectedDirectoryPath);
                                }

                                // Without access, the write-permission screen receives the folder
                                // and the photo path, and the pass stops; this photo has already
                                // been polled, so it is no longer in the queue.
                                if (!hasWriteAccess) {

                                    String parentDirectoryPath = photo.getParentFile().getAbsolutePath();
                                    Intent intent = new Intent(CameraServiceN.this, WritePermissionsActivity.class);
                                    intent.putExtra(WritePermissionsActivity.EXTRA_SELECTED_DIRECTORY, parentDirectoryPath);
                                    intent.putExtra(WritePermissionsActivity.EXTRA_IMAGE_PATH, path);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    running = false;
                                    stopSelf();
                                    return;
                                } else {
                                    // Both branches set the directory to the photo's folder; only
                                    // the URI flag differs, true outside primary external storage
                                    // and false inside.
                                    AppSettings.setDirectory(photo.getParentFile().getAbsolutePath());
                                    AppSettings.setUseDirectoryUri(true);
                                }
                            } else {
                                AppSettings.setDirectory(parentDir.getAbsolutePath());
                                AppSettings.setUseDirectoryUri(false);
                            }

                            // The typeface is rebuilt per photo because the settings were just
                            // reloaded and the font may have changed; Typeface.DEFAULT is passed
                            // as the fallback.
                            if (AppSettings.isFontFileCustom()) {
                                AppSettings.setTypeface(FontCache.loadFileFont(new File(CameraAutoTimestampAppDetailActivity.getFontsDirectoryPath(), AppSettings.getFontFile()), Typeface.DEFAULT));
                            } else {
                                AppSettings.setTypeface(FontCache.loadAssetFont(getAssets(), AppSettings.getFontFile(), Typeface.DEFAULT));
                            }

                            StampText stampText = PhotoStamper.addTimestamp(path, false, false, CameraServiceN.this, AppSettings.getTypeface(), AppSettings.isKeepOriginal());

                            DebugLog.log(TAG, "addDate2");

                            // The stamp result is read from the sequence of the returned
                            // StampText, and its title is what gets media-scanned on success.
                            int resultCode = stampText.getSequence();

                            // Codes 4 and 8 are both handled as success; 8 shows the red city-name
                            // warning instead of the normal toast. A failed media scan is ignored
                            // so it cannot end the loop.
                            if (resultCode == 4 || resultCode == 8) {

                                try {
                                    MediaFileUtils.scanMediaFile(CameraServiceN.this.getApplicationContext(), stampText.getTitle());
                                } catch (Exception ex) {

                                }

                                if (resultCode == 8) {
                                    DialogUtils.showColoredToast(CameraServiceN.this, ResourceStrings.getString(R.string.city_name_unavailable), Color.RED, Toast.LENGTH_LONG);
                                } else {
                                    Toast.makeText(CameraServiceN.this, ResourceStrings.getString(
                                            AppSettings.isKeepOriginal() ? R.string.timestamped_copy_created : R.string.timestamp_added), Toast.LENGTH_SHORT).show();
                                }

                                // Trial version: each stamp costs one coin while the balance is
                                // positive; once the balance after deduction is zero or below,
                                // settings return to defaults and a dialog says the rewards have
                                // ended.
                                if (AppSettings.isVersionTrial()){
                                    if ((CameraAutoTimestampAppDetailActivity.getCoinBalance(CameraServiceN.this) > 0)) {
                                        int coinBalance = CameraAutoTimestampAppDetailActivity.deductCoins(CameraServiceN.this, 1);
                                        if (coinBalance <= 0){
                                            AppSettings.resetToDefaults();
                                            AppSettings.setTypeface(Typeface.DEFAULT);

                                            CameraAutoTimestampAppDetailActivity.onRewardsEnded();
                                            Intent dialogIntent = new Intent(CameraServiceN.this, DialogActivity.class);
                                            dialogIntent.putExtra(DialogActivity.EXTRA_TITLE, ResourceStrings.getString(R.string.app_name_auto_timestamp));
                                            dialogIntent.putExtra(DialogActivity.EXTRA_MESSAGE, ResourceStrings.getString(R.string.rewards_ends_message));
                                            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(dialogIntent);
                                        }
                                    }
                                }

                            } else {
                                // Any other code is logged with the stamp's top and middle lines
                                // and reported by toast, and the loop moves on to the next path.
                                FileLog.write("Failed to add timestamp: " + stampText.getTopLine() + "\n" + stampText.getMiddleLine(),
                                        CameraServiceN.this.getClass().getSimpleName(), false);
                                Toast.makeText(CameraServiceN.this, ResourceStrings.getString(R.string.fail_add_timestamp), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // stamping is off: the photo is dropped
                            pendingPaths.poll();
                        }
                    }

                    // Reached only after the queue reads empty; clearing running before stopSelf
                    // lets a later onStartCommand post a new loop.
                    running = false;
                    DebugLog.log(TAG, "stopSelf");
                    stopSelf();
                }
            });
        }
        // START_STICKY asks the system to restart the service if its process is killed; a restart
        // in a new process starts with an empty static queue.
        return START_STICKY;
    }
}
