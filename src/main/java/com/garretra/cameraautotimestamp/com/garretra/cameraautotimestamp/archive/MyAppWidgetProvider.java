/*
 * Drives a home-screen widget with an on/off switch image and a tap area that opens the app's
 * detail activity. A tap on the switch sends a Refresh broadcast back to this provider, which
 * flips the stored turned-on flag of the first StampSettings row, registers itself as
 * CameraService's callback, and starts or stops CameraService depending on whether it reports
 * running. The onServiceStarted and onServiceStopped callbacks unregister, redraw the widget from
 * CameraService's running state with the switch enabled, and mark the detail activity's state as
 * changed. onUpdate draws the switch from the stored settings instead.
 */
package com.garretra.cameraautotimestamp.com.garretra.cameraautotimestamp.archive;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.RemoteViews;

import com.garretra.cameraautotimestamp.R;
import com.garretra.cameratimestamp.CameraAutoTimestampAppDetailActivity;

import app.stamp.StampDatabase;
import app.util.DebugLog;

import java.util.ArrayList;

import settings.StampSettings;

import observer.ServiceCallback;

public class MyAppWidgetProvider extends AppWidgetProvider implements ServiceCallback {
    /**
     * Assigned in onReceive for Refresh and in onUpdate; updateWidget and both callbacks use it,
     * so they need one of those to have run on this instance first.
     */
    private Context context;
    private static String TAG = "MyAppWidgetProvider";
    private Handler handler = new Handler();
    private RemoteViews views;


    public MyAppWidgetProvider() {
        super();
    }

    /**
     * Builds a new RemoteViews and pushes it to every instance of this widget through its
     * ComponentName. The switch image follows the first stored settings row; with no rows it is
     * left as the layout defines it.
     */
    private void updateWidget() {
        views = new RemoteViews(context.getPackageName(), R.layout.widget);
        StampSettings stampSettings = null;
        StampDatabase stampDatabase = new StampDatabase(context);
        ArrayList<StampSettings> arrayStampSettings = stampDatabase.getAllSettings();
        if (arrayStampSettings.size() > 0) {
            stampSettings = arrayStampSettings.get(0);
        }
        if (stampSettings != null) {
            if (stampSettings.isTurnedOn())
                views.setImageViewResource(R.id.imageButtonSwitch, R.drawable.switch_on2);
            else
                views.setImageViewResource(R.id.imageButtonSwitch, R.drawable.switch_off2);
        }

        Intent configIntent = new Intent(context, CameraAutoTimestampAppDetailActivity.class);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE);

        views.setOnClickPendingIntent(R.id.linearLayoutMain, configPendingIntent);
        views.setOnClickPendingIntent(R.id.imageButtonSwitch, buildActionIntent(context, "Refresh"));

        ComponentName comp = new ComponentName(context, MyAppWidgetProvider.class);
        AppWidgetManager.getInstance(context).updateAppWidget(comp, views);
    }

    @Override
    public void onServiceStarted() {
        // Unregistering first means each Refresh tap produces at most one redraw through this
        // callback.
        CameraService.setCallback(null);
        views = new RemoteViews(context.getPackageName(), R.layout.widget);
        views.setBoolean(R.id.imageButtonSwitch,"setEnabled",true);
        // The image follows CameraService.isRunning(), not the stored flag, so this callback and
        // onServiceStopped draw in the same way.
        if (CameraService.isRunning())
            views.setImageViewResource(R.id.imageButtonSwitch, R.drawable.switch_on2);
        else
            views.setImageViewResource(R.id.imageButtonSwitch, R.drawable.switch_off2);
        views.setOnClickPendingIntent(R.id.linearLayoutMain, PendingIntent.getActivity(context, 0, new Intent(context, CameraAutoTimestampAppDetailActivity.class), PendingIntent.FLAG_IMMUTABLE));
        views.setOnClickPendingIntent(R.id.imageButtonSwitch, buildActionIntent(context, "Refresh"));

        ComponentName comp = new ComponentName(context, MyAppWidgetProvider.class);
        AppWidgetManager.getInstance(context).updateAppWidget(comp, views);

        CameraAutoTimestampAppDetailActivity.setStateChanged(true);

    }

    @Override
    public void onServiceStopped() {
        CameraService.setCallback(null);
        views = new RemoteViews(context.getPackageName(), R.layout.widget);
        views.setBoolean(R.id.imageButtonSwitch,"setEnabled",true);
        if (CameraService.isRunning())
            views.setImageViewResource(R.id.imageButtonSwitch, R.drawable.switch_on2);
        else
            views.setImageViewResource(R.id.imageButtonSwitch, R.drawable.switch_off2);
        views.setOnClickPendingIntent(R.id.linearLayoutMain, PendingIntent.getActivity(context, 0, new Intent(context, CameraAutoTimestampAppDetailActivity.class), PendingIntent.FLAG_IMMUTABLE));
        views.setOnClickPendingIntent(R.id.imageButtonSwitch, buildActionIntent(context, "Refresh"));

        ComponentName comp = new ComponentName(context, MyAppWidgetProvider.class);
        AppWidgetManager.getInstance(context).updateAppWidget(comp, views);

        CameraAutoTimestampAppDetailActivity.setStateChanged(true);
    }

    /**
     * An explicit intent to this same class, so the broadcast comes back to onReceive; with
     * request code 0 and the same action every call matches the same PendingIntent, and
     * FLAG_IMMUTABLE keeps senders from filling in its fields.
     */
    protected PendingIntent buildActionIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.log(TAG, "OnReceive");

        if ("Refresh".equals(intent.getAction())) {
            this.context = context;

            views = new RemoteViews(context.getPackageName(), R.layout.widget);
            views.setBoolean(R.id.imageButtonSwitch,"setEnabled",false);

            StampDatabase stampDatabase = new StampDatabase(context);
            ArrayList<StampSettings> arrayStampSettings = stampDatabase.getAllSettings();
            StampSettings stampSettings = null;

            if (arrayStampSettings.size() > 0) {
                stampSettings = arrayStampSettings.get(0);
                // Only the first settings row is toggled and saved; with no rows nothing is
                // stored, but the service is still started or stopped below.
                stampSettings.setTurnedOn(!stampSettings.isTurnedOn());
                stampDatabase.updateSettings(stampSettings);
            }


            CameraService.setCallback(this);

            // The choice uses CameraService.isRunning(), not the flag just toggled, so each tap
            // flips the service state whatever the stored flag says.
            if (!CameraService.isRunning()){
                context.startService(new Intent(context, CameraService.class));
            }
            else
                context.stopService(new Intent(context, CameraService.class));


        } else {
            // Any other action, including the system's widget update broadcasts, goes to
            // AppWidgetProvider, which dispatches it to onUpdate and the other widget callbacks.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        DebugLog.log("", "onUpdate");
        this.context = context;
        updateWidget();
    }
}
