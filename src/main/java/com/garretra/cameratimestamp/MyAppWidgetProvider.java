package com.garretra.cameratimestamp;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.RemoteViews;

import com.garretra.cameratimestamp.model.TimestampSetting;
import com.garretra.cameratimestamp.utility.PreferenceStore;
import com.garretra.middletier.utility.LogUtil;

import java.util.ArrayList;

public class MyAppWidgetProvider extends AppWidgetProvider implements CameraStateListener{

	private static String TAG = "MyAppWidgetProvider";
	private Context context;
	private RemoteViews remoteViews;
	
	Handler handler = new Handler();
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

			   LogUtil.log("", "onUpdate");
 	   
	       this.context = context; 
	       
	       refreshWidget();
	       
	 } // onUpdate
	
	private void refreshWidget(){
		 
	       remoteViews = new RemoteViews(context.getPackageName(), AppResources.layout.widget);
	       
	       PreferenceStore ps = new PreferenceStore(context);
	       
	       ArrayList<TimestampSetting> timestampSettings =  ps.loadTimestampSettings();
	       
	       TimestampSetting mainTimestampSetting = null; 
	       
	       if(timestampSettings.size() > 0){ 
	         mainTimestampSetting = timestampSettings.get(0);
	       }

	       if(mainTimestampSetting != null){ 			  
	         remoteViews.setImageViewResource(AppResources.id.imageButtonSwitch, mainTimestampSetting.isEnabled() == true? AppResources.drawable.switch_on2: AppResources.drawable.switch_off2);
	       }
	       
	       Intent myIntent = new Intent(context, CameraAutoTimestampAppDetailActivity.class);
	       PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, myIntent, 0);
	       remoteViews.setOnClickPendingIntent(AppResources.id.linearLayoutMain, pendingIntent); 

	       
	       remoteViews.setOnClickPendingIntent(AppResources.id.imageButtonSwitch, createActionIntent(context, "Refresh"));
				
			ComponentName comp = new ComponentName(context, MyAppWidgetProvider.class);
			AppWidgetManager.getInstance(context).updateAppWidget(comp, remoteViews);
	       
	} 
	
	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.log(TAG, "OnReceive"); 
		
		if ("Refresh".equals(intent.getAction())) {  
			
		  this.context = context; 	
		  
		  // disable the switch until the service reports its new state
		  remoteViews = new RemoteViews(context.getPackageName(), AppResources.layout.widget);
		  remoteViews.setBoolean(AppResources.id.imageButtonSwitch, "setEnabled", false);
						
		  PreferenceStore ps = new PreferenceStore(context);

		  ArrayList<TimestampSetting> timestampSettings =  ps.loadTimestampSettings(); 
			
		  if(timestampSettings.size() > 0){ 
			  TimestampSetting ts = timestampSettings.get(0);
			  ts.setEnabled(!ts.isEnabled());
			  ps.saveTimestampSetting(ts);
		  } 
			
		  CameraService.setListener(this);
			
		  if(CameraService.isRunning() == false){ 
		    context.startService(new Intent(context, CameraService.class));
		  }else{
			context.stopService(new Intent(context, CameraService.class));  
		  }
	      
		}else{ 
		    super.onReceive(context, intent);
		}
	} 
	
	
	protected PendingIntent createActionIntent(Context c, String action) { 
			Intent intent = new Intent(c, getClass());
			intent.setAction(action); 
			return PendingIntent.getBroadcast(c, 0, intent,0);
	} 
	
	@Override
	public void onCameraStateUpdated(){
		
		CameraService.setListener(null);
	  
		remoteViews = new RemoteViews(context.getPackageName(), AppResources.layout.widget);
		remoteViews.setBoolean(AppResources.id.imageButtonSwitch, "setEnabled", true);
		
		remoteViews.setImageViewResource(AppResources.id.imageButtonSwitch, CameraService.isRunning() == true? AppResources.drawable.switch_on2: AppResources.drawable.switch_off2);
					
		ComponentName comp = new ComponentName(context, MyAppWidgetProvider.class);
		AppWidgetManager.getInstance(context).updateAppWidget(comp, remoteViews);
		

		if(CameraAutoTimestampAppDetailActivity.isActive()){
			CameraAutoTimestampAppDetailActivity.setStateChanged(true);
		} 
	  
	} 
	
	@Override
	public void onCameraStateChanged() { 
		CameraService.setListener(null);
		 
		remoteViews = new RemoteViews(context.getPackageName(), AppResources.layout.widget);
		remoteViews.setBoolean(AppResources.id.imageButtonSwitch, "setEnabled", true);

		remoteViews.setImageViewResource(AppResources.id.imageButtonSwitch, CameraService.isRunning() == true? AppResources.drawable.switch_on2: AppResources.drawable.switch_off2);
					
		ComponentName comp = new ComponentName(context, MyAppWidgetProvider.class);
		AppWidgetManager.getInstance(context).updateAppWidget(comp, remoteViews);
			
		if(CameraAutoTimestampAppDetailActivity.isActive()){
		  CameraAutoTimestampAppDetailActivity.setStateChanged(true);
		} 
		 
	} 
	
	
	
}
