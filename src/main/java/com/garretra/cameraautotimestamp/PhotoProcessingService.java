/*
 * Stamps newly taken JPEG photos in the background. Each start request may add one photo path to a
 * static queue and reposts a single processing task on a dedicated handler thread. The task waits
 * up to one second for a path, then drains the queue. It skips missing, non-JPEG, undated, already
 * recorded or older-than-20-second photos, stamps the rest, and records input and output paths
 * with their capture date in a text file. A partial wake lock is held from creation to
 * destruction, and the task stops the service when it finishes.
 */
package com.garretra.cameraautotimestamp;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.garretra.cameratimestamp.CameraAutoTimestampAppDetailActivity;
import com.garretra.cameratimestamp.CameraService;
import com.garretra.cameratimestamp.DialogActivity;
import settings.AppSettings;
import app.stamp.PhotoStamper;
import app.stamp.StampDatabase;
import app.stamp.StampText;
import resources.ResourceStrings;
import app.util.FileLog;
import app.util.MediaFileUtils;
import app.util.FontCache;
import app.util.DialogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PhotoProcessingService extends Service {
	/**
	 * Set by both the constructor and onCreate; the processing task stops the service through it.
	 */
	private static PhotoProcessingService instance;
	private static String logTag = "PhotoProcessingService";
	public static boolean processing = false;
	/**
	 * Counts successful stamps; being static, it is not reset when the service is recreated within
	 * the same process.
	 */
	private static int processedCount = 0;

	// A thread-safe blocking queue for file paths to process
	private static BlockingQueue<String> pendingFiles = new LinkedBlockingQueue<String>();

	/**
	 * Partial wake lock acquired in onCreate without a timeout and released only in onDestroy,
	 * keeping the CPU running while photos are processed.
	 */
	private PowerManager.WakeLock wakeLock;

	private Handler handler;

	/**
	 * Single reusable task; onStartCommand removes and reposts this same object, so at most one
	 * copy waits in the handler queue.
	 */
	private Runnable processFiles;

	public PhotoProcessingService() {
    instance = this;
  }

  /**
   * Overwrites processed_file.txt with one set entry per line; the file is rewritten in full on
   * each run, and a failed write is ignored.
   */
  private void saveProcessedFiles(HashSet<String> set) {
    try (FileWriter fileWriter = new FileWriter(new File(getFilesDir(), "processed_file.txt"))) {
      for(String f : set) {
        fileWriter.write(f + "\n");
      }
    } catch(IOException e) {
    }
  }

  /**
   * Reads processed_file.txt back into a set, one entry per line; if the file is missing or
   * unreadable the result is an empty set, so every photo counts as new.
   */
  private HashSet<String> loadProcessedFiles() {
    HashSet<String> fileDict = new HashSet<String>();
    try (BufferedReader bufferedReader = new BufferedReader(new FileReader(new File(getFilesDir(), "processed_file.txt")))) {
      String line = bufferedReader.readLine();
      while(line != null) {
        fileDict.add(line);
        line = bufferedReader.readLine();
      }
    } catch(FileNotFoundException e) {
      fileDict = new HashSet<String>();
    } catch(IOException e) {
      fileDict = new HashSet<String>();
    }
    return fileDict;
  }

	@Override
	public IBinder onBind(Intent intent) {
		// Not supporting binding
		return null;
	}

	@Override
  public void onCreate() {
		super.onCreate();

		AppSettings.init(this);
		// Date formats are loaded into a static field of PhotoStamper here, before any stamping
		// runs on the handler thread.
		PhotoStamper.customDateFormats = new StampDatabase(this).getAllDateFormats();

		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
    this.wakeLock.acquire();

		// The files are read, stamped and written on a thread of their own, not the main thread
		HandlerThread thread = new HandlerThread(logTag);
		thread.start();
		this.handler = new Handler(thread.getLooper());
    instance = this;
    this.processFiles = new Runnable() {
      public void run() {
        int count = 0;
        // Polls up to four times at 250 ms each, so an empty queue gets about one second for a
        // path to arrive before the service gives up.
        while(PhotoProcessingService.pendingFiles.size() == 0 && count < 4) {
          count++;
          // No file was added, wait for 250ms to receive any
          try {
              Thread.sleep(250);
          } catch (InterruptedException e) {
          }
        }

        if (PhotoProcessingService.pendingFiles.size() == 0) {
          processing = false;
        	PhotoProcessingService.instance.stopSelf();
          return;
        }

        // Entries have the form path, a space, then the trimmed capture date string, so the same
        // path with a different date counts as a different photo.
        HashSet<String> processedFiles = loadProcessedFiles();

        // Process all files
        while (PhotoProcessingService.pendingFiles.size() > 0) {
          // Size is checked again on each pass, so paths added by other starts while this loop
          // runs are handled in the same run.
          String filePath = PhotoProcessingService.pendingFiles.poll();

          File imgFile = new File(filePath);
          if(imgFile.exists()) {
            String ext = MediaFileUtils.getExtension(imgFile.getName()).toLowerCase();
            // Only process jpg and jpeg files
            if (!ext.equalsIgnoreCase("jpg") && !ext.equalsIgnoreCase("jpeg")) {
              continue;
            }
            String strDateTaken = CameraJobSchedulerService.readPhotoDate(filePath);

            // A photo with no readable date is reported and skipped; it is not recorded, so it is
            // checked again if queued again.
            if (strDateTaken == null) {
              Toast.makeText(
                      PhotoProcessingService.this,
                      ResourceStrings
                              .getString(R.string.error)
                              + ": "
                              + ResourceStrings
                              .getString(R.string.photo_without_timestamp),
                      Toast.LENGTH_SHORT).show();
              continue;
            }

            strDateTaken = strDateTaken.trim();
            Date dateTaken = PhotoStamper.parseExifDate(strDateTaken);
            long photoAge = System.currentTimeMillis() - dateTaken.getTime();
            // Only photos captured at most 20000 ms ago are stamped: a photo dated 15 s before now
            // gives 15000 and passes, while one dated 25 s ago gives 25000 and falls to the else
            // branch.
            if (!processedFiles.contains(filePath + " " + strDateTaken) && photoAge <= 20000) {
              // The typeface is reloaded for each photo from the current settings, either a custom
              // font file from the fonts directory or a bundled asset, with Typeface.DEFAULT as
              // the fallback.
              if (AppSettings.isFontFileCustom()) {
                AppSettings.setTypeface(FontCache
                        .loadFileFont(new File(
                                        CameraAutoTimestampAppDetailActivity
                                                .getFontsDirectoryPath(),
                                        AppSettings
                                                .getFontFile()),
                                Typeface.DEFAULT));
              } else {
                AppSettings.setTypeface(FontCache
                        .loadAssetFont(getAssets(),
                                AppSettings
                                        .getFontFile(),
                                Typeface.DEFAULT));
              }
              StampText result = PhotoStamper.addTimestamp(filePath, false, false,
                        PhotoProcessingService.this,
                        AppSettings.getTypeface(), AppSettings.isKeepOriginal());
              int timestampResultCode = result.getSequence();
              // 4 and 8 mean the timestamp was written; 8 means no city name was available
              if (timestampResultCode != 4
                        && timestampResultCode != 8) {
                // Failures are written to the file log and toasted but not recorded in the set, so
                // the same photo may be tried again.
                String errMsg = "Failed to add timestamp: "
                        + result.getTopLine() + "\n"
                        + result.getMiddleLine();
                FileLog.write(
                        errMsg,
                        PhotoProcessingService.this.getClass().getSimpleName(), false);

                // Show the error
                Toast.makeText(
                        PhotoProcessingService.this,
                        ResourceStrings
                                .getString(R.string.fail_add_timestamp),
                        Toast.LENGTH_SHORT).show();
            } else {
                // getTitle is used as the stamped output path: it is scanned into the media store
                // here and recorded in the set below.
                MediaFileUtils.scanMediaFile(getApplicationContext(), result.getTitle());

                processedCount++;

                if (timestampResultCode == 8) {
                  DialogUtils.showColoredToast(
                        PhotoProcessingService.this,
                        ResourceStrings
                                .getString(R.string.city_name_unavailable),
                        Color.RED, Toast.LENGTH_LONG);
                } else {
                  Toast.makeText(
                        PhotoProcessingService.this,
                        ResourceStrings
                                .getString(R.string.timestamp_added),
                        Toast.LENGTH_SHORT).show();
                }

                // Both the input and the output path are recorded with the capture date, read
                // again from the input file, so the stamped copy is skipped if its path is queued
                // later.
                processedFiles.add(filePath + " " + CameraJobSchedulerService.readPhotoDate(filePath).trim());
                processedFiles.add(result.getTitle() + " " + CameraJobSchedulerService.readPhotoDate(filePath).trim());
                CameraService.incrementPicturesCount(PhotoProcessingService.this);

                // In trial mode one coin is deducted per stamped photo when the balance is
                // positive; the && order means deductCoins runs only after that check passes. When
                // the remaining balance is zero or below, settings and typeface return to defaults
                // and a dialog is shown.
                if (AppSettings.isVersionTrial() && CameraAutoTimestampAppDetailActivity.getCoinBalance(PhotoProcessingService.this) > 0
                    && CameraAutoTimestampAppDetailActivity.deductCoins(PhotoProcessingService.this, 1) <= 0) {
                  AppSettings.resetToDefaults();
                  AppSettings
                            .setTypeface(Typeface.DEFAULT);
                  CameraAutoTimestampAppDetailActivity
                            .onRewardsEnded();

                  // display the dialog to inform the user
                  Intent intent = new Intent(
                          PhotoProcessingService.this,
                          DialogActivity.class);
                  intent.putExtra(
                          DialogActivity.EXTRA_TITLE,
                          ResourceStrings
                                  .getString(R.string.app_name_auto_timestamp));
                  intent.putExtra(
                          DialogActivity.EXTRA_MESSAGE,
                          ResourceStrings
                                  .getString(R.string.rewards_ends_message));

                  // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                  // service context rather than from an activity.
                  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  startActivity(intent);
                }
              }
              } else {
                // Reached both for a recorded path-and-date entry and for a photo older than 20
                // seconds.
                Log.e(logTag, "Photo already processed");
              }
            }
        }

        // Save the set of processed file back to disk
        PhotoProcessingService.this.saveProcessedFiles(processedFiles);

        // Stop the service
        PhotoProcessingService.instance.stopSelf();
      }
    };

    Log.e(logTag, "PhotoProcessingService started");
	}

	@Override
  public void onDestroy() {
		// Queued runs are dropped and the looper is quit so the thread ends; a run already
		// executing is not interrupted by this.
		if (this.handler != null) {
			// Remove all queued runnables and end the thread
      this.handler.removeCallbacksAndMessages(null);
      this.handler.getLooper().quit();
		}

		if (this.wakeLock != null) {
      // Releases the lock taken in onCreate; each instance acquires it once, so one release
      // balances it.
      this.wakeLock.release();
    }

		Log.e(logTag, "PhotoProcessingService stopped");

		super.onDestroy();
  }

	@Override
  public int onStartCommand(Intent intent, int flags, int startId) {
		// A restart with a null intent, possible under START_STICKY, adds nothing but still
		// schedules a run, which stops the service after its one-second wait if the queue stays
		// empty.
		if (intent != null && intent.getStringExtra("photoPath") != null) pendingFiles.add(intent.getStringExtra("photoPath"));
		// Removing before posting means several quick starts leave one pending run, which handles
		// all queued paths.
		this.handler.removeCallbacks(this.processFiles);
		this.handler.post(this.processFiles);
		return START_STICKY;
  }
}
