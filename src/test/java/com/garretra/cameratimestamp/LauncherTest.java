/*
 * Covers the app's entry activities under Robolectric: the launcher that asks for storage
 * permissions, a second storage prompt, the main screen, and a screen that shows two dialogs in
 * turn. Permission answers are delivered by calling onRequestPermissionsResult directly with
 * request code 700, and the test then checks which activity starts and whether the prompt
 * finishes. AppSettings is static and shared across a test, so the main screen and launcher read
 * what earlier steps stored there. The camera test adds a fake launcher activity and a system
 * camera package to the package manager, so both the found and the not-found paths of launchCamera
 * run.
 */
package com.garretra.cameratimestamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.garretra.cameraautotimestamp.CameraJobSchedulerService;
import com.garretra.cameraautotimestamp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's handler may post work, such as a permission request or the next dialog, so
        // the looper is drained after the click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView message(AlertDialog dialog) {
        // Dialog messages are read from the platform's message view, so the text is what is shown
        // on screen.
        return (TextView) dialog.findViewById(android.R.id.message);
    }

    @Test
    public void launcherAsksForPermissionsThenOpensMainScreen() {
        Activity launcher = Robolectric.buildActivity(CameraAutoTimestampPermissionsActivity.class).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permissions_needed), message(alert).getText().toString());
        clickOk(alert);
        // After OK, the launcher asks for read storage first and write storage second.
        String[] asked = shadowOf(launcher).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[1]);

        // Granting both makes the launcher start the main screen and finish itself.
        launcher.onRequestPermissionsResult(700, asked, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        assertEquals(CameraAutoTimestampAppDetailActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        AppSettings.load(app);
        // With stamping disabled, the main screen shows the off text, and its static isActive()
        // reports it is running.
        AppSettings.setEnabled(false);
        Activity main = Robolectric.buildActivity(CameraAutoTimestampAppDetailActivity.class).setup().get();
        assertEquals(app.getString(R.string.auto_timestamp_off),
                ((TextView) main.findViewById(R.id.textViewAutoTimestampState)).getText().toString());
        assertTrue(CameraAutoTimestampAppDetailActivity.isActive());
    }

    @Test
    public void coldStartWithLocationOnAsksForLocation() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("includeLocation", true).commit();
        // The includeLocation preference is written first, and AppSettings' static initialized
        // field is cleared before the launcher starts; the test then expects fine location among
        // the permissions asked.
        org.robolectric.util.ReflectionHelpers.setStaticField(AppSettings.class, "initialized", false);
        Activity launcher = Robolectric.buildActivity(CameraAutoTimestampPermissionsActivity.class).setup().get();
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(java.util.Arrays.asList(shadowOf(launcher).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void permissionRulesOfBothPrompts() {
        // refused: the launcher and the storage prompt finish
        Activity launcher = Robolectric.buildActivity(CameraAutoTimestampPermissionsActivity.class).setup().get();
        // A single denied answer finishes the launcher without starting the main screen.
        launcher.onRequestPermissionsResult(700, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(launcher.isFinishing());
        assertEquals(null, shadowOf(launcher).getNextStartedActivity());

        Activity storage = Robolectric.buildActivity(CameraAutoTimestampPermissionsActivity2.class).setup().get();
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        String[] asked = shadowOf(storage).getLastRequestedPermission().requestedPermissions;
        assertEquals(2, asked.length);
        // An empty results array, as after a cancelled request, also makes the storage prompt
        // finish.
        storage.onRequestPermissionsResult(700, asked, new int[0]);
        assertTrue(storage.isFinishing());

        // granted: the launcher goes straight to the main screen, and the storage prompt asks nothing
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Clearing the recorded dialogs means the null check below can only pass if the second
        // storage prompt shows no dialog.
        ShadowAlertDialog.reset();
        launcher = Robolectric.buildActivity(CameraAutoTimestampPermissionsActivity.class).setup().get();
        assertEquals(CameraAutoTimestampAppDetailActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        Robolectric.buildActivity(CameraAutoTimestampPermissionsActivity2.class).setup();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void launchCameraTurnsStampingOnSchedulesAndOpensTheCamera() {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        // The anonymous subclass adds the launcher category, so the fake camera resolves as a
        // launchable app for its package.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, new android.content.IntentFilter(Intent.ACTION_MAIN) {{
            addCategory(Intent.CATEGORY_LAUNCHER);
        }});

        Intent start = new Intent(app, CameraAutoTimestampPermissionsActivity.class)
                .putExtra("launchCamera", true).putExtra("cameraApp", "com.example.camera");
        Activity launcher = Robolectric.buildActivity(CameraAutoTimestampPermissionsActivity.class, start).setup().get();
        // Starting with launchCamera turns stamping on, schedules the job, starts the camera's
        // launcher activity and shows the on toast.
        assertTrue(AppSettings.isEnabled());
        assertTrue(CameraJobSchedulerService.isJobScheduled(app));
        assertEquals(camera, shadowOf(launcher).getNextStartedActivity().getComponent());
        assertEquals(app.getString(R.string.auto_timestamp_on3), ShadowToast.getTextOfLatestToast());

        // no such camera and a system camera with no launcher: the toast says so
        var sys = new android.content.pm.PackageInfo();
        sys.packageName = "sys.camera";
        sys.requestedPermissions = new String[] { Manifest.permission.CAMERA };
        sys.applicationInfo = new ApplicationInfo();
        sys.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        sys.applicationInfo.nonLocalizedLabel = "Camera";
        shadowOf(app.getPackageManager()).installPackage(sys);
        start.putExtra("cameraApp", "com.example.none");
        launcher = Robolectric.buildActivity(CameraAutoTimestampPermissionsActivity.class, start).setup().get();
        assertEquals(null, shadowOf(launcher).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_open_camera), ShadowToast.getTextOfLatestToast());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void coinsEndedDialogShowsTwoAlertsInTurn() {
        Intent intent = new Intent(app, DialogActivity.class)
                .putExtra(DialogActivity.EXTRA_TITLE, "Title").putExtra(DialogActivity.EXTRA_MESSAGE, "Message");
        ActivityController<DialogActivity> controller = Robolectric.buildActivity(DialogActivity.class, intent).setup();
        // The shown-dialogs list gains an entry for each dialog shown, so the second dialog
        // appears in it only after the first one's OK.
        java.util.List<android.app.Dialog> shown = ShadowAlertDialog.getShownDialogs();
        assertEquals(1, shown.size());
        AlertDialog first = (AlertDialog) shown.get(0);
        assertEquals(app.getString(R.string.rewards_ends_message), message(first).getText().toString());
        clickOk(first);
        AlertDialog second = (AlertDialog) shown.get(1);
        assertEquals("Message", message(second).getText().toString());
        // The activity stays open between the two alerts and finishes only after the second OK.
        assertFalse(controller.get().isFinishing());
        clickOk(second);
        assertTrue(controller.get().isFinishing());
    }
}
