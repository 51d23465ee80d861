/*
 * Shows a long red toast saying the city name is unavailable, using the task's service as context.
 * It is posted to the detail activity's UI thread.
 */
package com.garretra.cameraautotimestamp;

import android.graphics.Color;
import android.widget.Toast;

import resources.ResourceStrings;

import app.util.DialogUtils;

class CityErrorToastRunnable implements Runnable {
    final ProcessPhotosTask task;

    CityErrorToastRunnable(final ProcessPhotosTask processPhotosTask) {
        super();
        this.task = processPhotosTask;
    }

    public void run() {
        DialogUtils.showColoredToast(this.task.service, ResourceStrings.getString(R.string.city_name_unavailable), Color.RED, Toast.LENGTH_LONG);
    }
}
