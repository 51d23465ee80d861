/*
 * Robolectric tests for the app's dialog helpers, each run on a freshly set-up plain Activity.
 * Buttons are pressed on the most recently shown AlertDialog, and the main looper is idled so
 * queued listener and dismiss work runs before the checks. Listeners append a name to the clicks
 * list, and saved flags are read from the default shared preferences. The tests cover the
 * one-button alert, two-button message dialogs, filtered text input, show-once and rate dialogs,
 * what's-new per version code, the licence agreement, and a media scan through a stub content
 * provider.
 */
package app.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garretra.cameraautotimestamp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogLibraryTest {
    private Activity activity;
    /**
     * JUnit makes a new test instance for each test, so this list starts empty every time.
     */
    private final List<String> clicks = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private DialogInterface.OnClickListener record(final String name) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                clicks.add(name);
            }
        };
    }

    /**
     * Returns the last dialog shown. When a call shows nothing, this is still the earlier dialog,
     * which is what the "latest() == dialog" checks depend on.
     */
    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs whatever the click posted to the main looper, so the listener and dismissal have
        // happened before the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean flag(String key) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(key, false);
    }

    @Test
    public void alertFactoryShowsOneButtonThatRunsTheListener() {
        new AlertFactory(activity).createAlertWithListener("Title", "Message", "OK", record("ok"));
        AlertDialog dialog = latest();
        assertTrue(dialog.isShowing());
        // Only the positive button is set, so the negative one is hidden.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("[ok]", clicks.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void messageDialogsRunEachButtonsListener() {
        MessageDialogs dialogs = new MessageDialogs(activity);
        dialogs.showWithListeners(null, "Delete?", "Yes", "No", record("yes"), record("no"));
        click(latest(), DialogInterface.BUTTON_NEGATIVE);
        // This listener must not fire on the negative button; the final list has no "labels"
        // entry.
        dialogs.showWithLabels(null, "Delete?", "Yes", "No", record("labels"));
        click(latest(), DialogInterface.BUTTON_NEGATIVE);
        dialogs.showOkCancel(null, "Use it?", record("ok"), null);
        // With no label given, the negative button shows "Cancel".
        assertEquals("Cancel", latest().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("[no, ok]", clicks.toString());
    }

    @Test
    public void inputDialogGivesTheFilteredText() {
        final InputDialog input = new InputDialog(activity);
        final List<String> typed = new ArrayList<>();
        input.show("Create folder", "Name", "OK", "Cancel", "ab", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                typed.add(input.getText());
            }
        }, null, new TrailingSymbolFilter(), null);
        // The test appends to the dialog's field directly, as a user typing would, so the input
        // filter runs on each append.
        EditText field = input.input;
        // TrailingSymbolFilter rejects the "!" but accepts "_1-". The field then reads "ab_1-"
        // when OK is pressed.
        field.append("!");
        field.append("_1-");
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("[ab_1-]", typed.toString());
    }

    @Test
    public void showOnceDialogIsShownUntilOkWithTheBoxTicked() {
        ShowOnceDialog once = new ShowOnceDialog("warned", activity, false);
        once.showDefault(false);
        // OK with the box left unticked does not store the flag, so the dialog appears again.
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(flag("warned"));
        once.showDefault(false);
        AlertDialog dialog = latest();
        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(flag("warned"));
        once.showDefault(false);
        // Once the flag is stored, showDefault shows no new dialog, so the latest is still the
        // previous one.
        assertTrue(latest() == dialog);

        // With true, the dialog has no checkbox, and OK alone stores the flag.
        new ShowOnceDialog("always", activity, true).showDefault(true);
        assertNull(latest().findViewById(R.id.checkbox));
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(flag("always"));
    }

    @Test
    public void rateDialogThanksOrOpensTheStore() {
        new RateDialog(activity, "com.example.app", "rated").show();
        // A low rating shows the feedback toast for a long time and stores the rated flag without
        // opening the store.
        latest().findViewById(R.id.rateButton2).performClick();
        assertEquals(activity.getString(R.string.feedback_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertTrue(flag("rated"));

        // Clearing the preferences lets the rate dialog show again.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
        new RateDialog(activity, "com.example.app", "rated").show();
        latest().findViewById(R.id.rateButton5).performClick();
        assertTrue(flag("rated"));
        // A high rating opens the store app's market URI for the package.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.app", store.getDataString());
        // without a store app the web page opens
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "Browser");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, webFilter());
        new RateDialog(activity, "com.example.app", "rated").show();
        latest().findViewById(R.id.rateButton4).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=com.example.app",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private static IntentFilter webFilter() {
        // An implicit startActivity only matches filters that include CATEGORY_DEFAULT.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        return filter;
    }

    @Test
    public void whatsNewIsShownPerVersionCodeUntilMarkedSeen() {
        WhatsNewDialog whatsNew = new WhatsNewDialog(activity);
        whatsNew.show("What's new", "OK", R.raw.whatsnew, record("ok"));
        AlertDialog dialog = latest();
        assertTrue(dialog.isShowing());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Pressing OK does not mark the notes as seen; only markSeen does.
        assertTrue(whatsNew.shouldShow());
        whatsNew.markSeen();
        assertFalse(whatsNew.shouldShow());
        whatsNew.show("What's new", "OK", R.raw.whatsnew, null);
        assertTrue(latest() == dialog);
        // shouldShow is true again once the package's version code is raised to 2.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 2;
        assertTrue(whatsNew.shouldShow());
    }

    @Test
    public void eulaAcceptedOnceOrDeclineFinishes() {
        EulaDialog eula = new EulaDialog(activity);
        final List<Boolean> shownAtAccept = new ArrayList<>();
        final EulaDialog listened = eula;
        eula.setAcceptListener(new AcceptListener() {
            public void onAccepted() {
                // The listener sees shouldShow already false, so acceptance is stored before the
                // listener runs.
                shownAtAccept.add(listened.shouldShow());
            }
        });
        eula.show();
        click(latest(), DialogInterface.BUTTON_NEGATIVE);
        // Declining finishes the activity and stores nothing, so the next show opens the dialog
        // again.
        assertTrue(activity.isFinishing());
        eula.show();
        AlertDialog dialog = latest();
        // The agreement text sits in the first child of the dialog's custom view.
        assertTrue(((TextView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getText().toString().contains("license agreement"));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("[false]", shownAtAccept.toString());
        eula.show();
        // After acceptance, show opens no new dialog.
        assertTrue(latest() == dialog);
    }

    public static class MediaProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Only call does any work. "scan_file" for an existing path returns a Bundle with a fixed
         * image URI under EXTRA_STREAM; anything else returns null.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle result = new Bundle();
            result.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/7"));
            return "scan_file".equals(method) && new File(arg).exists() ? result : null;
        }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void mediaScannerHandsPathAndUriToTheListener() throws Exception {
        // Registers the stub under the "media" authority, so the scan's calls reach it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        assertTrue(photo.createNewFile());
        final List<String> scanned = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        // reached makes onMediaScannerConnected block until onScanCompleted has run, so completion
        // has to arrive on another thread. done then shows that the outer listener got the result.
        final CountDownLatch reached = new CountDownLatch(1);
        // the scan completes on its own thread before the constructor returns
        new MediaScanner(activity, photo, new ScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                scanned.add(path + " " + uri);
                done.countDown();
            }
        }) {
            public void onMediaScannerConnected() {
                super.onMediaScannerConnected();
                // The wait is bounded at five seconds, so a scan that never completes cannot hang
                // the test.
                try { reached.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            }
            public void onScanCompleted(String path, Uri uri) {
                super.onScanCompleted(path, uri);
                reached.countDown();
            }
        };
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The listener receives the file's absolute path together with the URI the stub returned.
        assertEquals("[" + photo.getAbsolutePath() + " content://media/external/images/media/7]", scanned.toString());
    }
}
