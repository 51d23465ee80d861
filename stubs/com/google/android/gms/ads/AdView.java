/*
 * Stand-in for the Google Mobile Ads SDK (banner AdView, AdSize, AdRequest and its Builder, the
 * interstitial; not rebuilt here, and no ad network is reached): one plain ad that shows nothing.
 * The view stays hidden and takes no room; loading, showing, pausing, resuming and destroying do
 * nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public static class AdSize {
        public static final AdSize BANNER = new AdSize();
    }

    public static class AdRequest {
        public static class Builder {
            public Builder addTestDevice(String deviceId) {
                return this;
            }

            public AdRequest build() {
                return new AdRequest();
            }
        }
    }

    public static void initialize(Context context, String appId) {
    }

    public AdView(Context context) {
        super(context);
        setVisibility(View.GONE);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public void show() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
