/*
 * Shares the app through a plain-text send intent: the app name goes in the subject and the store
 * page address for the given package goes in the text.
 */
package app.util;

import android.content.Context;
import android.content.Intent;

import com.garretra.cameraautotimestamp.R;

import resources.ResourceStrings;

/**
 * ShareUtils hands the app's store link to a share app the user picks.
 */
public class ShareUtils {

	public static void shareApp(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, ResourceStrings.getString(R.string.app_name_auto_timestamp));
		intent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + packageName);
		// createChooser makes the system list the share targets each time, instead of going
		// straight to a default app.
		context.startActivity(Intent.createChooser(intent, ResourceStrings.getString(R.string.share_app)));
	}
}
