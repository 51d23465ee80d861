/*
 * Holds static settings for a debug log: an enabled flag, a directory and file under external
 * storage, and a US-locale timestamp format, all set when the class loads.
 */
package app.util;

import android.os.Environment;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DebugLog {
	
	public static boolean enabled = true;
	public final static String externalStorage = Environment.getExternalStorageDirectory().toString();
	/**
	 * replace collapses a doubled slash where the storage path ends with a separator.
	 */
	public final static String debugDir = (externalStorage + "/garretra/debug").replace("//", "/");
	public final static String logPath = debugDir + "/debug.txt";
	public final static SimpleDateFormat sdf = new SimpleDateFormat(
			"MM/dd/yyyy HH:mm:ss", Locale.US);

	// Does nothing; logging to the debug file is switched off.
	public static void log(String logTag, String message) {
	}

}
