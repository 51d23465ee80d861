/*
 * Drives a home-screen widget with an on/off switch for CameraService; tapping the widget body
 * opens the detail activity. Tapping the switch sends a "Refresh" broadcast back to this provider,
 * which flips the first stored setting, registers itself as the service listener and starts or
 * stops the service. When the service reports it has started or stopped, the widget is rebuilt
 * with the switch enabled and its image matching the service's state, and an active detail
 * activity is flagged. All callbacks share the context field stored by onUpdate or onReceive.
 */
package com.garretra.cameratimestamp;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.RemoteViews;

import com.garretra.cameraautotimestamp.R;
import settings.StampSettings;
import app.stamp.StampDatabase;
import app.util.DebugLog;
import observer.ServiceCallback;

import java.util.ArrayList;

public class MyAppWidgetProvider extends AppWidgetProvider implements ServiceCallback{

	private static String TAG = "MyAppWidgetProvider";
	/**
	 * Set in onUpdate and onReceive; the service callbacks read it, so one of those must have run
	 * on this instance first.
	 */
	private Context context;
	private RemoteViews remoteViews;
	
	Handler handler = new Handler();
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

			   DebugLog.log("", "onUpdate");
 	   
	       this.context = context; 
	       
	       refreshWidget();
	       
	 } // onUpdate
	
	private void refreshWidget(){
		 
	       // A fresh RemoteViews is built on every refresh, so each image and click handler has to
	       // be set again here.
	       remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
	       
	       StampDatabase database = new StampDatabase(context);
	       
	       ArrayList<StampSettings> timestampSettings =  database.getAllSettings();
	       
	       StampSettings mainTimestampSetting = null; 
	       
	       // Only the first stored setting drives the switch image; with no settings the image
	       // stays as the layout defines it.
	       if(timestampSettings.size() > 0){ 
	         mainTimestampSetting = timestampSettings.get(0);
	       }

	       if(mainTimestampSetting != null){ 			  
	         remoteViews.setImageViewResource(R.id.imageButtonSwitch, mainTimestampSetting.isTurnedOn() == true? R.drawable.switch_on2: R.drawable.switch_off2);
	       }
	       
	       Intent myIntent = new Intent(context, CameraAutoTimestampAppDetailActivity.class);
	       PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_IMMUTABLE);
	       remoteViews.setOnClickPendingIntent(R.id.linearLayoutMain, pendingIntent); 

	       
	       // The switch fires a broadcast to this provider, not an activity, so the tap is handled
	       // in onReceive.
	       remoteViews.setOnClickPendingIntent(R.id.imageButtonSwitch, createActionIntent(context, "Refresh"));
				
			ComponentName comp = new ComponentName(context, MyAppWidgetProvider.class);
			// Updating by ComponentName applies the view to every instance of this widget, so the
			// ids passed to onUpdate are not used.
			AppWidgetManager.getInstance(context).updateAppWidget(comp, remoteViews);
	       
	} 
	
	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLog.log(TAG, "OnReceive"); 
		
		// Only the switch's action is handled here; every other broadcast, including the
		// framework's update broadcasts, goes to the superclass, which dispatches them to
		// onUpdate.
		if ("Refresh".equals(intent.getAction())) {  
			
		  this.context = context; 	
		  
		  // disable the switch until the service reports its new state
		  remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
		  remoteViews.setBoolean(R.id.imageButtonSwitch, "setEnabled", false);
						
		  StampDatabase database = new StampDatabase(context);

		  ArrayList<StampSettings> timestampSettings =  database.getAllSettings(); 
			
		  if(timestampSettings.size() > 0){ 
			  StampSettings ts = timestampSettings.get(0);
			  // A stored true becomes false, for example, and is saved before the service is
			  // started or stopped.
			  ts.setTurnedOn(!ts.isTurnedOn());
			  database.updateSettings(ts);
		  } 
			
		  // Registered before the start or stop call so that the service's callback reaches this
		  // instance.
		  CameraService.setListener(this);
			
		  // The service's running state, not the flipped setting, decides whether to start or stop
		  // it.
		  if(CameraService.isRunning() == false){ 
		    context.startService(new Intent(context, CameraService.class));
		  }else{
			context.stopService(new Intent(context, CameraService.class));  
		  }
	      
		}else{ 
		    super.onReceive(context, intent);
		}
	} 
	
	
	/**
	 * Builds an explicit broadcast to this provider class with request code 0, so each call yields
	 * a matching PendingIntent.
	 */
	protected PendingIntent createActionIntent(Context c, String action) { 
			Intent intent = new Intent(c, getClass());
			intent.setAction(action); 
			return PendingIntent.getBroadcast(c, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	} 
	
	@Override
	public void onServiceStarted(){
		
		// Unregisters at once, so later start or stop events reach only a listener set by a new
		// tap.
		CameraService.setListener(null);
	  
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
		remoteViews.setBoolean(R.id.imageButtonSwitch, "setEnabled", true);
		
		// The image follows whether the service runs when this callback fires, not the stored
		// setting.
		remoteViews.setImageViewResource(R.id.imageButtonSwitch, CameraService.isRunning() == true? R.drawable.switch_on2: R.drawable.switch_off2);
		remoteViews.setOnClickPendingIntent(R.id.linearLayoutMain, PendingIntent.getActivity(context, 0, new Intent(context, CameraAutoTimestampAppDetailActivity.class), PendingIntent.FLAG_IMMUTABLE));
		remoteViews.setOnClickPendingIntent(R.id.imageButtonSwitch, createActionIntent(context, "Refresh"));
					
		ComponentName comp = new ComponentName(context, MyAppWidgetProvider.class);
		AppWidgetManager.getInstance(context).updateAppWidget(comp, remoteViews);
		

		// Flags the detail activity only while it is active.
		if(CameraAutoTimestampAppDetailActivity.isActive()){
			CameraAutoTimestampAppDetailActivity.setStateChanged(true);
		} 
	  
	} 
	
	@Override
	public void onServiceStopped() { 
		// Same rebuild as onServiceStarted: the switch is re-enabled and both click handlers are
		// attached again, since the view is built from scratch.
		CameraService.setListener(null);
		 
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
		remoteViews.setBoolean(R.id.imageButtonSwitch, "setEnabled", true);

		remoteViews.setImageViewResource(R.id.imageButtonSwitch, CameraService.isRunning() == true? R.drawable.switch_on2: R.drawable.switch_off2);
		remoteViews.setOnClickPendingIntent(R.id.linearLayoutMain, PendingIntent.getActivity(context, 0, new Intent(context, CameraAutoTimestampAppDetailActivity.class), PendingIntent.FLAG_IMMUTABLE));
		remoteViews.setOnClickPendingIntent(R.id.imageButtonSwitch, createActionIntent(context, "Refresh"));
					
		ComponentName comp = new ComponentName(context, MyAppWidgetProvider.class);
		AppWidgetManager.getInstance(context).updateAppWidget(comp, remoteViews);
			
		if(CameraAutoTimestampAppDetailActivity.isActive()){
		  CameraAutoTimestampAppDetailActivity.setStateChanged(true);
		} 
		 
	} 
	
	
	
}
