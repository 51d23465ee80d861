/*
 * Watches the external image store and broadcasts the file path of each changed image that is not
 * a copy. On start it loads AppSettings and exits at once when the feature is disabled. Otherwise
 * it turns the triggering URIs into media ids, queries their paths and sends each path as a
 * "com.garretra.NEW_PICTURE" broadcast with a "path" extra. All of this runs inside onStartJob.
 * The job then finishes and schedules a new content-trigger job through scheduleJobWithId.
 */
package com.garretra.cameraautotimestamp.com.garretra.cameraautotimestamp.archive;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import settings.AppSettings;

@TargetApi(Build.VERSION_CODES.N)
public class CameraJobSchedulerService2 extends JobService {
    static final List<String> mediaPathSegments = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPathSegments();
    static final String[] projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};

    JobParameters params;

    static {
        JobInfo.Builder builder = new JobInfo.Builder(
                2985461,
                new ComponentName("com.garretra.cameraautotimestamp", CameraJobSchedulerService2.class.getName()));

        builder.addTriggerContentUri(
                new JobInfo.TriggerContentUri(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));

// Set the maximum delay to 500 milliseconds.
        builder.setTriggerContentMaxDelay(500);

        builder.build();
    }

    /**
     * Builds the same content trigger as the static block, but with the id the caller gives, and
     * returns the JobScheduler result code.
     */
    public int scheduleJobWithId(Context context, int id) {
        JobInfo.Builder builder = new JobInfo.Builder(id,
                new ComponentName("com.garretra.cameraautotimestamp", CameraJobSchedulerService2.class.getName()));

        builder.addTriggerContentUri(
                new JobInfo.TriggerContentUri(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));

// Set the maximum delay to 500 milliseconds.
        builder.setTriggerContentMaxDelay(500);

        JobInfo jobInfo2 = builder.build();

        JobScheduler js =
                context.getSystemService(JobScheduler.class);
        int result = js.schedule(jobInfo2);

        Log.i("PhotosContentJob", "JOB SCHEDULED!");

        return result;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Settings are initialised before isEnabled is read.
        AppSettings.init(this);

        // If the service is disabled, do not process the event
        if (!AppSettings.isEnabled()) {
            jobFinished(params, false);
            // false tells the scheduler that no work is still running.
            return false;
        }

        this.params = params;
        if (params.getTriggeredContentAuthorities() != null) {
            if (params.getTriggeredContentUris() != null) {
                // If we have details about which URIs changed,
                // then iterate through them and collect any photo ids.
                ArrayList<String> idSegments = new ArrayList();
                for (Uri u : params.getTriggeredContentUris()) {
                    List<String> pathSegments = u.getPathSegments();
                    // A URI one segment deeper than the images collection names a single item; for
                    // example, .../media/42 gives id 42.
                    if (pathSegments != null && pathSegments.size() == mediaPathSegments.size() + 1) {
                        // This is a specific file.
                        String lastSegment =
                                pathSegments.get(pathSegments.size() - 1);
                        idSegments.add(lastSegment);
                    }
                }
                if (idSegments.size() > 0) {
                    // For example, ids 42 and 43 build the selection _id='42' OR _id='43'.
                    StringBuilder where = new StringBuilder();
                    for (int i = 0; i < idSegments.size(); i++) {
                        if (where.length() > 0) {
                            where.append(" OR ");
                        }
                        where.append(MediaStore.Images.Media._ID);
                        where.append("=");
                        where.append("'" + idSegments.get(i) + "'");
                    }

                    Cursor cursor = null;
                    try {
                        cursor = getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                projection,
                                where.toString(),
                                null, null);

                        while (cursor.moveToNext()) {
                            // Index 1 is the DATA column, which is the file path.
                            String fn = cursor.getString(1);

                            if (fn.contains("_copy")) { // skip copied files
                                continue;
                            }

                            // Each path goes to its receivers through a broadcast rather than a
                            // direct service call.
                            Intent i = new Intent("com.garretra.NEW_PICTURE");
                            i.putExtra("path", fn);
                            sendBroadcast(i);
                        }
                    } catch (Exception e) {

                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        }

        // The work is done synchronously above, so the job is finished here, before the method
        // returns.
        jobFinished(params, false);

        // reschedule the job under a random id
        scheduleJobWithId(this, new Random().nextInt());

        // false because no work is still running after onStartJob returns.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
