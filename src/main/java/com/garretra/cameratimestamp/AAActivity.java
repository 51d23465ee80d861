package com.garretra.cameratimestamp;

import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.garretra.cameraautotimestamp.R;

import com.google.android.gms.ads.AdView;

import com.garretra.cameratimestamp.model.AppConstants;

public class AAActivity extends AppCompatActivity
{

    protected AdView adView = null;

    protected void loadAd( String adId )
    {
        if ( AppConstants.FREE_VERSION )
        {
            // Create an ad.
            adView = new AdView( this );
            adView.setAdSize( AdView.AdSize.BANNER );
            adView.setAdUnitId( adId );

            // Add the ad view to the view hierarchy. The view will have no size
            // until the ad is loaded.
            LinearLayout layout = (LinearLayout) findViewById( R.id.layoutAds );
            layout.addView( adView );

            // Create an ad request for the registered test device.
            AdView.AdRequest adRequest = new AdView.AdRequest.Builder()
                    .addTestDevice( "B3EEABB8EE11C2BE770B684D95219ECB" )
                    .build();

            // Start loading the ad in the background.
            adView.loadAd( adRequest );

        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if ( adView != null )
        {
            adView.pause();
        }
        if ( isFinishing() && adView != null )
        {
            adView.destroy();
            adView = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if ( adView != null )
        {
            adView.resume();
        }
    }

}
