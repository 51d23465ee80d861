/*
 * Stamps freshly taken JPEG photos from a static queue on a background HandlerThread, held awake
 * by a partial wake lock. All the work is one runnable posted from onCreate: it waits up to one
 * second for a first path, loads the EXIF date-times already stamped from a file in app storage,
 * then drains the queue. It skips missing files, non-JPEG extensions, photos without an EXIF
 * date-time, date-times already recorded and photos older than 20 seconds. Each successful stamp
 * is media-scanned, counted, toasted and, in trial mode, charged one coin; the recorded date-times
 * are then written back and the service stops itself.
 */
package com.garretra.cameraautotimestamp.com.garretra.cameraautotimestamp.archive;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import resources.ResourceStrings;

import com.garretra.cameraautotimestamp.CameraJobSchedulerService0;
import com.garretra.cameraautotimestamp.R;
import com.garretra.cameratimestamp.CameraAutoTimestampAppDetailActivity;
import com.garretra.cameratimestamp.DialogActivity;

import app.stamp.PhotoStamper;
import app.stamp.PictureCounter;
import app.stamp.StampDatabase;
import app.stamp.StampText;
import app.util.DialogUtils;
import app.util.FileLog;
import app.util.FontCache;
import app.util.MediaFileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import settings.AppSettings;

public class PhotoProcessingService extends Service {
    private static String TAG = "PhotoProcessingService";

    /**
     * Drained only by the runnable posted in onCreate.
     */
    private static BlockingQueue<String> pendingPhotos = new LinkedBlockingQueue<>();

    private PowerManager.WakeLock wakeLock;

    private static int processedCount = 0;

    public static boolean running = false;

    private Handler handler;

    /**
     * Set by the constructor and again in onCreate; the worker runnable stops the service through
     * it.
     */
    private static PhotoProcessingService instance;

