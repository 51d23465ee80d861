/*
 * Acts as the app's permission gate and, when started with a launchCamera extra, as a camera
 * launcher. In the launcher path, onCreate turns auto-timestamping on and makes sure the
 * background job is scheduled. It then opens either the requested camera package or a system
 * camera found by findCameraApp. Otherwise it shows the permissions layout and goes straight to
 * CameraAutoTimestampAppDetailActivity when hasAllPermissions passes, or asks for consent in a
 * dialog whose OK button calls requestAllPermissions. The answer arrives in
 * onRequestPermissionsResult under request code 700, which either opens the detail screen or
 * closes this one.
 */
package com.garretra.cameratimestamp;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.dialogs.AlertFactory;

import com.garretra.cameraautotimestamp.CameraJobSchedulerService;
import com.garretra.cameraautotimestamp.R;

import resources.ResourceStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import android.support.v4.content.ContextCompat;

import settings.AppSettings;

public class CameraAutoTimestampPermissionsActivity extends AppCompatActivity
{
    
    /**
     * Builds a list of only the permissions not yet granted, so the system prompt asks for what is
     * missing. Location is added only while the location setting is on, which keeps this list in
     * step with hasAllPermissions.
     */
    private void requestAllPermissions()
    {
        ArrayList<String> permissionsToRequest = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (AppSettings.isIncludeLocation())
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }
        // Request code 700 is the value onRequestPermissionsResult switches on; changing it here
        // alone would leave the result unhandled.
        requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), 700);
    }

    /**
     * Returns false at the first missing permission and checks the same set that
     * requestAllPermissions asks for, so the two must be changed together.
     */
    private boolean hasAllPermissions()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            return false;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            return false;
        if (AppSettings.isIncludeLocation())
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks for a system app whose package name contains "camera", that requests the CAMERA
     * permission and whose label, read in US English, is "camera". Returns the first such package
     * name, or null when none matches.
     */
    private String findCameraApp()
    {
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        String packageName = null;

        for (ApplicationInfo appInfo : packages)
        {
            try
            {
                PackageInfo packageInfo = pm.getPackageInfo(appInfo.packageName,
                        PackageManager.GET_PERMISSIONS);
                // Both conditions must hold before the requested-permissions array is scanned.
                if (appInfo.packageName.toLowerCase().contains("camera") && (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                {
                    String[] requestedPermissions = packageInfo.requestedPermissions;
                    if (requestedPermissions != null)
                    {
                        for (int i = 0; i < requestedPermissions.length; i++)
                        {
                            if (requestedPermissions[i].equals("android.permission.CAMERA"))
                            {
                                // The target app's own resources are loaded and forced to
                                // Locale.US so its label can be compared with the English word
                                // whatever the device language.
                                Resources resources = pm.getResourcesForApplication(appInfo.packageName);

                                DisplayMetrics dm = resources.getDisplayMetrics();
                                Configuration conf = resources.getConfiguration();
                                conf.setLocale(Locale.US);
                                resources.updateConfiguration(conf, dm);

                                // A label stored as a resource id is resolved through those
                                // resources. Otherwise nonLocalizedLabel is used, which
                                // String.valueOf turns into "null" when absent.
                                String appName = appInfo.labelRes != 0 ? resources.getString(appInfo.labelRes)
                                        : String.valueOf(appInfo.nonLocalizedLabel);
                                if (appName != null && appName.trim().equalsIgnoreCase("camera"))
                                {
                                    packageName = appInfo.packageName;
                                    return packageName;
                                }
                                // Once the CAMERA entry is found the permission loop stops; a
                                // label mismatch moves on to the next application.
                                break;
                            }
                        }
                    }
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // A package that cannot be looked up is logged and skipped, so the search goes on
                // with the rest.
                e.printStackTrace();
            }
        }
        return packageName;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any returning result, whatever its request or result code, leads to the detail screen
        // and closes this activity.
        Intent intent = new Intent(this, CameraAutoTimestampAppDetailActivity.class);
        startActivity(intent);
        finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The launchCamera extra selects the launcher path; when it is absent, false is the
        // default and the permission screen is shown.
        boolean launchCamera = intent.getBooleanExtra("launchCamera", false);
        if (launchCamera)
        {
            // Auto-timestamping is switched on and the processed-file record in
            // CameraJobSchedulerService is cleared. The job is scheduled only when it is not
            // already scheduled, so repeated launches do not add jobs.
            AppSettings.init(this);
            AppSettings.setEnabled(true);
            CameraJobSchedulerService.clearProcessedFiles(this);
            if (!CameraJobSchedulerService.isJobScheduled(this))
            {
                CameraJobSchedulerService.scheduleJob(this);
            }

            String cameraPackageName = getIntent().getStringExtra("cameraApp");

            PackageManager manager = getPackageManager();
            Intent newIntent = manager.getLaunchIntentForPackage(cameraPackageName);
            // resolveActivity confirms that some activity can handle the launch intent before it
            // is started. On success a toast confirms the feature is on and this activity closes.
            if (newIntent != null && newIntent.resolveActivity(getPackageManager()) != null)
            {
                startActivity(newIntent);
                Toast.makeText(this, R.string.auto_timestamp_on3, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // fall back to the system camera app
            cameraPackageName = findCameraApp();
            // When no system camera is found, or its launch intent cannot be resolved, an error
            // toast is shown and the activity closes without launching anything.
            if (cameraPackageName != null)
            {
                newIntent = manager.getLaunchIntentForPackage(cameraPackageName);
                if (newIntent != null && newIntent.resolveActivity(getPackageManager()) != null)
                {
                    startActivity(newIntent);
                    Toast.makeText(this, R.string.auto_timestamp_on3, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                else
                {
                    Toast.makeText(this, R.string.unable_open_camera, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            }
            else
            {
               Toast.makeText(this,R.string.unable_open_camera, Toast.LENGTH_SHORT).show();
               finish();
               return;
            }
        }
        else
        {
            // Settings must be initialised on this path too, because hasAllPermissions reads the
            // location setting.
            AppSettings.init(this);
            setContentView(R.layout.activity_camera_auto_timestamp_permissions);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // With everything already granted no dialog is shown, and the user goes straight to
            // the detail screen.
            if (hasAllPermissions())
            {
                Intent i = new Intent(this, CameraAutoTimestampAppDetailActivity.class);
                startActivity(i);
                finish();
            }
            else
            {
                // The system permission prompt only appears after the user taps OK in this
                // explanatory dialog.
                AlertFactory af = new AlertFactory(this);
                af.createAlertWithListener(null, ResourceStrings.getString(R.string.permissions_needed),
                        ResourceStrings.getString(android.R.string.ok), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                requestAllPermissions();
                            }
                        });
            }

            // Runs in both sub-branches, including the one that has already called finish.
            getSupportActionBar().hide();

            Window window = getWindow();
            // Drawing the system bar background is required for setStatusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); // set flag
            window.setStatusBarColor(0xFF59D9A4); // set color

        }
    }


    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        // A null intent is replaced by an empty one before being handed to the superclass.
        if (intent == null)
        {
            intent = new Intent();
        }
        super.startActivityForResult(intent, requestCode);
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
                    // Any single denial clears the flag. For example, results {GRANTED, DENIED}
                    // leave it false and the activity simply finishes.
                    boolean hasAllPermissions = true;
                    for (int i = 0; i < grantResults.length; i++)
                    {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                        {
                            hasAllPermissions = false;
                            break;
                        }
                    }
                    // Only a full grant opens the detail screen; a partial grant just closes the
                    // activity.
                    if (hasAllPermissions)
                    {
                        Intent i = new Intent(this, CameraAutoTimestampAppDetailActivity.class);
                        startActivity(i);
                        finish();
                    }
                    else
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
