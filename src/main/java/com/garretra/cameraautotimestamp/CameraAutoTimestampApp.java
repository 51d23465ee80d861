/*
 * Prepares shared app state when the process starts and then installs a crash handler.
 * ResourceStrings and StoragePaths are initialised first because the later lines read from them:
 * FileLog takes its directory from StoragePaths.logPath. The CrashReporter is built from the
 * screen density, version name and package name, and it receives the handler that was installed
 * before it.
 */
package com.garretra.cameraautotimestamp;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import resources.ResourceStrings;

import logging.LoggerFactory;

import app.util.CrashReporter;
import app.util.DebugLog;
import app.util.FileLog;
import app.util.Prefs;

import settings.StoragePaths;

public class CameraAutoTimestampApp extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        ResourceStrings.init(this);

        StoragePaths.initialize(this);

        DebugLog.enabled = LoggerFactory.isDebugEnabled(this);

        // StoragePaths.initialize must already have run, or logPath is not set yet.
        FileLog.logDir = StoragePaths.logPath;

        FileLog.setEnabled(true);

        int screenDensity = getResources().getDisplayMetrics().densityDpi;

        // Stays empty if the app's own package cannot be found, so the crash reporter still gets a
        // non-null version.
        String versionName = "";
        try {
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The previous default handler is passed in before this one replaces it.
        CrashReporter currentHandler = new CrashReporter(screenDensity, null, versionName,
                getPackageName(), Thread.getDefaultUncaughtExceptionHandler(),
                Prefs.isAlwaysFinishActivities(this),
                this);
        Thread.setDefaultUncaughtExceptionHandler(currentHandler);
    }
}
