package ads;

import android.content.Context;

import com.google.android.gms.ads.AdView;

/**
 * The app's ad helper: sets up the ad library once per screen that shows ads.
 */
public class AdHelper {

    public static void init(Context context, String appId) {
        AdView.initialize(context.getApplicationContext(), appId);
    }
}
