package com.garretra.cameratimestamp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garretra.cameraautotimestamp.CameraJobSchedulerService;

import settings.AppSettings;

public class UserPresentReciver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AppSettings.init(context);
    	if (AppSettings.isEnabled() && CameraAutoTimestampAppDetailActivity.isScopedStorageSdk() ) {
			// schedule the job when the user is present, unless it is already scheduled
			if(!CameraJobSchedulerService.isJobScheduled(context)) {
				CameraJobSchedulerService.scheduleJob(context);
			}
		}
	}

}
