package com.garretra.cameratimestamp;

import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.garretra.cameraautotimestamp.R;

import m1.d_2;
import m1.e_2;
import m1.g_2;

import settings.AppConfig;

public class AAActivity extends AppCompatActivity
{

    protected g_2 adView = null;

    protected void loadAd( String adId )
    {
        if ( AppConfig.isFreeVersion )
        {
            // Create an ad.
            adView = new g_2( this );
            adView.setAdSize( e_2.g );
            adView.setAdUnitId( adId );

            // Add the ad view to the view hierarchy. The view will have no size
            // until the ad is loaded.
            LinearLayout layout = (LinearLayout) findViewById( R.id.layoutAds );
            layout.addView( adView );

            // Create an ad request for the registered test device.
            d_2 adRequest = new d_2.a_2()
                    .c( "B3EEABB8EE11C2BE770B684D95219ECB" )
                    .d();

            // Start loading the ad in the background.
            adView.b( adRequest );

        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if ( adView != null )
        {
            adView.c();
        }
        if ( isFinishing() && adView != null )
        {
            adView.a();
            adView = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if ( adView != null )
        {
            adView.d();
        }
    }

}
