/*
 * Robolectric tests for the folder and file pickers and for the TitleBarEmerald title bar on the
 * folder picker. Folder tests start SelectFolderActivity rooted at a.b on external storage, drive
 * it by row and button clicks, then read back the shown path, the row count and the result intent.
 * The thumbnail test swaps the AsyncTask executor for a list so that background thumbnail work
 * runs only when the test calls it, which lets it reuse a row between loading and delivery. The
 * file test gives SelectFileActivity an extension filter and its texts through extras and checks
 * the returned file path.
 */
package com.garretra.middletier.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garretra.middletier.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {

	// a dot above the folders shown
	private final File root = new File(Environment.getExternalStorageDirectory(), "a.b");

	/**
	 * Builds a new folder picker, taken through create, start and resume, rooted at root's
	 * absolute path with the showWarning extra set false.
	 */
	private Activity startFolderPicker() {
		Intent intent = new Intent().putExtra(SelectFolderActivity.EXTRA_ROOT_DIRECTORY, root.getAbsolutePath())
				.putExtra("showWarning", false);
		return Robolectric.buildActivity(SelectFolderActivity.class, intent).setup().get();
	}

	@Test
	public void folderPickerBrowsesCreatesAndReturnsFolder() throws IOException {
		new File(root, "DCIM").mkdirs();
		new File(root, "DCIM/photo.jpg").createNewFile();
		Activity picker = startFolderPicker();
		ListView list = picker.findViewById(R.id.folder_list);
		// Row 0 at the root is DCIM, its only entry; clicking it opens DCIM, whose one row is
		// photo.jpg.
		list.performItemClick(null, 0, 0);
		String dcim = new File(root, "DCIM").getAbsolutePath();
		assertEquals(dcim, ((TextView) picker.findViewById(R.id.label)).getText().toString());
		assertEquals(1, list.getAdapter().getCount());

		picker.findViewById(R.id.create_folder_button).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
		// The first child of the dialog's custom area is the name field; the name "Copies!" ends
		// up as a folder named Copies, without the exclamation mark.
		name.setText("Copies!");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(dcim, "Copies").isDirectory());
		// Two rows now: the new Copies folder and photo.jpg.
		assertEquals(2, list.getAdapter().getCount());

		// Row 0 is Copies, listed ahead of the photo, so selecting it returns that folder under
		// the "selectedDirectory" key.
		list.performItemClick(null, 0, 0);
		picker.findViewById(R.id.select_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(new File(dcim, "Copies").getAbsolutePath(),
				shadowOf(picker).getResultIntent().getStringExtra("selectedDirectory"));
	}

	@Test
	public void folderPickerThumbnailLandsOnlyOnItsOwnRow() throws IOException {
		root.mkdirs();
		new File(root, "1.jpg").createNewFile();
		new File(root, "2.jpg").createNewFile();
		List<Runnable> tasks = new ArrayList<>();
		// Queued AsyncTask work is collected here instead of run, so each thumbnail load waits
		// until the test runs it by hand.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		ListView list = startFolderPicker().findViewById(R.id.folder_list);
		// Building row 0 queues its thumbnail load, which the next line runs as the newest task.
		View row = list.getAdapter().getView(0, null, list);
		tasks.get(tasks.size() - 1).run(); // the first photo's thumbnail is read
		ImageView icon = row.findViewById(R.id.icon);
		Drawable shown = icon.getDrawable();
		list.getAdapter().getView(1, row, list); // the row is reused for the second photo before the thumbnail is set
		shadowOf(Looper.getMainLooper()).idle();
		// Idling delivers the first photo's thumbnail; the icon must still hold the drawable it
		// had before, since the row now shows the second photo.
		assertSame(shown, icon.getDrawable());
	}

	@Test
	public void filePickerShowsOnlyTheExtensionAndReturnsTheFile() throws IOException {
		File fonts = new File(root, "fonts");
		fonts.mkdirs();
		new File(fonts, "a.ttf").createNewFile();
		new File(fonts, "b.txt").createNewFile();
		// Only a.ttf matches the ttf extension, so b.txt is left out and the list has one row.
		Intent intent = new Intent().putExtra(SelectFileActivity.extraExtension, "ttf")
				.putExtra(SelectFileActivity.extraTitle, "Font").putExtra(SelectFileActivity.extraSelectText, "Use")
				.putExtra(SelectFileActivity.extraCancelText, "Back")
				.putExtra(SelectFileActivity.extraRootDirectory, fonts.getAbsolutePath());
		Activity picker = Robolectric.buildActivity(SelectFileActivity.class, intent).setup().get();
		assertEquals("Font", ((TextView) picker.findViewById(R.id.title_text)).getText().toString());
		ListView list = picker.findViewById(R.id.file_list);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		picker.findViewById(R.id.select_button).performClick();
		assertEquals(new File(fonts, "a.ttf").getAbsolutePath(),
				shadowOf(picker).getResultIntent().getStringExtra(SelectFileActivity.extraSelectedFile));
	}

	@Test
	public void titleBarTakesTitleAndIconFromTheLayout() {
		Activity picker = startFolderPicker();
		// The activity's content view is a LinearLayout whose first child is the title bar.
		LinearLayout content = (LinearLayout) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		TitleBarEmerald titleBar = (TitleBarEmerald) content.getChildAt(0);
		assertEquals(picker.getString(R.string.select_directory), titleBar.getTitle().getText().toString());
		// Both the title, from the select_directory string, and the icon drawable come from the
		// layout.
		assertNotNull(titleBar.getIcon().getDrawable());
		// No assertion follows; the test only requires that setting the icon by name does not
		// throw.
		titleBar.setIconSrc("placeholder_icon");
	}
}
