/*
 * Shows a short success toast. Whether it says a stamped copy was created or the stamp was added
 * depends on AppSettings.isKeepOriginal at run time.
 */
package com.garretra.cameraautotimestamp;

import android.widget.Toast;

import resources.ResourceStrings;

import settings.AppSettings;

class SuccessToastRunnable implements Runnable {
    final ProcessPhotosTask task;

    SuccessToastRunnable(final ProcessPhotosTask processPhotosTask) {
        super();
        this.task = processPhotosTask;
    }

    public void run() {
        Toast.makeText(this.task.service, ResourceStrings.getString(AppSettings.isKeepOriginal() ? R.string.timestamped_copy_created : R.string.timestamp_added), Toast.LENGTH_SHORT).show();
    }
}
