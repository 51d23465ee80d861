/*
 * Stamps new camera photos when the media store reports changes under external images. onStartJob
 * hands each run to ProcessPhotosTask, which calls addTimestamps off the main thread, then
 * finishes the job and schedules it again so later changes trigger it once more. addTimestamps
 * maps each changed URI to a row ID and queries those IDs for file paths. It stamps a photo only
 * if it is a JPEG, has no stamp marker in its EXIF user comment, was taken within the last 20
 * seconds and is not already in processed_file.txt. That file holds "path date" keys. It is loaded
 * at the start of each batch and rewritten once the loop completes. The errorMessage field is read
 * later by ProcessPhotosTask and ErrorMessageToastRunnable.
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
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import android.media.ExifInterface;

import com.garretra.cameratimestamp.CameraAutoTimestampAppDetailActivity;
import com.garretra.cameratimestamp.DialogActivity;

import app.stamp.PhotoStamper;
import app.stamp.PictureCounter;
import app.stamp.StampText;

import app.util.FileLog;
import app.util.FontCache;
import app.util.MediaFileUtils;

import resources.ResourceStrings;

import settings.AppSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

@TargetApi(Build.VERSION_CODES.N)
public class CameraJobSchedulerService extends JobService
{
    /**
     * Identifies this job in schedule, cancel and the pending-job lookup.
     */
    static final int timestampJobId = 2985461;

    JobParameters jobParameters;
    String errorMessage = null;
    static final Uri mediaBaseUri = Uri.parse("content://media/");
    /**
     * A URI for a single changed image has exactly one more segment than this, the row ID.
     */
    static final List<String> mediaPathSegments =
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPathSegments();

    /**
     * Column order matters: addTimestamps reads the file path as column index 1.
     */
    static final String[] projection = new String[] {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
    };
    static String directoryPath = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM).getPath();
    static final JobInfo timestampJobInfo;

    /**
     * Watching descendants means single-image URIs are delivered in getTriggeredContentUris, not
     * only the collection URI.
     */
    static
    {
        JobInfo.Builder builder = new JobInfo.Builder(timestampJobId,
                new ComponentName("com.garretra.cameraautotimestamp", CameraJobSchedulerService.class.getName()));
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));

        // Deliver content changes to the job at most 500 ms after they happen.
        builder.setTriggerContentMaxDelay(500); //500ms

        timestampJobInfo = builder.build();
    }

    public static void cancelJob(Context context)
    {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.cancel(timestampJobId);
    }

    /**
     * Prefers DateTimeOriginal and falls back to DateTime. Returns "" if the file cannot be opened
     * as EXIF, and null when the file opens but neither tag is present.
     */
    public static String readPhotoDate(String filepath) {
        String originalDate = "";
        try {
            ExifInterface exif = new ExifInterface(filepath);
            originalDate = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (originalDate == null || originalDate.trim().isEmpty()) {
                originalDate = exif.getAttribute(ExifInterface.TAG_DATETIME);
            }
        } catch (Exception ex) {
        }
        return originalDate;
    }

    /**
     * Returns true only if a pending job carries timestampJobId.
     */
    public static boolean isJobScheduled(Context context)
    {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        List<JobInfo> jobInfoList = jobScheduler.getAllPendingJobs();
        if (jobInfoList == null)
            return false;
        for (int i = 0; i < jobInfoList.size(); i++)
        {
            JobInfo jobInfo = jobInfoList.get(i);
            if (jobInfo.getId() == timestampJobId)
                return true;
        }
        return false;
    }

    /**
     * Returns false for unreadable files or a missing comment, so those files count as unstamped.
     */
    public static boolean isTimestamped(String filepath) {
        String exifUserComment = "";
        try {
            ExifInterface exif = new ExifInterface(filepath);
            exifUserComment = exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
        } catch (Exception ex) {
        }
        return exifUserComment != null && exifUserComment.endsWith("Timestamped by Camera Auto Timestamp");
    }
    /**
     * Reads one key per line. A missing or unreadable file yields an empty set, so every candidate
     * counts as unprocessed.
     */
    private HashSet<String> loadProcessedFiles() {
        HashSet<String> processedFilesSet = new HashSet<>();
        File file = new File(getFilesDir(), "processed_file.txt");
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                processedFilesSet.add(line);
            }
        } catch (IOException e) {
            return new HashSet<>();
        }
        return processedFilesSet;
    }

    public static void clearProcessedFiles(Context context) {
        File file = new File(context.getFilesDir(), "processed_file.txt");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Overwrites the whole file with the current set. Write errors are dropped silently, so keys
     * from this run can be lost.
     */
    private void saveProcessedFiles(HashSet<String> processedFilesSet) {
        File file = new File(getFilesDir(), "processed_file.txt");
        try (FileWriter writer = new FileWriter(file)) {
            for (String path : processedFilesSet) {
                writer.write(path + "\n");
            }
        } catch (IOException e) {
        }
    }

    /**
     * Scheduling with the same ID replaces any pending copy. The JobScheduler result code is
     * returned as-is.
     */
    public static int scheduleJob(Context context)
    {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);

        int result = jobScheduler.schedule(timestampJobInfo);
        Log.i("PhotosContentJob", "JOB SCHEDULED!");

        return result;
    }

    /**
     * jobResult starts at 3 and becomes 4 once the query succeeds. Each stamp attempt then
     * overwrites it, so the outcome of the last image attempted is the one returned.
     */
    public int addTimestamps(JobService service, JobParameters parameters)
    {
        // 0: stamped, 1: photo date missing, 2: stamped without city name, 3: failed, 4: nothing stamped
        int jobResult = 3; //return code
        try{
            this.jobParameters = parameters;
            // Both are null when the run was not caused by a content change; that case falls
            // through to result 4.
            if (this.jobParameters.getTriggeredContentAuthorities() != null &&
                    this.jobParameters.getTriggeredContentUris() != null)
            {
                List<String> uriIds = new ArrayList<String>();

                Uri[] changes = this.jobParameters.getTriggeredContentUris();

                for (Uri uri : changes)
                {
                    List<String> paths = uri.getPathSegments();
                    if (paths != null && paths.size() == mediaPathSegments.size() + 1) //database ID is appended too.
                    {
                        String id = paths.get(paths.size() - 1);
                        uriIds.add(id);
                    }
                }

                if (uriIds.size() > 0)
                {
                    AppSettings.init(service);
                    // Process the changed URIs...

                    HashSet<String> processedFilesSet = loadProcessedFiles();

                    // Builds one "_id=?" placeholder per ID joined by OR. Two IDs give "_id=? OR
                    // _id=?", with the IDs as selection arguments in the same order.
                    StringBuilder queryIds = new StringBuilder();
                    for (int i = 0; i < uriIds.size(); i++) {
                        if (queryIds.length() > 0)
                            queryIds.append(" OR ");
                        queryIds.append(MediaStore.Images.Media._ID).append("=?");
                    }
                    Cursor c = null;
                    try {
                        c = service.getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                projection,
                                queryIds.toString(),
                                uriIds.toArray(new String[0]),
                                null);
                        jobResult = 4;
                        while (c.moveToNext()) {
                            String imagePath = c.getString(1);

                            // Any path containing "_copy" is skipped, whatever the rest of the
                            // name.
                            if (imagePath.contains("_copy"))
                                continue;
                            String extension = "";

                            // Rows whose file no longer exists on disk are skipped.
                            File file = new File(imagePath);
                            if (file.exists()) {
                                extension = MediaFileUtils.getExtension(file.getName());
                            } else
                                continue;

                            extension = extension.toLowerCase();

                            if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")) {
                                // Now it's an image file, proceed with adding timestamp.
                                if (isTimestamped(imagePath)) {
                                    //the latest one taken is stamped already.
                                    continue;
                                } else {
                                    // Not stamped yet, add a timestamp to the picture.
                                    String date = readPhotoDate(imagePath);
                                    // A null date means neither EXIF date tag exists. This returns
                                    // 1 at once, abandoning the rest of the batch without saving
                                    // the processed set. The finally block still closes the
                                    // cursor.
                                    if (date == null)
                                        return 1;
                                    date = date.trim();
                                    Date exifDate = PhotoStamper.parseExifDate(date);
                                    // The key pairs the path with the trimmed EXIF date. The age
                                    // check uses that date: a photo dated 12:00:00, seen by the
                                    // job at 12:00:25, is 25000 ms old, which exceeds 20000, so it
                                    // is skipped.
                                    if (processedFilesSet.contains(imagePath + " " + date)
                                            || (System.currentTimeMillis() - exifDate.getTime()) > 20000) {
                                        // already processed or taken more than 20 seconds ago
                                        continue;
                                    }
                                    else {
                                        // The typeface is reloaded for each image. A custom font
                                        // comes from the fonts directory, other fonts from assets,
                                        // and both fall back to Typeface.DEFAULT.
                                        if (AppSettings.isFontFileCustom()) {
                                            File fontFile = new File(CameraAutoTimestampAppDetailActivity.getFontsDirectoryPath(), (AppSettings.getFontFile()));
                                            AppSettings.setTypeface(FontCache.loadFileFont(fontFile, Typeface.DEFAULT));
                                        } else
                                            AppSettings.setTypeface(FontCache.loadAssetFont(getAssets(), AppSettings.getFontFile(), Typeface.DEFAULT));

                                        Typeface typeface = AppSettings.getTypeface();

                                        StampText stampText = PhotoStamper.addTimestamp(imagePath, false, false, this,
                                                typeface, AppSettings.isKeepOriginal());
                                        int sequence = stampText.getSequence();

                                        // 4: stamped, 8: stamped without a location name
                                        if (sequence == 4 || sequence == 8) {
                                            // Registers the file named by getTitle with the media
                                            // scanner.
                                            MediaFileUtils.scanMediaFile(service.getApplicationContext(), stampText.getTitle());
                                            jobResult = sequence == 8 ? 2 : 0;
                                            // The date is re-read after stamping, so the saved key
                                            // reflects the file as it now stands.
                                            processedFilesSet.add(imagePath + " " + readPhotoDate(imagePath).trim());
                                            PictureCounter.incrementPicturesCount(service);

                                            // In trial mode each stamped image costs one coin.
                                            // When the balance reaches zero, settings are reset
                                            // and a dialog is started. FLAG_ACTIVITY_NEW_TASK is
                                            // required because a service, not an activity, starts
                                            // it.
                                            if (AppSettings.isVersionTrial() && CameraAutoTimestampAppDetailActivity.getCoinBalance(service) > 0) {
                                            	int currentBalance = CameraAutoTimestampAppDetailActivity.deductCoins(service, 1);
                                                if (currentBalance <= 0) {

                                                	//reset the settings
                                                	AppSettings.resetToDefaults();
                                                    CameraAutoTimestampAppDetailActivity.onRewardsEnded();

                                                    Intent intent = new Intent(service, DialogActivity.class);
                                                    intent.putExtra(DialogActivity.EXTRA_TITLE, ResourceStrings.getString(R.string.app_name_auto_timestamp));
                                                    intent.putExtra(DialogActivity.EXTRA_MESSAGE, ResourceStrings.getString(R.string.rewards_ends_message));

                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(intent);
                                                }
                                            }
                                        } else {
                                            // This local variable leaves the errorMessage field
                                            // untouched, so ProcessPhotosTask shows the generic
                                            // failure toast for this case.
                                            String errorMessage = "Failed to add timestamp: " + stampText.getTopLine() + "\n" + stampText.getMiddleLine();
                                            FileLog.write(errorMessage, this.getClass().getSimpleName(), false);
                                            jobResult = 3;
                                        }

                                    }
                                }
                            }
                        }
                        // Reached only when the loop finishes without the early return or an
                        // exception.
                        saveProcessedFiles(processedFilesSet);
                    } catch (Exception e) {
                        // Setting the field makes ProcessPhotosTask show this text instead of the
                        // generic failure message.
                        errorMessage = e.getMessage();
                        jobResult = 3;
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                    return jobResult;
                }
            }
            // Reached when there were no triggered URIs or none of them carried a row ID.
            jobResult = 4;
        }
        catch(Exception e) {
            FileLog.write("Failed to add timestamp: \n" + e.getMessage() + "\n" + Log.getStackTraceString(e), this.getClass().getSimpleName(), false);
            errorMessage = e.getMessage();
            jobResult = 3;
        }
        return jobResult;
    }

    /**
     * Returning true keeps the job running until ProcessPhotosTask calls jobFinished.
     */
    @Override
    public boolean onStartJob(JobParameters parameters)
    {
        ProcessPhotosTask task = new ProcessPhotosTask(this, parameters);
        task.execute(this);
        return true;
    }

    /**
     * Returning false asks the system not to retry the job if it is stopped.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
