package com.garretra.cameratimestamp.pro;

import android.os.Bundle;

import com.garretra.cameratimestamp.MainActivity;
import com.garretra.cameratimestamp.common.AppConstants;

public class ProActivity extends MainActivity
{
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		AppConstants.isTrial=false;
		super.onCreate(savedInstanceState);
	}
}