    /**
     * Reads one entry per line into a set; a missing or unreadable file yields an empty set, so a
     * first run starts with nothing recorded. The entries are the trimmed EXIF date-time strings
     * added by the worker loop, not file paths.
     */
    private HashSet<String> loadProcessedPaths(){

        HashSet<String> processedPaths = new HashSet<String>();
        File file = new File(getFilesDir(), "processed_file.txt");

        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                processedPaths.add(line);
            }
            bufferedReader.close();
        } catch (IOException e) {
            return new HashSet<String>();
        }

        return processedPaths;

    }

    /**
     * Rewrites the whole file from the set, one entry per line; write errors are ignored, and in
     * that case this run's entries are not on disk for the next run.
     */
    private void saveProcessedPaths(HashSet<String> paths){
        try {
            FileWriter fileWriter = new FileWriter(new File(getFilesDir(), "processed_file.txt"));
            for (String s: paths){
                fileWriter.write(s + "\n");
            }
            fileWriter.close();
        } catch (IOException e) {

        }

    }

    /**
     * Records the instance as soon as the system constructs the service, before onCreate runs.
     */
    public PhotoProcessingService(){
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppSettings.load(this);

        PhotoStamper.customDateFormats = new StampDatabase(this).getAllDateFormats();

        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
        // Acquired without a timeout and released only in onDestroy.
        wakeLock.acquire();

        // the photos are waited for and stamped on a thread of their own, not the main thread
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper());

        instance = this;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Counts the 250 ms sleeps: four of them make the one-second wait, 4 × 250 = 1000
                // ms.
                int i = 0;

                // wait up to one second for the first photo to arrive
                while ((pendingPhotos.size() == 0) && (i < 4)){
                    i++;
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {

                    }
                }

                // Nothing arrived within the wait, so the service stops without reading or writing
                // the record file.
                if (pendingPhotos.size() == 0){
                    running = false;
                    instance.stopSelf();
                    return;
                }

                HashSet<String> processedPhotoPaths = loadProcessedPaths();

                while (pendingPhotos.size() > 0) {
                    String path = pendingPhotos.poll();
                    File file = new File(path);

                    if (!file.exists()) {
                        continue;
                    }

                    // Compared case-insensitively, so IMG.JPG and photo.jpeg go on while photo.png
                    // is skipped.
                    String extension = MediaFileUtils.getExtension(file.getName()).toLowerCase();
                    if (!(extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg"))) {
                        continue;
                    }

                    // The EXIF date-time string serves both as the duplicate key and as the source
                    // of the photo's age.
                    String exifDateTime = CameraJobSchedulerService0.readExifDateTime(path);
                    if (exifDateTime == null) {
                        Toast.makeText(PhotoProcessingService.this, ResourceStrings.getString(R.string.error) + ": " + ResourceStrings.getString(R.string.photo_without_timestamp), Toast.LENGTH_SHORT).show();
                        continue;
                    }

                    exifDateTime = exifDateTime.trim();

                    // The age is the device clock minus this date in milliseconds: a photo dated
                    // 12:00:00 handled at 12:00:15 is 15000 ms old and passes the 20000 ms limit,
                    // while at 12:00:25 it is 25000 ms old and is skipped.
                    Date photoTimestamp = PhotoStamper.parseExifDate(exifDateTime);

                    // only photos taken within the last 20 seconds that were not stamped yet
                    if ((!processedPhotoPaths.contains(exifDateTime)) && ((System.currentTimeMillis() - photoTimestamp.getTime()) <= 20000)) {

                        // The typeface is rebuilt per photo from the current font setting, with
                        // Typeface.DEFAULT passed as the fallback.
                        if (AppSettings.isFontFileCustom()) {
                            AppSettings.setTypeface(FontCache.loadFileFont(new File(CameraAutoTimestampAppDetailActivity.getFontsDirectoryPath(), AppSettings.getFontFile()), Typeface.DEFAULT));
                        } else {
                            AppSettings.setTypeface(FontCache.loadAssetFont(getAssets(), AppSettings.getFontFile(), Typeface.DEFAULT));
                        }

                        StampText stampText = PhotoStamper.addTimestamp(path, false, false, PhotoProcessingService.this, AppSettings.getTypeface(), AppSettings.isKeepOriginal());

                        int resultCode = stampText.getSequence();

                        // Codes 4 and 8 both count as success; 8 shows the red city-name warning
                        // in place of the normal toast.
                        if (resultCode == 4 || resultCode == 8) {

                            MediaFileUtils.scanMediaFile(getApplicationContext(), stampText.getTitle());

                            processedCount++;

                            if (resultCode == 8) {
                                DialogUtils.showColoredToast(PhotoProcessingService.this, ResourceStrings.getString(R.string.city_name_unavailable), Color.RED, Toast.LENGTH_LONG);
                            } else {
                                Toast.makeText(PhotoProcessingService.this, ResourceStrings.getString(AppSettings.isKeepOriginal() ? R.string.timestamped_copy_created : R.string.timestamp_added), Toast.LENGTH_SHORT).show();
                            }

                            // The date-time is read again from the same path after stamping, and
                            // that trimmed value is what gets recorded as handled.
                            exifDateTime = CameraJobSchedulerService0.readExifDateTime(path);
                            processedPhotoPaths.add(exifDateTime.trim());

                            // Both the in-memory count and the stored picture count rise once per
                            // successful stamp.
                            PictureCounter.incrementPicturesCount(PhotoProcessingService.this);

                            // Trial version: one coin per stamp while the balance is positive; a
                            // balance of zero or below after deduction resets settings to defaults
                            // and opens the rewards-ended dialog.
                            if (AppSettings.isVersionTrial()) {
                                if ((CameraAutoTimestampAppDetailActivity.getCoinBalance(PhotoProcessingService.this) > 0)) {
                                    int coinBalance = CameraAutoTimestampAppDetailActivity.deductCoins(PhotoProcessingService.this, 1);
                                    if (coinBalance <= 0) {
                                        AppSettings.resetToDefaults();
                                        AppSettings.setTypeface(Typeface.DEFAULT);

                                        CameraAutoTimestampAppDetailActivity.onRewardsEnded();
                                        Intent dialogIntent = new Intent(PhotoProcessingService.this, DialogActivity.class);
                                        dialogIntent.putExtra(DialogActivity.EXTRA_TITLE, ResourceStrings.getString(R.string.app_name_auto_timestamp));
                                        dialogIntent.putExtra(DialogActivity.EXTRA_MESSAGE, ResourceStrings.getString(R.string.rewards_ends_message));
                                        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(dialogIntent);
                                    }
                                }
                            }

                        } else {

                            // Any other code is logged with the stamp's top and middle lines and
                            // reported by toast, and the photo's date-time is not recorded.
                            FileLog.write("Failed to add timestamp: " + stampText.getTopLine() + "\n" + stampText.getMiddleLine(),
                                    PhotoProcessingService.this.getClass().getSimpleName(), false);

                            Toast.makeText(PhotoProcessingService.this, ResourceStrings.getString(R.string.fail_add_timestamp), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                // Saved once after the queue is drained; the set includes entries loaded from
                // earlier runs, so the file keeps every recorded date-time.
                saveProcessedPaths(processedPhotoPaths);

                instance.stopSelf();

            }
        });

    }

    @Override
    public void onDestroy() {
        // Clears pending messages and quits the looper; a runnable that is already running is not
        // stopped by this.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.getLooper().quit();
        }

        if (wakeLock != null) {
            wakeLock.release();
        }

        super.onDestroy();
    }

    /**
     * Returns START_STICKY without reading the intent; the processing pass is posted once in
     * onCreate, so repeated starts of a live service add no second pass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
