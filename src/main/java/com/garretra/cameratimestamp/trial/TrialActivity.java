package com.garretra.cameratimestamp.trial;

import android.os.Bundle;

import com.garretra.cameratimestamp.MainActivity;
import com.garretra.cameratimestamp.common.AppConstants;

public class TrialActivity extends MainActivity 
{
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		AppConstants.isTrial=true;
		super.onCreate(savedInstanceState);
	}
}
