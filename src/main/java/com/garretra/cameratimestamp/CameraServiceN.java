/*
 * Runs as a sticky background service that watches the device's external image store and screens
 * newly reported photos in the configured directory, then stamps those that pass. onCreate loads
 * settings, the stamp font and date formats. It then holds a partial wake lock, starts a looper thread whose handler takes posted work,
 * and registers a MediaStoreObserver that calls back into onNewFiles. Startup stops
 * with stopSelf when storage permissions are missing or no directory is set. onDestroy undoes each
 * step, checking every field for null because an early stop leaves them unset, and sharedListener
 * hears both start and stop.
 */
package com.garretra.cameratimestamp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import com.garretra.cameraautotimestamp.R;

import app.stamp.PhotoStamper;
import app.stamp.PictureCounter;
import app.stamp.StampDatabase;
import app.stamp.StampText;
import app.util.DebugLog;
import app.util.DialogUtils;
import app.util.FileLog;
import app.util.FontCache;
import app.util.MediaFileUtils;

import logging.LoggerFactory;
import resources.ResourceStrings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import android.support.v4.content.ContextCompat;

import settings.AppSettings;

import observer.MediaStoreObserver;
import observer.NewFilesListener;
import observer.ServiceCallback;

public class CameraServiceN extends Service implements NewFilesListener {
    private static String TAG = "CameraServiceN";
    /**
     * Static, so it is shared by every instance and outlives any single service; it gets onStarted
     * at the end of a full onCreate and onStopped in onDestroy.
     */
    private static ServiceCallback sharedListener;
    private PowerManager.WakeLock wakeLock;

