/*
 * Reads and writes string values in one private SharedPreferences file, and reports whether the
 * system setting to finish activities as soon as they are left is on.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

public class Prefs {
	
	private static String prefsName = "GarreTraPrefs";
	
	public static boolean isAlwaysFinishActivities(Context context) {
		return (Settings.System.getInt(context.getContentResolver(),
	            Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) != 0);
	}
	
	public static String getPref(Context context, String key, String def) {
		String value = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, def);
		if(value == null) {
			return def;
		} else {
			return value;
		}
	}
	
	public static void setPref(Context context, String key, String val) {
		SharedPreferences.Editor editor=context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
		// A null value removes the key, so a later getPref returns the caller's default; commit
		// writes synchronously before returning.
		if(val==null) {
			editor.remove(key).commit();
		} else {
			editor.putString(key, val);
			editor.commit();
		}
	}
}
