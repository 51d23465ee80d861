/*
 * Shows two alerts in turn when started: the first's OK shows the second, whose OK finishes the
 * activity. The first always uses the app name and the rewards-ended string. The second uses the
 * TITLE and MESSAGE extras.
 */
package com.garretra.cameratimestamp;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import app.ui.dialogs.AlertFactory;

import resources.ResourceStrings;

import com.garretra.cameraautotimestamp.R;

public class DialogActivity extends Activity {
    public static String EXTRA_TITLE = "TITLE";
    public static String EXTRA_MESSAGE = "MESSAGE";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getExtras() must be non-null here, so the launching intent has to carry extras or this
        // line throws.
        String message = getIntent().getExtras().getString(EXTRA_MESSAGE);
        String title = getIntent().getExtras().getString(EXTRA_TITLE);

        AlertFactory alertFactory = new AlertFactory(this);
        alertFactory.createAlertWithListener(ResourceStrings.getString(R.string.app_name_auto_timestamp), ResourceStrings.getString(R.string.rewards_ends_message), ResourceStrings.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertFactory.createAlertWithListener(title,message,ResourceStrings.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        });
    }
}