    /**
     * Returning null means clients cannot bind; the service is driven only by start and stop
     * requests.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private BroadcastReceiver receiver;

    public CameraServiceN() {
        new LocalBinder();
        processedNames = new HashSet<>();
    }

    public class LocalBinder extends Binder {
    }

    /**
     * Write permission is always required; read permission is only checked from API 16 up, the
     * level where READ_EXTERNAL_STORAGE was introduced.
     */
    private boolean hasStoragePermissions() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * Reads the EXIF DateTime tag and accepts the photo only if that time lies within 300000 ms
     * (five minutes) either side of now. For example, 4 minutes ago gives a diff of 240000 and
     * passes, while 6 minutes gives 360000 and fails. An IOException leads to a 100 ms pause and a
     * retry, and attempts starts at 0, so there are at most three reads before it returns false. A
     * missing tag returns false at once, with no retry.
     */
    private boolean hasRecentTimestamp(String photoPath, int attempts) {
        if (attempts > 2) {
            return false;
        }
        try {
            ExifInterface exif = new ExifInterface(photoPath);
            String tag = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (tag == null) {
                return false;
            }
            Date photoTimestamp = PhotoStamper.parseExifDate(tag);
            long diff = Math.abs(photoTimestamp.getTime() - System.currentTimeMillis());
            return diff <= 300000; // ms
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return hasRecentTimestamp(photoPath, ++attempts);
    }

    /**
     * getLooper waits until the thread has prepared its looper, so the handler is set before
     * onCreate returns. loop() blocks until onDestroy quits that looper, and only then is
     * "handler stopped" logged.
     */
    private void startHandlerThread() {
        HandlerThread thread = new HandlerThread(TAG) {
            @Override
            public void run() {
                super.run();

                DebugLog.log(TAG, "handler stopped");
            }
        };
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    private MediaStoreObserver mediaObserver;

    private HashSet<String> processedNames;


    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        AppSettings.init(this);
        // The check runs before anything is acquired or registered, so an early stop leaves
        // wakeLock, mediaObserver and handler null for onDestroy.
        if (!hasStoragePermissions() || AppSettings.getDirectory().isEmpty()) {
            stopSelf();
            return;
        }
        // Custom fonts load from a file in the fonts directory and built-in ones from assets; both
        // fall back to Typeface.DEFAULT.
        if (AppSettings.isFontFileCustom()) {
            File file = new File(CameraAutoTimestampAppDetailActivity.getFontsDirectoryPath(), AppSettings.getFontFile());
            AppSettings.setTypeface(FontCache.loadFileFont(file, Typeface.DEFAULT));
        } else {
            AppSettings.setTypeface(FontCache.loadAssetFont(getAssets(), AppSettings.getFontFile(), Typeface.DEFAULT));
        }
        DebugLog.enabled = LoggerFactory.isDebugEnabled(this);
        PhotoStamper.customDateFormats = new StampDatabase(this).getAllDateFormats();

        PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
        wakeLock.acquire();

        // Replaces the set made in the constructor, so each create starts with no remembered
        // names.
        processedNames = new HashSet<>();

        // The handler is set before the observer can call onNewFiles.
        startHandlerThread();

        mediaObserver = new MediaStoreObserver(null);
        mediaObserver.setContentResolver(getContentResolver());
        mediaObserver.setDirectory(new File(AppSettings.getDirectory()));
        mediaObserver.setListener(this);

        ContentResolver contentResolver = this.getContentResolver();
        // Passing false for notifyForDescendants means only changes reported on this exact URI
        // reach the observer, not changes on descendant URIs.
        contentResolver.registerContentObserver(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mediaObserver);

        if (sharedListener != null) {
            sharedListener.onServiceStarted();
        }

        DebugLog.log(TAG, "Camera service started");
    }

    /**
     * Walks the list from last to first. It skips names already in processedNames, names with no
     * base name, and extensions other than jpg or jpeg. Every other file is checked for a recent
     * EXIF time after a 200 ms wait. processedNames holds bare file names, so the same name in two
     * folders counts as one.
     */
    @Override
    public void onNewFiles(final ArrayList<String> newPhotos) {
        final ArrayList<String> photosToStamp = new ArrayList<>();
        for (int i = newPhotos.size() - 1; i >= 0; i--) {
            String photoPath = newPhotos.get(i);
            String photoName = new File(photoPath).getName();
            if (processedNames.contains(photoName)) {
                continue;
            }
            String basename = MediaFileUtils.getBaseName(photoName);
            String extension = MediaFileUtils.getExtension(photoName).toLowerCase();
            if (basename == null || !(extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg"))) {
                continue;
            }
            try {
                // The pause runs on whatever thread delivered the callback, and it adds up to 200
                // ms for each candidate photo.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!hasRecentTimestamp(photoPath, 0)) {
                DebugLog.log("", photoPath + " has no timestamp");
                continue;
            }
            photosToStamp.add(photoPath);
        }

        // Posts to the handler of the looper thread from startHandlerThread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (String photoPath : photosToStamp) {
                    StampText stampText = PhotoStamper.addTimestamp(photoPath, false, false, CameraServiceN.this, AppSettings.getTypeface(), AppSettings.isKeepOriginal());
                    int resultCode = stampText.getSequence();
                    if (resultCode == 4 || resultCode == 8) {
                        MediaFileUtils.scanMediaFile(CameraServiceN.this, stampText.getTitle());
                        if (resultCode == 8) {
                            DialogUtils.showColoredToast(CameraServiceN.this, ResourceStrings.getString(R.string.city_name_unavailable), Color.RED, Toast.LENGTH_LONG);
                        } else {
                            Toast.makeText(CameraServiceN.this, ResourceStrings.getString(
                                    AppSettings.isKeepOriginal() ? R.string.timestamped_copy_created : R.string.timestamp_added), Toast.LENGTH_SHORT).show();
                        }
                        processedNames.add(new File(photoPath).getName());
                        PictureCounter.incrementPicturesCount(CameraServiceN.this);
                    } else {
                        FileLog.write("Failed to add timestamp: " + stampText.getTopLine() + "\n" + stampText.getMiddleLine(), TAG, false);
                        Toast.makeText(CameraServiceN.this, ResourceStrings.getString(R.string.fail_add_timestamp), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent may
        // then be null, and it is not read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            // Pending posts are cleared before the looper quits, so queued runnables are dropped
            // rather than run; quit makes loop() return in the worker thread.
            handler.removeCallbacksAndMessages(null);
            handler.getLooper().quit();
        }
        if (wakeLock != null) {
            wakeLock.release();
        }
        if (mediaObserver != null) {
            ContentResolver contentResolver = this.getContentResolver();
            contentResolver.unregisterContentObserver(mediaObserver);
        }
        if (sharedListener != null) {
            sharedListener.onServiceStopped();
        }

        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        DebugLog.log(TAG, "Camera service stopped");
        super.onDestroy();
    }

}
