/*
 * Stamps a timestamp onto JPEG photos that were just taken, whenever the external images store
 * changes. The static JobInfo starts this service when any URI under the external images
 * collection changes. onStartJob turns the triggered URIs into row ids and queries their file
 * paths. It filters them by configured directory, extension, EXIF date age and a saved set of
 * already handled paths with their EXIF date strings, then passes the remaining photos to
 * PhotoStamper. A content-trigger job fires once, so jobFinisher schedules it again before
 * calling jobFinished.
 * The handled set is read from and rewritten to a private text file on every run.
 */
package com.garretra.cameraautotimestamp;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import android.media.ExifInterface;

import com.garretra.cameratimestamp.CameraAutoTimestampAppDetailActivity;
import com.garretra.cameratimestamp.DialogActivity;

import app.util.FileLog;
import app.util.MediaFileUtils;
import app.util.FontCache;
import app.util.DialogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import settings.AppSettings;

import app.stamp.PhotoStamper;
import app.stamp.StampText;
import app.stamp.PictureCounter;

import resources.ResourceStrings;

@TargetApi(Build.VERSION_CODES.N)
public class CameraJobSchedulerService0 extends JobService {
	private static final Uri PHOTOS_CONTENT_URI = Uri.parse("content://media/");
	/**
	 * A triggered URI with exactly one more segment than this names a single image row, and its
	 * last segment is the _ID. Collection-level URIs are ignored.
	 */
	static final List<String> mediaPathSegments = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPathSegments();
	/**
	 * The column order is relied on: index 1 is DATA, which cursor.getString(1) reads as the file
	 * path.
	 */
	static final String[] projection = {
			MediaStore.Images.Media._ID,
			MediaStore.Images.Media.DATA,
	};
	static final String dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
	static final JobInfo jobInfo;
	static {
		JobInfo.Builder builder = new JobInfo.Builder(CameraJobSchedulerService.timestampJobId,new ComponentName("com.garretra.cameraautotimestamp", CameraJobSchedulerService0.class.getName()));
		builder.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
		// The job runs at most 500 ms after the first change is seen, so changes within that
		// window arrive together in one batch of triggered URIs.
		builder.setTriggerContentMaxDelay(500);
		jobInfo = builder.build();
	}

