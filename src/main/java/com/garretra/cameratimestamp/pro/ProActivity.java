/*
 * Runs the shared camera activity with the global free-version flag switched off.
 */
package com.garretra.cameratimestamp.pro;

import android.os.Bundle;

import com.garretra.cameratimestamp.CamerasActivity;
import com.garretra.cameratimestamp.model.AppConstants;

public class ProActivity extends CamerasActivity
{
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		// Set before super.onCreate so anything the inherited setup checks already sees false.
		AppConstants.FREE_VERSION=false;
		super.onCreate(savedInstanceState);
	}
}
