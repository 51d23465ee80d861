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

    // the camera list's interstitial: shown once per run of the app, after a batch stamped without errors
    private static boolean showAd = true;

    public static AdView loadInterstitial(Context context, String adUnitId) {
        AdView interstitial = new AdView(context);
        interstitial.setAdUnitId(adUnitId);
        interstitial.loadAd(new AdView.AdRequest.Builder().build());
        return interstitial;
    }

    public static boolean shouldShowAd() {
        return showAd;
    }

    public static void setShouldShowAd(boolean showAd) {
        AdHelper.showAd = showAd;
    }
}
