/*
 * Resolves the launcher intent and builds the permissions activity, then captures it and the alert
 * it shows. It accepts the alert, grants whatever permissions were requested, and feeds the result
 * back. Finally it builds the activity that result started and captures it too. shoot lays each
 * view out at a fixed width before saving it, and say prints every step with a [start] prefix.
 */
package com.garretra.cameratimestamp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app the way Android would, under Robolectric: it opens the launcher, answers the
 * permission prompt, and writes a PNG of each screen it reaches to target/screens/.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * A relative path, so it resolves against the working directory of the test run.
     */
    private final File screens = new File("target/screens");

    @Test
    public void start() throws IOException {
        screens.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        say("launcher: " + launch.getComponent().getClassName());

        // The launch intent's component is only printed; the activity actually built is
        // CameraAutoTimestampPermissionsActivity, which is expected to show an alert during setup.
        Activity launcher = Robolectric.buildActivity(CameraAutoTimestampPermissionsActivity.class, launch).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        shoot(launcher.getWindow().getDecorView(), "1-permissions.png", true);
        shoot(alert.getWindow().getDecorView(), "2-permissions-alert.png", false);
        say("permissions alert: " + ((TextView) alert.findViewById(android.R.id.message)).getText());

        // Pressing the positive button is expected to request permissions, and idling the looper
        // lets that request be recorded.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] requested = shadowOf(launcher).getLastRequestedPermission().requestedPermissions;
        say("asked for " + String.join(", ", requested));
        shadowOf(app).grantPermissions(requested);
        // A new int[] is all zeros and PERMISSION_GRANTED is 0, so every requested permission is
        // reported as granted.
        int[] granted = new int[requested.length];
        launcher.onRequestPermissionsResult(700, requested, granted);

        Intent next = shadowOf(launcher).getNextStartedActivity();
        say("granted; opens " + next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(CameraAutoTimestampAppDetailActivity.class, next).setup().get();
        shoot(main.getWindow().getDecorView(), "3-main.png", true);
        say("main screen: " + ((TextView) main.findViewById(com.garretra.cameraautotimestamp.R.id.textViewAutoTimestampState)).getText());
    }

    /**
     * Measures at exactly 480 px wide. A full screen is exactly 800 px tall, while a dialog may
     * take at most 800 px, so it keeps its natural height.
     */
    private void shoot(View view, String name, boolean screen) throws IOException {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, screen ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // Math.max(1, ...) keeps the bitmap size valid when a view measures to zero, because
        // createBitmap rejects zero dimensions.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White is painted first so transparent parts of the view come out white in the PNG.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        File file = new File(screens, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("wrote " + file.getPath());
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
