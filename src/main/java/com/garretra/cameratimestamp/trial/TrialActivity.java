/*
 * Runs the shared camera activity with the global free-version flag switched on.
 */
package com.garretra.cameratimestamp.trial;

import android.os.Bundle;

import com.garretra.cameratimestamp.CamerasActivity;
import com.garretra.cameratimestamp.model.AppConstants;

public class TrialActivity extends CamerasActivity 
{
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		// The static flag is process-wide, so it is written first for the parent's onCreate to see
		// true.
		AppConstants.FREE_VERSION=true;
		super.onCreate(savedInstanceState);
	}
}
