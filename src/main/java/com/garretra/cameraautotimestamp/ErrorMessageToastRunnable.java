/*
 * Shows the owner's errorMessage as a long toast. The field is read when run executes, not when
 * the runnable is created.
 */
package com.garretra.cameraautotimestamp;

import android.widget.Toast;

class ErrorMessageToastRunnable implements Runnable {
    final ProcessPhotosTask task;

    ErrorMessageToastRunnable(final ProcessPhotosTask processPhotosTask) {
        super();
        this.task = processPhotosTask;
    }

    public void run() {
        Toast.makeText(this.task.service, this.task.owner.errorMessage, Toast.LENGTH_LONG).show();
    }
}
