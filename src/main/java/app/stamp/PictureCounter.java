/*
 * Keeps a running picture count as a decimal string in preferences under picturesCount; reading
 * starts at 0, and incrementing writes back and returns the new total.
 */
package app.stamp;

import android.content.Context;
import app.util.Prefs;

public class PictureCounter {
    public static int getPicturesCount(Context context) {
        String count = Prefs.getPref(context, "picturesCount", "0");

        return Integer.parseInt(count);
    }

    public static int incrementPicturesCount(Context context) {
        int fileCount = getPicturesCount(context);
        fileCount++;
        Prefs.setPref(context, "picturesCount", "" + fileCount);

        return fileCount;
    }
}
