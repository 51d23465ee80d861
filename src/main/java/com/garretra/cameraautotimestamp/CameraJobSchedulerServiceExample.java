/*
 * Shows a diagnostic toast for the same media content trigger. Each time it fires, the service
 * lists the changed image rows whose files lie under the public DCIM directory, without touching
 * any file. Scheduling, rescheduling through jobFinisher, and onStopJob work as in the stamping
 * service. Both services build their JobInfo with the same job id, so scheduling one replaces a
 * pending job of the other.
 */
package com.garretra.cameraautotimestamp;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.N)
public class CameraJobSchedulerServiceExample extends JobService {
	private static final Uri PHOTOS_CONTENT_URI = Uri.parse("content://media/");
	static final List<String> mediaPathSegments = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPathSegments();
	static final String[] projection = {
			MediaStore.Images.Media._ID,
			MediaStore.Images.Media.DATA,
	};
	static final String dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
	static final JobInfo jobInfo;
	static {
		// Same job id as the stamping service, with this class as the component to start.
		JobInfo.Builder builder = new JobInfo.Builder(CameraJobSchedulerService.timestampJobId,
				new ComponentName("com.garretra.cameraautotimestamp", CameraJobSchedulerServiceExample.class.getName()));
		builder.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
		builder.setTriggerContentMaxDelay(500);
		jobInfo = builder.build();
	}
	public static int scheduleJob(Context context) {
		JobScheduler js = context.getSystemService(JobScheduler.class);
		int result = js.schedule(jobInfo);
		Log.i("PhotosContentJob", "JOB SCHEDULED!");
		return result;
	}
	JobParameters params;
	final Handler handler = new Handler();
	final Runnable jobFinisher = new Runnable() {
		@Override public void run() {
			scheduleJob(CameraJobSchedulerServiceExample.this); // reschedule the new job
			jobFinished(params, false);
		}
	};
	@Override
	public boolean onStartJob(JobParameters params) {
		Log.i("PhotosContentJob", "JOB STARTED!");
		this.params = params;
		StringBuilder sb = new StringBuilder();
		if (params.getTriggeredContentAuthorities() != null) {
			// Set when a URI names the whole collection rather than one row. It is also set when
			// the system gives only authorities and no URIs, as happens after too many changes.
			boolean rescanNeeded = false;
			if (params.getTriggeredContentUris() != null) {
				ArrayList<String> paths = new ArrayList<String>();
				for (Uri uri : params.getTriggeredContentUris()) {
					List<String> path = uri.getPathSegments();
					if (path != null && path.size() == mediaPathSegments.size() + 1) {
						paths.add(path.get(path.size() - 1));
					} else {
						rescanNeeded = true;
					}
				}
				if (paths.size() > 0) {
					StringBuilder idQuery = new StringBuilder();
					for (int i=0; i<paths.size(); i++) {
						if (idQuery.length() > 0) {
							idQuery.append(" OR ");
						}
						idQuery.append(MediaStore.Images.Media._ID);
						idQuery.append("=?");
					}
					Cursor cursor = null;
					boolean newPhotos = false;
					try {
						// The ids become "_id=?" terms joined by OR, and the ids themselves are
						// the selection arguments.
						cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, idQuery.toString(), paths.toArray(new String[0]), null);
						while (cursor.moveToNext()) {
							String dataPath = cursor.getString(1);
							// Only files under the public DCIM directory are listed.
							if (dataPath.startsWith(dcimPath)) {
								if (!newPhotos) {
									newPhotos = true;
									sb.append("New photos:\n");
								}
								// Each match adds a line such as "42: <path>", after a single "New
								// photos:" header.
								sb.append(cursor.getInt(0));
								sb.append(": ");
								sb.append(dataPath);
								sb.append("\n");
							}
						}
					} catch (SecurityException e) {
						sb.append("Error: no access to media!");
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
			} else {
				rescanNeeded = true;
			}
			if (rescanNeeded) {
				sb.append("Photos rescan needed!");
			}
		} else {
			// The job ran without any content trigger information.
			sb.append("(No photos content)");
		}
		Toast.makeText(this, sb.toString(), Toast.LENGTH_LONG).show();
		// The job finishes and is scheduled again after one second, so the toast shows before the
		// next run can start.
		handler.postDelayed(jobFinisher, 1*1000);
		return true;
	}
	@Override
	public boolean onStopJob(JobParameters params) {
		handler.removeCallbacks(jobFinisher);
		return false;
	}
}
