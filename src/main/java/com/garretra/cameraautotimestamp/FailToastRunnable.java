/*
 * Shows the short "failed to add timestamp" toast on the detail activity's UI thread, using the
 * task's stored service as context.
 */
package com.garretra.cameraautotimestamp;

import android.widget.Toast;

import resources.ResourceStrings;

class FailToastRunnable implements Runnable {
    final ProcessPhotosTask task;

    FailToastRunnable(final ProcessPhotosTask processPhotosTask) {
        super();
        this.task = processPhotosTask;
    }

    public void run() {
        Toast.makeText(this.task.service, ResourceStrings.getString(R.string.fail_add_timestamp), Toast.LENGTH_SHORT).show();
    }
}
