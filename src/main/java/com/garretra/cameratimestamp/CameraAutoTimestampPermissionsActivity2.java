/*
 * Requests storage permissions alone, and is opened by the camera broadcast receivers when those
 * permissions are missing. onCreate shows the permissions layout and, only if
 * hasStoragePermissions fails, a dialog whose OK button calls requestStoragePermissions. The
 * result comes back to onRequestPermissionsResult under request code 700. If every permission is
 * granted the activity stays open; a denial or a cancelled request finishes it.
 */
package com.garretra.cameratimestamp;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.dialogs.AlertFactory;

import com.garretra.cameraautotimestamp.R;

import resources.ResourceStrings;

import java.util.ArrayList;

import android.support.v4.content.ContextCompat;

public class CameraAutoTimestampPermissionsActivity2 extends AppCompatActivity
{
    

    /**
     * Adds only the missing permissions. READ_EXTERNAL_STORAGE is considered only from Jelly Bean
     * onward, matching the version test in hasStoragePermissions.
     */
    private void requestStoragePermissions()
    {
        ArrayList<String> permissionsToRequest = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // Request code 700 must match the case handled in onRequestPermissionsResult.
        requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), 700);

    }

    private boolean hasStoragePermissions()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            return false;
        // Below Jelly Bean, write access alone is enough; from Jelly Bean on, read access must
        // also be granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_camera_auto_timestamp_permissions);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // When the permissions are already held, no dialog appears and the layout simply stays
        // shown.
        if (!hasStoragePermissions())
        {
            AlertFactory af = new AlertFactory(this);
            af.createAlertWithListener(null, ResourceStrings.getString(R.string.permissions_needed),
                    ResourceStrings.getString(android.R.string.ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            requestStoragePermissions();
                        }
                    });
        }

        getSupportActionBar().hide();


        // The status bar colour is applied only from Lollipop, where setStatusBarColor exists, and
        // needs the system-bar-background flag set first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); // set flag
            window.setStatusBarColor(0xFF59D9A4); // set color
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 700:
            {
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0)
                {
                    // One denied entry is enough to finish. For example, {GRANTED, DENIED} closes
                    // the activity, while {GRANTED, GRANTED} leaves it running with nothing more
                    // to do.
                    boolean hasAllPermissions = true;
                    for (int i = 0; i < grantResults.length; i++)
                    {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                        {
                            hasAllPermissions = false;
                            break;
                        }
                    }
                    if (!hasAllPermissions)
                    {
                        finish();
                    }
                }
                else
                {
                    finish();
                }
            }
            break;
        }
    }
    
}
