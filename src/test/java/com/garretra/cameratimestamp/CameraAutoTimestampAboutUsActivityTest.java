/*
 * Checks the about screen's menu list under Robolectric: the version label, the number of items,
 * and the intent or dialog that each item starts. choose() clicks one row, idles the looper and
 * takes the next started activity, so each call sees only its own intent. Some items wrap their
 * intent in a chooser, so the inner intent is read from EXTRA_INTENT. Later steps check the error
 * toast shown when no app can take the mail, the back button, and the shorter menu shown once a
 * rating preference is set.
 */
package com.garretra.cameratimestamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.garretra.cameraautotimestamp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraAutoTimestampAboutUsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static ListView menu(Activity activity) {
        return (ListView) activity.findViewById(R.id.listViewMenus);
    }

    private static Intent choose(Activity activity, int position) {
        ListView list = menu(activity);
        // The clicked row's view comes from the laid-out list, so the position must be one that
        // has a child view after setup.
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void menuStartsEachItemsIntentAndRateGoesOnceRated() {
        Activity activity = Robolectric.buildActivity(CameraAutoTimestampAboutUsActivity.class).setup().get();
        assertEquals("Camera Auto Timestamp 1.0", ((TextView) activity.findViewById(R.id.versionName)).getText().toString());
        // Six items are expected while the rating preference is unset.
        assertEquals(6, menu(activity).getAdapter().getCount());

        choose(activity, 0);
        // The first item shows a dialog instead of starting an activity.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(Uri.parse("http://www.social.example/exampleapps"), choose(activity, 1).getData());
        Intent mail = choose(activity, 2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("market", choose(activity, 3).getData().getScheme());
        Intent share = choose(activity, 4).getParcelableExtra(Intent.EXTRA_INTENT);
        // The share item's text is the store page address built from this app's package name.
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("http://www.exampleapps.example"), choose(activity, 5).getData());

        // With activity checks on, Robolectric throws when an intent resolves to no activity; the
        // mail item is expected to catch this and show the toast instead.
        shadowOf(app).checkActivities(true);
        choose(activity, 2);
        assertEquals(app.getString(R.string.email_not_available), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.previous_button).performClick();
        assertTrue(activity.isFinishing());

        // A true rating_key makes a newly built screen drop one item, so the list has five, and
        // the first row's label changes to the like string.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("rating_key", true).commit();
        Activity rated = Robolectric.buildActivity(CameraAutoTimestampAboutUsActivity.class).setup().get();
        assertEquals(5, menu(rated).getAdapter().getCount());
        assertEquals(app.getString(R.string.like), ((TextView) menu(rated).getChildAt(0).findViewById(R.id.textViewName)).getText().toString());
    }
}