	/**
	 * Returns "" when the EXIF data cannot be read and null when the file has no DateTime tag.
	 * Callers test only for null.
	 */
	public static String readExifDateTime(String path){
		String  dateTime = "" ;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			dateTime = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
		} catch (Exception e) {
			// unreadable EXIF data leaves an empty string
		}
		return dateTime;
	}


	/**
	 * Reads one entry per line. A missing or unreadable file gives an empty set, so on a first run
	 * every photo counts as not yet handled.
	 */
	private HashSet<String> loadProcessedFiles() {
		HashSet<String> files = new HashSet<String>();
		try {
			File file = new File(getFilesDir(), processedFileName);
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null) {
				files.add(line);
			}
			reader.close();
		} catch (IOException e) {
			// in case file is not found, returns empty set
			return new HashSet<String>();
		}
		return files;
	}

	/**
	 * Overwrites the whole file with the current set. A write error is dropped, so entries added
	 * in this run are then lost.
	 */
	private void saveProcessedFiles(HashSet<String> files) {
		try {
			File file = new File(getFilesDir(), processedFileName);
			FileWriter writer = new FileWriter(file);
			for (String line : files) {
				writer.write(line + "\n");
			}
			writer.close();
		} catch (IOException e) {
			// ignore save error
		}
	}

	/**
	 * Returns the JobScheduler result code. Scheduling again with the same job id replaces any
	 * pending job with that id.
	 */
	public static int scheduleJob(Context context) {
		JobScheduler js = context.getSystemService(JobScheduler.class);
		int result = js.schedule(jobInfo);
		Log.i("PhotosContentJob", "JOB SCHEDULED!");
		return result;
	}
	/**
	 * Kept so that jobFinisher, which runs later, can pass the same parameters to jobFinished.
	 */
	JobParameters params;
	/**
	 * JobService callbacks run on the main thread, so onStartJob posts the query and stamping to
	 * this handler, which runs them and then jobFinisher on a thread of its own.
	 */
	Handler handler;
	final Runnable jobFinisher = new Runnable() {
		@Override public void run() {
			scheduleJob(CameraJobSchedulerService0.this); // reschedule the new job
			jobFinished(params, false);
		}
	};
	@Override
	public void onCreate() {
		super.onCreate();
		HandlerThread thread = new HandlerThread("CameraJobSchedulerService0");
		thread.start();
		handler = new Handler(thread.getLooper());
	}
	@Override
	public void onDestroy() {
		handler.getLooper().quit();
		super.onDestroy();
	}
	@Override
	public boolean onStartJob(JobParameters params) {
		handler.post(() -> {
		try 
		{
			this.params = params;
			if (params.getTriggeredContentAuthorities() != null) 
			{
				if (params.getTriggeredContentUris() != null) 
				{
					ArrayList<String> paths = new ArrayList<String>();
					Uri[] uris = params.getTriggeredContentUris();
					for (Uri uri : uris) 
					{
						List<String> path = uri.getPathSegments();
						if (path != null && path.size() == mediaPathSegments.size() + 1) 
						{
							paths.add(path.get(path.size() - 1));
						} 
					}
					if (paths.size() > 0) 
					{
						AppSettings.init(this);
						HashSet<String> processedFiles = loadProcessedFiles();
						StringBuilder idQuery = new StringBuilder();
						// Builds one "_id=?" term per id, joined by OR, e.g. "_id=? OR _id=?" for
						// two ids. The ids are passed as selection arguments in the same order.
						for (int i = 0; i < paths.size(); i++) 
						{
							if (idQuery.length() > 0) 
							{
								idQuery.append(" OR ");
							}
							idQuery.append(MediaStore.Images.Media._ID);
							idQuery.append("=?");
						}
						Cursor cursor = null;
						try 
						{

							cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, idQuery.toString(), paths.toArray(new String[0]), null);
							while (cursor.moveToNext()) 
							{
								String filePath = cursor.getString(1);
								if (filePath.startsWith(AppSettings.getDirectory())) 
								{
									if(!filePath.contains("_copy")){
										File file = new File(filePath);
										if(file.exists()){
											String ext = MediaFileUtils.getExtension(file.getName()).toLowerCase();
											if(ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")){
												String dateTimeString = readExifDateTime(filePath);
												// No DateTime tag: an error toast is shown and the
												// photo is skipped.
												if(dateTimeString == null){
													Toast.makeText(this, ResourceStrings.getString(R.string.error) + ": " + ResourceStrings.getString(R.string.photo_without_timestamp), Toast.LENGTH_SHORT).show();
													continue;
												}else{
													dateTimeString = dateTimeString.trim();
												}
												
												Date photoDate = PhotoStamper.parseExifDate(dateTimeString);
												// Skips a path and date string already handled, or a photo
												// whose EXIF time is more than 20,000 ms before now.
												// For example, EXIF 12:00:00 read at 12:00:25 gives
												// 25,000 ms, so the photo is skipped.
												if( processedFiles.contains(filePath + " " + dateTimeString) || 	
														System.currentTimeMillis() - photoDate.getTime() > 20*1000 ){
													continue;
												}
												// The typeface is reloaded for every photo so the
												// current font setting is used. Both loaders fall
												// back to Typeface.DEFAULT.
												if(AppSettings.isFontFileCustom())
												{
													AppSettings.setTypeface(FontCache.loadFileFont(new File(CameraAutoTimestampAppDetailActivity.getFontsDirectoryPath(),AppSettings.getFontFile()), Typeface.DEFAULT));
												}else
												{
													AppSettings.setTypeface(FontCache.loadAssetFont(getAssets(), AppSettings.getFontFile(), Typeface.DEFAULT));
												}
												StampText stampText = PhotoStamper.addTimestamp( filePath, false, false, CameraJobSchedulerService0.this, AppSettings.getTypeface(), AppSettings.isKeepOriginal() );
												int sequence = stampText.getSequence();
												// 4: timestamp added, 8: timestamp added without the city name
												if(sequence != 4 && sequence != 8){
													FileLog.write("Failed to add timestamp: " + stampText.getTopLine() + "\n" + stampText.getMiddleLine(), this.getClass().getSimpleName(), false);

													Toast.makeText(CameraJobSchedulerService0.this, ResourceStrings.getString(R.string.fail_add_timestamp), Toast.LENGTH_SHORT).show();
													continue;
												}else{
													// The title returned by the stamper is passed to the
													// media scan as the file path.
													MediaFileUtils.scanMediaFile(getApplicationContext(), stampText.getTitle());
													if(sequence == 8){
														DialogUtils.showColoredToast(CameraJobSchedulerService0.this, ResourceStrings.getString(R.string.city_name_unavailable), Color.RED, Toast.LENGTH_LONG);
													}else{
														Toast.makeText(CameraJobSchedulerService0.this, ResourceStrings.getString( AppSettings.isKeepOriginal() ? R.string.timestamped_copy_created : R.string.timestamp_added) ,Toast.LENGTH_SHORT).show();
													}
													// The EXIF date is read again after stamping and
													// stored with the photo's path and with the path
													// written. When writing that file triggers the job
													// again, its path and date are then found in the
													// set and skipped.
													dateTimeString = readExifDateTime(filePath);
													processedFiles.add(filePath + " " + dateTimeString.trim());
													processedFiles.add(stampText.getTitle() + " " + dateTimeString.trim());
													PictureCounter.incrementPicturesCount(this);
													if(AppSettings.isVersionTrial()) {
														// Deduction happens only while the balance is
														// positive. When deductCoins returns 0 or less, the
														// settings are reset and a dialog announces that the
														// rewards have ended.
														if (CameraAutoTimestampAppDetailActivity.getCoinBalance(this) > 0 && CameraAutoTimestampAppDetailActivity.deductCoins(this,1) <= 0) 
														{
															AppSettings.resetToDefaults();
															CameraAutoTimestampAppDetailActivity.onRewardsEnded();

															Intent dialogIntent = new Intent(this, DialogActivity.class);
															dialogIntent.putExtra(DialogActivity.EXTRA_TITLE, ResourceStrings.getString(R.string.app_name_auto_timestamp));
															dialogIntent.putExtra(DialogActivity.EXTRA_MESSAGE, ResourceStrings.getString(R.string.rewards_ends_message));
															// Starting an activity from a service context needs
															// a new task.
															dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
															startActivity(dialogIntent);
														}
													}
												}
											}
										}
									}
								}
							}
							// The save runs only after the whole cursor loop, so an exception
							// part-way through leaves the file unchanged.
							saveProcessedFiles(processedFiles);
						}catch (Exception e) 
						{
							Toast.makeText(CameraJobSchedulerService0.this, e.getMessage(), Toast.LENGTH_LONG).show();
						}
						finally 
						{
							if (cursor != null) 
							{
								cursor.close();
							}
						}
					}
				}
			}
		} catch (Exception e) 
		{
			FileLog.write("Failed to add timestamp: " + "\n" + e.getMessage() + "\n" + Log.getStackTraceString(e), this.getClass().getSimpleName(), false);
			Toast.makeText(CameraJobSchedulerService0.this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
		// This runs on every path, including errors. Returning true keeps the job active until
		// jobFinisher, after 200 ms, schedules the trigger again and then calls jobFinished.
		handler.postDelayed(jobFinisher, 200 );
		});
		return true;
	}
	@Override
	public boolean onStopJob(JobParameters params) {
		// Cancels the pending finisher, which would have scheduled the job again, so returning
		// true asks the system to run it again instead.
		handler.removeCallbacks(jobFinisher);
		return true;
	}
	/**
	 * Stored under getFilesDir().
	 */
	private static final String processedFileName = "processed_file.txt";
}
