/*
 * Keeps static logging and cache flags and two absolute paths under the app's private files
 * directory, which initialize fills from a Context.
 */
package settings;

import android.content.Context;

import app.util.DebugLog;

import java.io.File;

/**
 * StoragePaths holds the application's data and log directory paths.
 */
public class StoragePaths {

    public static boolean verbose;
    public static boolean logEnabled = true;
    public static String logPath;
    public static boolean cacheEnabled;
    public static String dataPath;

    static {
        // Runs once when the class is first loaded, before any static method, including
        // initialize.
        DebugLog.enabled = false;
    }

    /**
     * Only builds the two paths; it creates no directories, and both stay null until this runs.
     */
    public static void initialize(Context context) {
        dataPath = new File(context.getFilesDir(), "data").getAbsolutePath();
        logPath = new File(context.getFilesDir(), "log").getAbsolutePath();
    }
}
