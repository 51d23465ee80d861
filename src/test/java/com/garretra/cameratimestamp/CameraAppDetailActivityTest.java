/*
 * Drives the per-camera settings screen through Robolectric against a real StampDatabase. Each
 * test inserts a camera row, opens the screen with that row's id, and acts on its views and
 * dialogs. It then presses back and reads the row again to check what was saved. The static
 * FREE_VERSION flag is shared by everything in the process, so setup turns it off and teardown
 * turns it back on. Clicks and dialogs need the main looper idled before their effects can be
 * seen.
 */
package com.garretra.cameratimestamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.stamp.StampDatabase;

import com.garretra.cameraautotimestamp.R;
import com.garretra.cameratimestamp.model.AppConstants;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import settings.StampSettings;

@RunWith(RobolectricTestRunner.class)
public class CameraAppDetailActivityTest {

	private StampDatabase db;
	private StampSettings camera;
	/**
	 * The photo folder and the copy folder are kept apart so the test of the copy-folder rule can
	 * offer the photo folder as a wrong answer.
	 */
	private final File photos = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
	private final File copies = new File(Environment.getExternalStorageDirectory(), "Pictures/Camera_TS");

	@Before
	public void addCamera() {
		// This is a static flag read by the screen, so it must be set before any screen is opened;
		// the teardown method restores it for later tests.
		AppConstants.FREE_VERSION = false;
		photos.mkdirs();
		copies.mkdirs();
		db = new StampDatabase(RuntimeEnvironment.getApplication());
		// Each test starts with this one row, and open() passes its id to the screen.
		camera = addCamera("Camera");
	}

	@After
	public void freeVersion() {
		// This restores the free setting even if a test changed it or failed halfway.
		AppConstants.FREE_VERSION = true;
	}

	/**
	 * This inserts a complete row, with both folders, a text size, a quality and auto margin, so
	 * the screen has valid values to show; the row's id is read back from the returned object
	 * after the insert.
	 */
	private StampSettings addCamera(String name) {
		StampSettings settings = new StampSettings();
		settings.setName(name);
		settings.setDirectory(photos.getAbsolutePath());
		settings.setCopyDirectory(copies.getAbsolutePath());
		settings.setTextSize(40);
		settings.setPhotoQuality(90);
		settings.setAutoTextMargin(true);
		db.insertSettings(settings);
		return settings;
	}

	private CameraAppDetailActivity open() {
		// The screen finds its row through the cameraAppId extra; a fresh screen built this way
		// shows whatever the database holds at that moment.
		Intent intent = new Intent().putExtra("cameraAppId", camera.getId());
		return Robolectric.buildActivity(CameraAppDetailActivity.class, intent).setup().get();
	}

	private static void click(android.view.View view) {
		view.performClick();
		// Click handlers may post work or show dialogs, so the looper is drained before the test
		// looks at the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog latestDialog() {
		// Idling first lets a dialog posted by the last action be shown, so the latest dialog is
		// really the one that action opened.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void changedSettingsAreSavedOnBackAndShownOnReopen() {
		CameraAppDetailActivity screen = open();
		click(screen.findViewById(R.id.relativeLayoutName));
		AlertDialog rename = latestDialog();
		((EditText) ((ViewGroup) rename.findViewById(android.R.id.custom)).getChildAt(0)).setText("Garden");
		click(rename.getButton(AlertDialog.BUTTON_POSITIVE));
		click(screen.findViewById(R.id.radioButtonTextPositionUpperRight));
		click(screen.findViewById(R.id.switchIncludeLocation));
		click(screen.findViewById(R.id.radioButtonLocationDMS));
		((Spinner) screen.findViewById(R.id.spinnerFont)).setSelection(1);
		// Changes are written only on back, so every assertion below reads the database after this
		// call.
		screen.onBackPressed();

		StampSettings saved = db.getSettings(camera.getId());
		assertEquals("Garden", saved.getName());
		// The test expects upper right to be stored as position 3, DMS as location option 1, and
		// font index 1 as this font file name.
		assertEquals(3, saved.getStampPosition());
		assertTrue(saved.isIncludeLocation());
		assertEquals(1, saved.getLocationOption());
		assertEquals("DejaVuSerif-Bold.ttf", saved.getFontFile());
		CameraAppDetailActivity reopened = open();
		assertEquals("Garden", ((TextView) reopened.findViewById(R.id.textViewName)).getText().toString());
		assertTrue(((android.widget.RadioButton) reopened.findViewById(R.id.radioButtonTextPositionUpperRight)).isChecked());
	}

