/*
 * Broadcast receiver that loads the app settings and, only when the feature is enabled on a
 * scoped-storage SDK, clears the job service's processed-file record and schedules its job if it
 * is not already scheduled.
 */
package com.garretra.cameratimestamp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garretra.cameraautotimestamp.CameraJobSchedulerService;

import settings.AppSettings;

public class AutostartService extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent) {

        AppSettings.load(context);
        if ( AppSettings.isEnabled() )
        {
            if ( CameraAutoTimestampAppDetailActivity.isScopedStorageSdk() )
            {
                try
                {
                    // Any exception from clearing or scheduling is swallowed, so the receiver
                    // still returns normally.
                    CameraJobSchedulerService.clearProcessedFiles( context );

                    if ( !CameraJobSchedulerService.isJobScheduled( context ) )
                    {
                        CameraJobSchedulerService.scheduleJob( context );
                    }
                }
                catch(Exception e)
                {
                    // scheduling failures are ignored
                }
            }
        }
    }

}
