/*
 * Watches the shared external image store and passes each newly taken JPEG photo to CameraServiceN
 * for stamping. When a change under the images URI triggers the job, a background AsyncTask turns
 * the changed item URIs into media ids and queries their file paths. It skips a file that is a
 * copy, is not a JPEG, already carries the stamp marker, has no EXIF date, was already handled, or
 * was taken more than 20 seconds ago. Handled files are recorded in a text file in internal
 * storage. After each run the job is finished and scheduled again, because a content-trigger job
 * fires only once per schedule.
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.util.Log;

import android.media.ExifInterface;

import app.util.MediaFileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import app.stamp.PhotoStamper;

@TargetApi(Build.VERSION_CODES.N)
public class CameraJobSchedulerService extends JobService {
    static final List<String> mediaPathSegments = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPathSegments();
    static final String[] projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};

    JobParameters params;
    /**
     * Built once in the static block; scheduleJob reuses this same instance every time.
     */
    static final JobInfo jobInfo;

    static {
        // A fixed job id means that scheduling again replaces any pending job with this id, so
        // only one copy of the job ever waits.
        JobInfo.Builder builder = new JobInfo.Builder(2985461,
                new ComponentName("com.garretra.cameraautotimestamp", CameraJobSchedulerService.class.getName()));

        builder.addTriggerContentUri(
                new JobInfo.TriggerContentUri(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));

// Set the maximum delay to 500 milliseconds.
        builder.setTriggerContentMaxDelay(500);

        jobInfo = builder.build();
    }

    /**
     * Returns the EXIF DateTime string, or null when the tag is absent; if the file cannot be
     * opened as EXIF, the exception is swallowed and the empty string is returned.
     */
    public static String readExifDateTime(String filename) {
        String dateStr = "";
        try {
            ExifInterface exif = new ExifInterface(filename);
            dateStr = exif.getAttribute(ExifInterface.TAG_DATETIME);
        } catch (Exception e) { }
        return dateStr;
    }

    /**
     * True only when the EXIF user comment ends with the stamp marker; a missing comment or an
     * unreadable file yields false.
     */
    public static boolean isTimestamped(String filename) {
        String userComment = "";
        try {
            ExifInterface exif = new ExifInterface(filename);
            userComment = exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
        } catch (Exception e) { }

        return (userComment != null) && userComment.endsWith("Timestamped by Camera Auto Timestamp");
    }

    /**
     * Reads one key per line, where each key is a path and an EXIF date joined by a space; any
     * IOException, including a missing file on the first run, gives an empty set.
     */
    private HashSet<String> loadProcessedFiles() {
        HashSet<String> files = new HashSet<>();
        try {
            File file = new File(getFilesDir(), "processed_file.txt");
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                files.add(line);
            }
            br.close();
        } catch (IOException e) { return new HashSet<>(); }
        return files;
    }

    /**
     * Rewrites the whole file from the set each time, so the file always mirrors the set it was
     * given.
     */
    private void saveProcessedFiles(HashSet<String> files) {
        File file = new File(getFilesDir(), "processed_file.txt");
        try {
            FileWriter fw = new FileWriter(file);
            for (String entry: files) {
                fw.write(entry + "\n");
            }
            fw.close();
        } catch (IOException e) { }
    }

    public static int scheduleJob(Context context) {
        JobScheduler js =
                context.getSystemService(JobScheduler.class);
        int result = js.schedule(jobInfo);

        Log.i("PhotosContentJob", "JOB SCHEDULED!");

        return result;
    }



    @Override
    public boolean onStartJob(JobParameters params) {
        // Runs the query and file checks off the main thread, and finishes the job from
        // onPostExecute once the work is done.
        new AsyncTask<JobService, Void, Integer>(){
            JobService service;
            CountDownTimer countDownTimer;

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Integer doInBackground(JobService... contexts) {
                service = contexts[0];
                // params is the onStartJob argument captured by this anonymous class and is also
                // kept on the service.
                CameraJobSchedulerService.this.params = params;

                if (params.getTriggeredContentAuthorities() != null) {
                    if (params.getTriggeredContentUris() != null) {
                        // If we have details about which URIs changed,
                        // then iterate through them and collect any photo ids.
                        ArrayList<String> idSegments = new ArrayList();
                        for (Uri u : params.getTriggeredContentUris()) {
                            List<String> pathSegments = u.getPathSegments();
                            // Keeps only URIs one segment deeper than the images collection; for
                            // example, if the collection has segments external/images/media, then
                            // .../media/42 has four segments and yields id 42.
                            if (pathSegments != null && pathSegments.size() == mediaPathSegments.size() + 1) {
                                // This is a specific file.
                                String lastSegment =
                                        pathSegments.get(pathSegments.size() - 1);
                                idSegments.add(lastSegment);
                            }
                        }
                        if (idSegments.size() > 0) {
                            // For ids 42 and 43, this builds the selection _id='42' OR _id='43',
                            // so one query fetches every changed item.
                            StringBuilder where = new StringBuilder();
                            for (int i = 0; i < idSegments.size(); i++) {
                                if (where.length() > 0) {
                                    where.append(" OR ");
                                }
                                where.append(MediaStore.Images.Media._ID);
                                where.append("=");
                                where.append("'" + idSegments.get(i) + "'");
                            }

                            HashSet<String> exifsProcessed = loadProcessedFiles();
                            Cursor cursor = null;
                            try {
                                cursor = service.getContentResolver().query(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        projection,
                                        where.toString(),
                                        null, null);
                                while (cursor.moveToNext()) {
                                    // Column 1 is DATA in the projection, which is the file path.
                                    String fn = cursor.getString(1);

                                    if (fn.contains("_copy")) { // skip copied files
                                        continue;
                                    }

                                    File f = new File(fn);
                                    if (f.exists()) {
                                        // The extension is lowercased before the check, so JPG and
                                        // Jpeg pass too.
                                        String ext = MediaFileUtils.getExtension(f.getName()).toLowerCase();
                                        if (!(ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg"))) { // only process jpg or jpeg files
                                            continue;
                                        }

                                        if (isTimestamped(fn)) {
                                            continue;
                                        }

                                        String exifDateTime = readExifDateTime(fn);
                                        if (exifDateTime == null) {
                                            continue;
                                        }

                                        // The date is trimmed so that it matches the form it is
                                        // stored in the processed-keys file.
                                        exifDateTime = exifDateTime.trim();

                                        Date fileDate = PhotoStamper.parseExifDate(exifDateTime);

                                        // The key pairs the path with its capture date, so a file
                                        // at a reused path with a new date is handled again.
                                        if (exifsProcessed.contains(fn + " " + exifDateTime)) { // already processed
                                            continue;
                                        }

                                        // Compares the current time with the EXIF capture time;
                                        // for example, a photo dated 25 seconds ago gives 25000,
                                        // which is over 20000, so it is skipped.
                                        if (System.currentTimeMillis()-fileDate.getTime() > 20000) { // old file
                                            continue;
                                        }

                                        // The path is handed over only through enqueue; the intent
                                        // that starts CameraServiceN carries no extras.
                                        CameraServiceN.enqueue(fn);
                                        Intent i = new Intent(service, CameraServiceN.class);
                                        startService(i);

                                        // The key is saved right after each hand-off, so a later
                                        // trigger for the same file is skipped even if this run
                                        // stops partway.
                                        exifsProcessed.add(fn + " " + exifDateTime);
                                        saveProcessedFiles(exifsProcessed);
                                    }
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

                return null;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }

                // false tells the scheduler not to retry this run.
                jobFinished(params, false);

                // Schedules the job again so that it reacts to the next change in the image store.
                CameraJobSchedulerService.scheduleJob(service);
            }
        }.execute(this);

        // true keeps the job active while the AsyncTask runs, until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false means that a run stopped by the system is not retried.
        return false;
    }

}