	@Test
	public void copyFolderCannotBeThePhotoFolder() {
		CameraAppDetailActivity screen = open();
		click(screen.findViewById(R.id.relativeLayoutCopyFolder));
		AlertDialog storage = latestDialog();
		((android.widget.RadioButton) storage.findViewById(R.id.radioInternalStorage)).setChecked(true);
		click(storage.findViewById(R.id.buttonOK));
		// Choosing internal storage and OK must start the folder picker; its intent is reused
		// below to deliver the picker's answers.
		Intent picker = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.garretra.middletier.ui.SelectFolderActivity", picker.getComponent().getClassName());

		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra("selectedDirectory", photos.getAbsolutePath()));
		// Offering the camera's own photo folder as the copy folder is refused with this toast,
		// and the next answer is still accepted.
		assertEquals(screen.getString(R.string.cannot_share_same_directory), ShadowToast.getTextOfLatestToast());
		File other = new File(Environment.getExternalStorageDirectory(), "Stamped");
		other.mkdirs();
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra("selectedDirectory", other.getAbsolutePath()));
		screen.onBackPressed();
		assertEquals(other.getAbsolutePath(), db.getSettings(camera.getId()).getCopyDirectory());

		camera.setDirectory(""); // a first photo folder, with no photo
		db.updateSettings(camera);
		open().onActivityResult(CameraAppDetailActivity.ALBUM_REQUEST, Activity.RESULT_OK,
				new Intent().putExtra("selectedDirectory", photos.getAbsolutePath()));
	}

	@Test
	public void dateFormatsAreCheckedAddedAndTheirDeletionResetsTheCameras() {
		StampSettings other = addCamera("Other");
		CameraAppDetailActivity screen = open();
		Spinner formats = screen.findViewById(R.id.spinnerDateFormat);
		// The last spinner entry is the one that opens the add-format dialog, not a format.
		formats.setSelection(formats.getAdapter().getCount() - 1);
		AlertDialog add = latestDialog();
		EditText format = add.findViewById(R.id.editTextDateFormat);
		format.setText("yyyy-MM-dd qq");
		click(add.findViewById(R.id.buttonOK));
		// The dialog stays open after a rejected pattern, so the same field can be corrected and
		// confirmed again.
		assertEquals(screen.getString(R.string.wrong_date_format), ShadowToast.getTextOfLatestToast());
		assertTrue(add.isShowing());
		format.setText("dd.MM.yyyy");
		click(add.findViewById(R.id.buttonOK));
		screen.onBackPressed();
		int id = db.getSettings(camera.getId()).getDateTimeFormat();
		// The test expects the first added format to get id 1000; a second camera is given the
		// same id to check that deleting the format resets every camera using it.
		assertEquals(1000, id);
		other = db.getSettings(other.getId());
		other.setDateTimeFormat(id);
		db.updateSettings(other);

		screen = open();
		formats = screen.findViewById(R.id.spinnerDateFormat);
		// The adapter row at position 14 is taken as the added format's row; its delete button
		// opens a confirm dialog.
		click(formats.getAdapter().getView(14, null, formats).findViewById(R.id.imageButtonDelete));
		click(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		screen.onBackPressed();
		// After confirming, the format list is empty and both cameras fall back to format 0.
		assertEquals(0, db.getAllDateFormats().size());
		assertEquals(0, db.getSettings(camera.getId()).getDateTimeFormat());
		assertEquals(0, db.getSettings(other.getId()).getDateTimeFormat());
	}

	@Test
	public void freeVersionDisablesPremiumSettingsUntilTrying() {
		AppConstants.FREE_VERSION = true;
		CameraAppDetailActivity screen = open();
		// In the free version the date format and font spinners start disabled.
		assertFalse(screen.findViewById(R.id.spinnerDateFormat).isEnabled());
		assertFalse(screen.findViewById(R.id.spinnerFont).isEnabled());
		click(screen.findViewById(R.id.buttonTryIt));
		click(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		// Confirming the trial writes trial mode into the camera's row, and a screen opened
		// afterwards enables the premium spinners.
		assertTrue(db.getSettings(camera.getId()).isTrialMode());
		assertTrue(open().findViewById(R.id.spinnerDateFormat).isEnabled());
	}
}
