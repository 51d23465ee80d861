package com.garretra.cameraautotimestamp;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.garretra.cameratimestamp.AppResources;
import com.garretra.cameratimestamp.CameraAutoTimestampAppDetailActivity;
import com.garretra.cameratimestamp.CameraService;
import com.garretra.cameratimestamp.DialogActivity;
import com.garretra.cameratimestamp.settings.TimestampSettings;
import com.garretra.cameratimestamp.utility.PhotoTimestamper;
import com.garretra.cameratimestamp.utility.PreferenceStore;
import com.garretra.cameratimestamp.utility.TimestampResult;
import com.garretra.middletier.resources.StringLookup;
import com.garretra.middletier.utility.ErrorReporter;
import com.garretra.middletier.utility.FileUtils;
import com.garretra.middletier.utility.FontLoader;
import com.garretra.middletier.utility.ToastUtils;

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
	private static PhotoProcessingService instance;
	private static String logTag = "PhotoProcessingService";
	public static boolean processing = false;
	private static int processedCount = 0;

	// A thread-safe blocking queue for file paths to process
	private static BlockingQueue<String> pendingFiles = new LinkedBlockingQueue<String>();

	private PowerManager.WakeLock wakeLock;

	private Handler handler;

	public PhotoProcessingService() {
    instance = this;
  }

  private void saveProcessedFiles(HashSet<String> set) {
    try {
      FileWriter fileWriter = new FileWriter(new File(getFilesDir(), "processed_file.txt"));
      for(String f : set) {
        fileWriter.write(f + "\n");
      }
      fileWriter.close();
    } catch(IOException e) {
    }
  }

  private HashSet<String> loadProcessedFiles() {
    HashSet<String> fileDict = new HashSet<String>();
    try {
      BufferedReader bufferedReader = new BufferedReader(new FileReader(new File(getFilesDir(), "processed_file.txt")));
      String line = bufferedReader.readLine();
      while(line != null) {
        fileDict.add(line);
        line = bufferedReader.readLine();
      }
      bufferedReader.close();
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

		TimestampSettings.init(this);
		PhotoTimestamper.savedPreference = new PreferenceStore(this).loadPreference();

		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
    this.wakeLock.acquire();

		this.handler = new Handler();
    instance = this;
    this.handler.post(new Runnable() {
      public void run() {
        int count = 0;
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

        HashSet<String> processedFiles = loadProcessedFiles();

        // Process all files
        while (PhotoProcessingService.pendingFiles.size() > 0) {
          String filePath = PhotoProcessingService.pendingFiles.poll();

          File imgFile = new File(filePath);
          if(imgFile.exists()) {
            String ext = FileUtils.getExtension(imgFile.getName()).toLowerCase();
            // Only process jpg and jpeg files
            if (!ext.equalsIgnoreCase("jpg") && !ext.equalsIgnoreCase("jpeg")) {
              continue;
            }
            String strDateTaken = CameraJobSchedulerService.getDateTaken(filePath);

            if (strDateTaken == null) {
              Toast.makeText(
                      PhotoProcessingService.this,
                      StringLookup
                              .getString(AppResources.StringIds.error)
                              + ": "
                              + StringLookup
                              .getString(AppResources.StringIds.photo_without_timestamp),
                      Toast.LENGTH_SHORT).show();
              continue;
            }

            strDateTaken = strDateTaken.trim();
            Date dateTaken = PhotoTimestamper.parseDate(strDateTaken);
            long lastModifiedTimestamp = System.currentTimeMillis() - dateTaken.getTime();
            if (!processedFiles.contains(strDateTaken) && lastModifiedTimestamp <= 20000) {
              if (TimestampSettings.useCustomFontFile()) {
                TimestampSettings.setTypeface(FontLoader
                        .fromFile(new File(
                                        CameraAutoTimestampAppDetailActivity
                                                .getFontDirectory(),
                                        TimestampSettings
                                                .getFontName()),
                                Typeface.DEFAULT));
              } else {
                TimestampSettings.setTypeface(FontLoader
                        .fromAsset(getAssets(),
                                TimestampSettings
                                        .getFontName(),
                                Typeface.DEFAULT));
              }
              TimestampResult result = PhotoTimestamper.addTimestamp(filePath, false, false,
                        PhotoProcessingService.this,
                        TimestampSettings.getTimestampOptions());
              int timestampResultCode = result.getResultCode();
              // 4 and 8 mean the timestamp was written; 8 means no city name was available
              if (timestampResultCode != 4
                        && timestampResultCode != 8) {
                String errMsg = "Failed to add timestamp: "
                        + result.getErrorMessage() + "\n"
                        + result.getErrorDetail();
                ErrorReporter.report(
                        errMsg,
                        this.getClass().getSimpleName(), false);

                // Show the error
                Toast.makeText(
                        PhotoProcessingService.this,
                        StringLookup
                                .getString(AppResources.StringIds.fail_add_timestamp),
                        Toast.LENGTH_SHORT).show();
            } else {
                FileUtils.scanFile(getApplicationContext(), result.getOutputPath());

                processedCount++;

                if (timestampResultCode == 8) {
                  ToastUtils.showColoredToast(
                        PhotoProcessingService.this,
                        StringLookup
                                .getString(AppResources.StringIds.city_name_unavailable),
                        Color.RED, Toast.LENGTH_LONG);
                } else {
                  Toast.makeText(
                        PhotoProcessingService.this,
                        StringLookup
                                .getString(AppResources.StringIds.timestamp_added),
                        Toast.LENGTH_SHORT).show();
                }

                processedFiles.add(CameraJobSchedulerService.getDateTaken(filePath).trim());
                CameraService.incrementPicturesCount(PhotoProcessingService.this);

                if (TimestampSettings.isRewardMode() && CameraAutoTimestampAppDetailActivity.getRewardCount(PhotoProcessingService.this) > 0
                    && CameraAutoTimestampAppDetailActivity.useRewards(PhotoProcessingService.this, 1) <= 0) {
                  TimestampSettings.resetToDefaults();
                  TimestampSettings
                            .setTypeface(Typeface.DEFAULT);
                  if (CameraAutoTimestampAppDetailActivity
                          .isRewardUnlocked()) {
                    CameraAutoTimestampAppDetailActivity
                            .setRewardEnded(true);
                  }

                  // display the dialog to inform the user
                  Intent intent = new Intent(
                          PhotoProcessingService.this,
                          DialogActivity.class);
                  intent.putExtra(
                          DialogActivity.EXTRA_TITLE,
                          StringLookup
                                  .getString(AppResources.StringIds.app_name_auto_timestamp));
                  intent.putExtra(
                          DialogActivity.EXTRA_MESSAGE,
                          StringLookup
                                  .getString(AppResources.StringIds.rewards_ends_message));

                  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  startActivity(intent);
                }
              }
              } else {
                Log.e(logTag, "Photo already processed");
              }
            }
        }

        // Save the set of processed file back to disk
        PhotoProcessingService.this.saveProcessedFiles(processedFiles);

        // Stop the service
        PhotoProcessingService.instance.stopSelf();
      }
    });

    Log.e(logTag, "PhotoProcessingService started");
	}

	@Override
  public void onDestroy() {
		if (this.handler != null) {
			// Remove all queued runnables
      this.handler.removeCallbacksAndMessages(null);
		}

		if (this.wakeLock != null) {
      this.wakeLock.release();
    }

		Log.e(logTag, "PhotoProcessingService stopped");

		super.onDestroy();
  }

	@Override
  public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
  }
}
