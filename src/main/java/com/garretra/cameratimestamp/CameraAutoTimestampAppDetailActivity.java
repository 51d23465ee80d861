package com.garretra.cameratimestamp;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garretra.cameraautotimestamp.R;

import app.util.Prefs;

import java.io.File;

import settings.AppSettings;
import settings.StoragePaths;

/**
 * The main screen of the auto timestamp app: it shows whether auto stamping is on. Its static
 * members hold what the services and receivers share with it: whether it is shown, the refresh
 * flag, the fonts folder, the SDK level from which photos are stamped through the media-store job,
 * and the trial-coin balance.
 */
public class CameraAutoTimestampAppDetailActivity extends AppCompatActivity
{
    // From this level on the NEW_PICTURE broadcast is gone and the media-store content job stamps.
    public static final int scopedStorageMinSdk = Build.VERSION_CODES.N;

    public static Activity instance;
    private static boolean active;

    private static final String coinBalanceKey = "coinBalance";

    public static boolean isScopedStorageSdk()
    {
        return Build.VERSION.SDK_INT >= scopedStorageMinSdk;
    }

    public static boolean isActive()
    {
        return active;
    }

    public static void setStateChanged(boolean changed)
    {
        if (changed && instance != null)
        {
            final CameraAutoTimestampAppDetailActivity activity = (CameraAutoTimestampAppDetailActivity) instance;
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    activity.refresh();
                }
            });
        }
    }

    public static String getFontsDirectoryPath()
    {
        return new File(StoragePaths.dataPath, "fonts").getAbsolutePath();
    }

    public static int getCoinBalance(Context context)
    {
        return Integer.parseInt(Prefs.getPref(context, coinBalanceKey, "0"));
    }

    public static int deductCoins(Context context, int coins)
    {
        int balance = getCoinBalance(context) - coins;
        Prefs.setPref(context, coinBalanceKey, String.valueOf(balance));
        return balance;
    }

    // The coins ran out and the settings were reset: the screen shows the new state.
    public static void onRewardsEnded()
    {
        setStateChanged(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_auto_timestamp_app_detail);
        instance = this;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        active = true;
        refresh();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        active = false;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (instance == this)
        {
            instance = null;
        }
    }

    private void refresh()
    {
        AppSettings.init(this);
        TextView state = (TextView) findViewById(R.id.textViewAutoTimestampState);
        state.setText(AppSettings.isEnabled() ? R.string.auto_timestamp_on3 : R.string.auto_timestamp_off);
    }
}
