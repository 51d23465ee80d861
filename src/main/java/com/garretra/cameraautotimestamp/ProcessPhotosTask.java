/*
 * Runs addTimestamps on a background thread and reports the outcome on the main thread.
 * doInBackground stores the service, which the toast runnables read later. onPostExecute finishes
 * the job, schedules it again, and then picks a toast by result code: 0 for success, 2 for a
 * missing city, and 3 for failure, with the specific message when owner.errorMessage is set. Codes
 * 1 and 4 show nothing. When the detail activity instance exists, toasts are posted through its
 * runOnUiThread; otherwise they are shown directly with the service context.
 */
package com.garretra.cameraautotimestamp;

import android.app.Activity;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.widget.Toast;

import resources.ResourceStrings;

import com.garretra.cameratimestamp.CameraAutoTimestampAppDetailActivity;

import app.util.DialogUtils;

import settings.AppSettings;

class ProcessPhotosTask extends AsyncTask<JobService, Void, Integer> {
    final CameraJobSchedulerService owner;
    final JobParameters jobParameters;
    JobService service;
    CountDownTimer timer;

    ProcessPhotosTask(CameraJobSchedulerService owner, JobParameters jobParameters) {
        super();
        this.owner = owner;
        this.jobParameters = jobParameters;
    }

    @Override
    protected Integer doInBackground(JobService... services) {
        // Must be set before onPostExecute, since the toasts and runnables use it as their
        // context.
        service = services[0];
        return owner.addTimestamps(service, jobParameters);
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(Integer result) {
        if(timer != null) {
            timer.cancel();
        }
        // False means the system should not reschedule the job itself; the scheduleJob call below
        // does that.
        owner.jobFinished(jobParameters, false);
        // Scheduling anew after finishing lets the next media change start another run.
        CameraJobSchedulerService.scheduleJob(service);
        if(result == 0) {
            // Only the direct-toast branch uses this. SuccessToastRunnable makes the same choice
            // itself when it runs.
            int successToastMessage = (AppSettings.isKeepOriginal())? R.string.timestamped_copy_created : R.string.timestamp_added;

            Activity appInstance = CameraAutoTimestampAppDetailActivity.instance;
            if (appInstance != null) {
                appInstance.runOnUiThread(new SuccessToastRunnable(this));
            } else {
                Toast.makeText(service, ResourceStrings.getString(successToastMessage),
                        Toast.LENGTH_SHORT).show();
            }
        }
        else if(result == 2) {
            Activity appInstance = CameraAutoTimestampAppDetailActivity.instance;
            if(appInstance != null) {
                appInstance.runOnUiThread(new CityErrorToastRunnable(this));
            }
            else {
                String cityErrorMessage = ResourceStrings.getString(R.string.city_name_unavailable);
                DialogUtils.showColoredToast(service, cityErrorMessage, Color.RED, Toast.LENGTH_LONG);
            }
        }
        else if(result == 3) {
            // A null message means the failure came without a caught exception, so the generic
            // text is used.
            if(owner.errorMessage == null) {
                Activity appInstance = CameraAutoTimestampAppDetailActivity.instance;
                if(appInstance != null) {
                    appInstance.runOnUiThread(new FailToastRunnable(this));
                }
                else {
                    Toast.makeText(service, ResourceStrings.getString(R.string.fail_add_timestamp),
                            Toast.LENGTH_SHORT).show();
                }
            }
            else {
                Activity appInstance = CameraAutoTimestampAppDetailActivity.instance;
                if(appInstance != null) {
                    appInstance.runOnUiThread(new ErrorMessageToastRunnable(this));
                }
                else {
                    Toast.makeText(service, owner.errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
