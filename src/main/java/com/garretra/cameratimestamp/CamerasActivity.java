/*
 * Lists the saved stamping settings (one per photo folder), lets the user pick one to stamp, view,
 * edit or delete, and stamps the chosen photos on a worker thread. A tap on a row opens a menu.
 * The manual timestamp entry collects extra text and date options, saves them, and starts
 * SelectPhotosActivity for a result. onActivityResult either inserts settings for a newly chosen
 * folder or starts the worker, which stamps each photo through PhotoStamper, retries failures, and
 * sends progress and completion messages to a static Handler that fills the progress dialog. The
 * dialog views, the error lists, the cancel flag and the current instance are static, so
 * showProgressDialog must run before the worker sends its first message.
 */
package com.garretra.cameratimestamp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AlertDialog;
import android.support.v4.provider.DocumentFile;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garretra.cameratimestamp.model.AppConstants;
import settings.StampSettings;
import app.stamp.StampDatabase;
import app.stamp.PhotoStamper;
import app.stamp.StampText;
import resources.ResourceStrings;
import app.ui.dialogs.MessageDialogs;
import app.ui.dialogs.AlertFactory;
import app.ui.dialogs.ScanCompletedListener;
import app.ui.dialogs.MediaScanner;
import app.ui.dialogs.WhatsNewDialog;
import ads.AdHelper;
import app.util.DialogUtils;
import app.util.MediaFileUtils;
import app.util.BitmapUtils;
import app.util.DebugLog;
import app.util.Prefs;
import app.util.StringUtils;
import app.util.FontCache;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements ScanCompletedListener so each MediaScanner it creates can call back into
 * onScanCompleted, which opens the scanned image.
 */
public class CamerasActivity extends AAActivity implements
		ScanCompletedListener {
	/**
	 * Set in onCreate. The static handler and the worker thread reach the live activity through
	 * it, for example to read the copy directory of the selected settings or to show the ad.
	 */
	public static CamerasActivity instance;
	/**
	 * Edge size in pixels passed to BitmapUtils.decodeThumbnail. onCreate replaces the default
	 * with 50dp converted to pixels before the first reloadCameraApps.
	 */
	public static int thumbnailSize = 96;
	private static String logTag = "CamerasActivity2";
	/**
	 * Request code for SelectPhotosActivity; onActivityResult matches it to start stamping.
	 */
	private static int selectPhotosRequestCode = 1001;
	/**
	 * Message what codes sent from the worker to progressHandler: per-file progress and end of
	 * run.
	 */
	private static int MSG_PROGRESS = 0;
	private static int MSG_DONE = 1;
	/**
	 * Set by the cancel button and reset to false before each run. The worker checks it at the
	 * start of each image and stops; the handler drops every message once it is true.
	 */
	private static boolean cancelled;
	/**
	 * Progress views bound by showProgressDialog. The handler writes to whichever dialog was built
	 * last.
	 */
	private static ProgressBar progressBar;
	private static TextView progressTextView;
	/**
	 * Runs the worker's messages. MSG_PROGRESS carries "progress" (percent) and "progressFile"
	 * (one status line); the text view is replaced by that line and then the percent string with
	 * "xxxxx" substituted, so only the latest file is shown.
	 */
	private static Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_PROGRESS) {				
				if (cancelled){
					return;
				}
				try{
					Bundle msgBundle = msg.getData();
					int pct = msgBundle.getInt("progress");
					progressBar.setProgress(pct);
					progressTextView.setText(msgBundle.getString("progressFile"));
					progressTextView.append(ResourceStrings.getString(R.string.pct_complete).replace("xxxxx", pct + ""));
				}catch(Exception e){
					e.printStackTrace();
				}
			} else if (msg.what == MSG_DONE) {
				if (cancelled){
					return;
				}
				try {
					if (errors.size() == 0){
						progressTextView.setText(ResourceStrings.getString(R.string.pct_complete).replace("xxxxx", "100") + "\n\n");
						progressTextView.append(ResourceStrings.getString(R.string.files_saved_in).replace("xxxxx", instance.selectedCameraApp.getCopyDirectory()));
						
						//mark success
						StampDatabase appDao  =  new StampDatabase(appContext);
						// The key is written only when it has no value yet, so it records the
						// outcome of the first finished run, and later runs leave it as is.
						if (appDao.getValue(firstTimeProcessFailedKey) == null){
							appDao.setValue(firstTimeProcessFailedKey, "false");
						}
					}else{
						progressTextView.setText("");
						for (int i = 0; i < errors.size(); i++){
							progressTextView.append(errors.get(i)+ "\n");
						}	
						
						//mark error
						StampDatabase appDao  =  new StampDatabase(appContext);
						if (appDao.getValue(firstTimeProcessFailedKey) == null){
							appDao.setValue(firstTimeProcessFailedKey, "true");
						}
					}
					// On errors the view and compare buttons are hidden and the report button
					// shown. On success the report button is hidden and compare shown, while the
					// view button keeps its layout visibility.
					resultLayout.setVisibility(View.VISIBLE);	
					if (errors.size() > 0){
						viewPhotoButton.setVisibility(View.GONE);
						comparePhotosButton.setVisibility(View.GONE);
						reportErrorButton.setVisibility(View.VISIBLE);
					}else{
						reportErrorButton.setVisibility(View.GONE);
						comparePhotosButton.setVisibility(View.VISIBLE);
						//Free version show ad
						if (AppConstants.FREE_VERSION && AdHelper.shouldShowAd()){
							instance.adView.show();
							AdHelper.setShouldShowAd(false);
						}
					}
					// The run has ended, so cancel is hidden and only the result buttons remain.
					cancelButton.setVisibility(View.GONE);					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * Dialog returned by DialogUtils for the current run. The OK, cancel, view and compare buttons
	 * all dismiss it only while it is showing.
	 */
	private static AlertDialog progressDialog;
	private static Button okButton;
	private static LinearLayout resultLayout;
	private static Button viewPhotoButton;
	private static Button cancelButton;
	private static Button comparePhotosButton;
	private static Button reportErrorButton;
	/**
	 * Paths returned by SelectPhotosActivity, either in the result extras or from its static
	 * field.
	 */
	private ArrayList<String> selectedImages;
	/**
	 * Filled in step by the worker: index i of processedPaths is the stamped output of
	 * originalPaths index i, which the compare button relies on.
	 */
	private ArrayList<String> processedPaths;
	private ArrayList<String> originalPaths;
	private static Context appContext;
	/**
	 * One message per failed photo, shown by the handler and counted in the report mail. Replaced
	 * by a new list at the start of each run.
	 */
	private static ArrayList<String> errors;
	/**
	 * Unique result.toString() values of failures, so the report lists each kind of error once.
	 */
	private static ArrayList<String> distinctErrors;
	private ListView cameraAppList;
	private TextView introTextView;
	/**
	 * Loaded by reloadCameraApps. In the free version it is cut down to the first entry.
	 */
	private ArrayList<StampSettings> cameraApps;
	/**
	 * Set by a row tap, or restored from the "appId" preference in onActivityResult when the
	 * activity was rebuilt while photos were being chosen.
	 */
	private StampSettings selectedCameraApp;
	private static int pendingRequestCode = 1032;
	/**
	 * Latest MediaScanner. Each loading dialog's cancel listener disconnects it if it is still
	 * connected.
	 */
	private MediaScanner galleryDialog;
	/**
	 * Floor applied to the stored stamp count in getRemainingFreeStamps.
	 */
	private static int minStampedCount = 0;
	private AdView adView;
	/**
	 * Captured when the manual dialog is confirmed. A null customDate means this instance never
	 * ran that dialog, which makes onActivityResult read both values back from preferences.
	 */
	private boolean overwriteDate = false;
	private String customDate = null;
	/**
	 * Set by the extra text checkbox, the text watcher and a note pick. The settings are written
	 * to the database on OK only when it is true.
	 */
	private boolean settingsChanged = false;
	/**
	 * Terminator written after every note in the notes file; loadNotes splits on it.
	 */
	private static String NOTE_SEPARATOR = "[br/]";
	/**
	 * Database keys for first-run outcome flags; firstTimeProcessFailedKey is written by the
	 * MSG_DONE branch.
	 */
	public static String firstTimeSetupFailedKey = "FIRST_TIME_SETUP_FAILED";
	public static String firstTimeProcessFailedKey = "FIRST_TIME_PROCESS_FAILED";

	/**
	 * Shared expand state of the notes list, updated by the toggle button, the text watcher, a
	 * note pick and the note delete action.
	 */
	private boolean notesExpanded = false;

	/**
	 * Bound to the thread that constructs the activity. The worker posts the trial-end alert
	 * through it because it must not touch views itself.
	 */
	final Handler uiHandler = new Handler();

	/**
	 * Clears the temp directory, reloads all settings from the database, refreshes thumbnails, and
	 * rebuilds the list adapter and its row menu. Called from onCreate, onRestart, and after
	 * settings are inserted or deleted.
	 */
	private void reloadCameraApps() {

		// Files are deleted before the directory because File.delete only removes an empty
		// directory. Only entries directly inside are removed.
		File dir = new File(AppConstants.TEMP_DIR);
		if (dir.exists()){
			File[] expiredFiles = dir.listFiles();
			if (expiredFiles != null){
				for (int i=0; i<expiredFiles.length; i++){
					expiredFiles[i].delete();
				}
			}
			dir.delete();
		}	
		
		cameraApps = new StampDatabase(this).getAllSettings();
		
		// Free version: only the first settings entry is kept, and unless it is in trial mode its
		// free limits are applied to the loaded copy.
		if (AppConstants.FREE_VERSION){
			if (cameraApps.size() >= 1){
				StampSettings cameraApp = cameraApps.get(0);
				cameraApps.clear();
				cameraApps.add(cameraApp);					
			if (!cameraApp.isTrialMode()){					
				cameraApp.applyFreeVersionLimits();					
			}
			}
		}
		
		for (int i = 0; i < cameraApps.size(); i++) {
			StampSettings app = cameraApps.get(i);			

			// Settings with a non-empty package name are converted once: the name is cleared, the
			// thumbnail is set to the directory's newest JPEG or to "", and the row is saved.
			if (!app.getPackageName().equals("")){
				app.setPackageName("");
				File newestPhoto = MediaFileUtils.getNewestJpeg(new File(app.getDirectory()));
				if (newestPhoto != null){
					app.setThumbnailPath(newestPhoto.getAbsolutePath());					
				}else{
					app.setThumbnailPath("");
				}				
				new StampDatabase(this).updateSettings(app);
			}
			File newThumbnailFile = new File(app.getThumbnailPath());
			File newestPhoto = MediaFileUtils.getNewestJpeg(new File(app.getDirectory()));
			if (newestPhoto != null) {
				// The stored thumbnail path is replaced and saved when a newer JPEG exists or the
				// stored file is gone. For example, a stored ".../a.jpg" with a newer ".../b.jpg"
				// present becomes b.jpg.
				if (!newestPhoto.getAbsolutePath().equals(newThumbnailFile.getAbsolutePath()) || !newThumbnailFile.exists()){
					app.setThumbnailPath(newestPhoto.getAbsolutePath());
					new StampDatabase(this).updateSettings(app);
					newThumbnailFile = newestPhoto;
				}
				// A folder with no JPEG gets a null thumbnail, which CameraAppAdapter shows as the
				// grey placeholder.
				if (newThumbnailFile.exists()) {
					Bitmap thumbnailBitmap = BitmapUtils.decodeThumbnail(app.getThumbnailPath(), thumbnailSize);
					app.setThumbnail(thumbnailBitmap);
				}
			} else {
				app.setThumbnail(null);
			}

		}

		cameraAppList = (ListView) findViewById(R.id.listViewCameraApps);
		CameraAppAdapter adapter = new CameraAppAdapter();
		cameraAppList.setAdapter(adapter);
		// The intro text is visible only when no settings exist.
		if (cameraApps.size() > 0) {
			introTextView = (TextView) findViewById(R.id.textViewIntro);
			introTextView.setVisibility(View.GONE);
		} else {
			introTextView = (TextView) findViewById(R.id.textViewIntro);
			introTextView.setVisibility(View.VISIBLE);
		}

		// A row tap remembers the tapped settings in selectedCameraApp, which every menu action
		// and onActivityResult read, and opens the menu dialog built from MenuAdapter.
		cameraAppList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				selectedCameraApp = CamerasActivity.this.cameraApps.get(position);
				View menuView = View
						.inflate(CamerasActivity.this, R.layout.menu_list, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						CamerasActivity.this);
				builder.setCancelable(true);
				if (menuView != null) {
					builder.setView(menuView);
				}
				final AlertDialog menuDialog = builder.create();

				ListView menuList = (ListView) menuView
						.findViewById(R.id.listViewMenu);
				menuList.setAdapter(new MenuAdapter());

				menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int pos, long arg3) {
						menuDialog.dismiss();
						// Positions match MenuAdapter's rows: 0 manual stamp, 1 stamped copies, 2
						// originals, 3 settings screen, 4 delete, 5 upgrade (free version only).
						switch (pos) {
						case 0:
							// The break inside the braces leaves the switch, so an empty directory
							// shows the error and skips the dialog.
							if (selectedCameraApp.getDirectory().equals("")) {
								{
									showDirectoryNotSetError();
									break;
								}
							}
							showManualTimestampDialog(selectedCameraApp);
							break;
						case 1:
							if (selectedCameraApp.getDirectory().equals("")) {
								{
									showDirectoryNotSetError();
									break;
								}
							}
							
							// The newest copy is handed to MediaScanner, whose completion calls
							// onScanCompleted to hide the loading dialog and open the image.
							// Cancelling the loading dialog disconnects the scanner instead.
							File newestCopy = MediaFileUtils.getNewestJpeg(new File(selectedCameraApp.getCopyDirectory()));
							
							if (newestCopy != null) {
								showLoading(true, new DialogInterface.OnCancelListener(){										
									@Override
									public void onCancel(DialogInterface arg0) {
										hideLoading();
										if (galleryDialog != null && galleryDialog.isConnected()){
											galleryDialog.disconnect();
										}
									}										
								});
								galleryDialog = new MediaScanner(
										CamerasActivity.this, newestCopy, CamerasActivity.this
										);
							} else {
								// No JPEG in the copy directory: a toast names the directory in
								// place of "xxxxx".
								Toast.makeText(
										CamerasActivity.this,
										ResourceStrings.getString(R.string.empty_gallery).replace("xxxxx", selectedCameraApp.getCopyDirectory()),
										Toast.LENGTH_SHORT).show();
							}
							break;

						case 2:
							if (selectedCameraApp.getDirectory().equals("")) {{
									showDirectoryNotSetError();
									break;
								}
							}
							// Same flow as the copies entry, but on the source directory.
							File newestPhoto = MediaFileUtils.getNewestJpeg(new File(
									selectedCameraApp.getDirectory()));
							
							if (newestPhoto != null) {
								showLoading(true, new DialogInterface.OnCancelListener(){										
									@Override
									public void onCancel(DialogInterface arg0) {
										hideLoading();
										if (galleryDialog != null && galleryDialog.isConnected()){
											galleryDialog.disconnect();
										}
									}										
								});
								galleryDialog = new MediaScanner(
										CamerasActivity.this, newestPhoto, CamerasActivity.this
										);
							} else {
								Toast.makeText(
										CamerasActivity.this,
										ResourceStrings.getString(R.string.empty_gallery).replace("xxxxx", selectedCameraApp.getDirectory()),
										Toast.LENGTH_SHORT).show();
							}
							break;

						case 3:
							Intent intent = new Intent(getBaseContext(), CameraAppDetailActivity.class);
							intent.putExtra("cameraAppId", selectedCameraApp.getId());
							startActivity(intent);
							break;

						case 4:
							// Confirm dialog: OK deletes the settings by id and reloads the list;
							// cancel does nothing.
							DialogUtils.showDialogWithButtons(
									CamerasActivity.this, 
									ResourceStrings.getString(R.string.delete),
									ResourceStrings.getString(R.string.delete_settings).replace("xxxxx", selectedCameraApp.getName()),
									ResourceStrings.getString(android.R.string.ok),
									ResourceStrings.getString(android.R.string.cancel),
									null,
									Integer.MIN_VALUE,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											new StampDatabase(CamerasActivity.this)
													.deleteSettings(selectedCameraApp.getId());
											reloadCameraApps();
										}
									}, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
										}
									});

							break;
							
						case 5:
							// Tries the store app's market URI first and falls back to the web
							// store page when no activity handles it.
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri
										.parse("market://details?id="
												+ "com.garretra.cameratimestamp.pro")));
							} catch (ActivityNotFoundException anfe) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri
										.parse("http://play.google.com/store/apps/details?id="
												+ "com.garretra.cameratimestamp.pro")));
							}
							break;
						default:
							break;
						}
					}
				});
				menuDialog.show();
			}
		});
	}

	private AlertDialog loadingDialog;

	/**
	 * Replaces loadingDialog on each call, so hideLoading dismisses only the latest one.
	 */
	private void showLoading(boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		loadingDialog = new AlertDialog.Builder(this).setView(new ProgressBar(this)).setCancelable(cancelable).create();
		loadingDialog.setOnCancelListener(cancelListener);
		loadingDialog.show();
	}

	/**
	 * Called from onStop, from onScanCompleted and from each loading dialog's cancel listener.
	 */
	private void hideLoading() {
		DialogUtils.dismissSafely(loadingDialog);
	}

	/**
	 * Error dialog with a single OK button whose listener does nothing.
	 */
	private void showDirectoryNotSetError() {
		DialogUtils.showDialogWithButtons(
				this, 
				ResourceStrings.getString(R.string.error),
				ResourceStrings.getString(R.string.photo_directory_not_set),
				ResourceStrings.getString(android.R.string.ok),
				null,
				null,
				Integer.MIN_VALUE,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
					}
				}, null);
	}
	/**
	 * Converts the line-based old notes file: each line is written to the new file followed by
	 * NOTE_SEPARATOR, then the old file is deleted. For example, lines "a" and "b" become
	 * "a[br/]b[br/]". FileWriter truncates any existing new file, and an IOException reaches
	 * loadNotes, which shows it.
	 */
	private void migrateNotesFile() throws IOException{		
		File oldNotesFile = new File(AppConstants.OLD_NOTES_FILE);
		BufferedReader reader = new BufferedReader(new FileReader(AppConstants.OLD_NOTES_FILE));
		BufferedWriter writer = new BufferedWriter(new FileWriter(AppConstants.NOTES_FILE));
		String line;			
		while ((line = reader.readLine()) != null) {				
			writer.write(line);
			writer.write(NOTE_SEPARATOR);					
		}					
		reader.close();
		writer.flush();
		writer.close();
		oldNotesFile.delete();
	}
	
	/**
	 * Returns the saved notes sorted. With neither file present the result is empty; an old file
	 * is migrated first. Text after the last separator is ignored and empty pieces are skipped, so
	 * "b[br/][br/]a[br/]" yields ["a", "b"].
	 */
	private List<String> loadNotes() {
		List<String> notes = new ArrayList<String>();
		try {			
			File oldNotesFile = new File(AppConstants.OLD_NOTES_FILE);
			File notesFile = new File(AppConstants.NOTES_FILE);			
			if (!oldNotesFile.exists() && !notesFile.exists()) {
				return notes;
			}else{
				if (oldNotesFile.exists()){
					migrateNotesFile();					
				}
			}

			String savedNotes  = MediaFileUtils.readFile(AppConstants.NOTES_FILE);
			int pos  = savedNotes.indexOf(NOTE_SEPARATOR);
			while (pos >= 0){
				String note  = savedNotes.substring(0, pos);
				savedNotes  = savedNotes.substring(pos+NOTE_SEPARATOR.length());
				if (!StringUtils.isEmpty(note)){
				   notes.add(note);
				}
				pos  = savedNotes.indexOf(NOTE_SEPARATOR);
			}
			Collections.sort(notes);
		} catch (Exception ie) {
			Toast.makeText(CamerasActivity.this,
					ie.getMessage(), Toast.LENGTH_LONG).show();
		}
		return notes;
	}
		
	/**
	 * Free stamps left out of 5. The stored count is floored by minStampedCount, and the result
	 * never drops below 0: a stored "3" gives 2, and "7" gives 0. A non-numeric stored value makes
	 * Integer.parseInt throw.
	 */
	public static int getRemainingFreeStamps(Context context) {

		String stampedCountStr = Prefs
				.getPref(context, "NUM_PICS_STAMPED", "");
		int stampedCount = 0;

		if (!StringUtils.isEmpty(stampedCountStr)) {
			stampedCount = Integer.parseInt(stampedCountStr);
		}
		stampedCount = Math.max(stampedCount, minStampedCount);
		return Math.max(5 - stampedCount, 0);
	}

	/**
	 * Adds newStamps to the stored count, writes it back as a string, and returns the new total.
	 * The worker calls it once per successful photo in trial mode.
	 */
	public static int addStampedCount(Context context, int newStamps) {
		String stampedCountStr = Prefs.getPref(
				context, "NUM_PICS_STAMPED", "");
		int stampedCount = 0;

		if (!StringUtils.isEmpty(stampedCountStr)) {
			stampedCount = Integer.parseInt(stampedCountStr);
		}
		stampedCount = stampedCount + newStamps;
		Prefs.setPref(context, "NUM_PICS_STAMPED",
				stampedCount + "");
		return stampedCount;
	}

	/**
	 * Builds the manual stamping options dialog around cameraApp, binding extra text, notes and
	 * date options. On OK it checks that the target is writable, saves the changes, stores the
	 * options in preferences, and starts SelectPhotosActivity.
	 */
	private void showManualTimestampDialog(final StampSettings cameraApp) {
		View timestampOptionsView = View.inflate(this,
				R.layout.manul_timestamp_options, null);
		final RadioButton showAllRadio = (RadioButton) timestampOptionsView
				.findViewById(R.id.radioShowAll);
		final CheckBox checkBoxOverwriteDt = (CheckBox) timestampOptionsView
				.findViewById(R.id.checkBoxOverwriteDate);
		final EditText dateTimeEditText = (EditText) timestampOptionsView
				.findViewById(R.id.editTextDateTime);

		final CheckBox extraTextCheckBox = (CheckBox) timestampOptionsView
				.findViewById(R.id.checkBoxExtraText);
		final EditText extraText = (EditText) timestampOptionsView
				.findViewById(R.id.editTextExtraText);
		final ImageButton notesButton = (ImageButton) timestampOptionsView
				.findViewById(R.id.imageButtonNotes);
		final ListView notesList = (ListView) timestampOptionsView
				.findViewById(R.id.listViewNotes);

		// Notes are reloaded each time the dialog opens. Picking one sets the extra text, which
		// also triggers the text watcher below.
		final List<String> notes = loadNotes();
		if (notes.size() > 0) {
			notesList.setAdapter(new NoteAdapter(notes, notesList, notesButton));
			notesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					extraText.setText(notes.get(position));
					notesList.setVisibility(View.GONE);
					notesButton.setImageResource(R.drawable.ic_extend);
					notesExpanded = false;
					settingsChanged = true;
				}
			});
			// The notes list starts hidden; the notes button toggles it.
			notesList.setVisibility(View.GONE);
		}
		notesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!notesExpanded) {
					notesList.setVisibility(View.VISIBLE);
					notesButton.setImageResource(R.drawable.ic_hide);
					notesExpanded = true;
				} else {
					notesList.setVisibility(View.GONE);
					notesButton.setImageResource(R.drawable.ic_extend);
					notesExpanded = false;
				}
			}
		});

		if (notes.size() == 0) {
			notesButton.setVisibility(View.GONE);
		}

		// Reset before the checkbox listener is attached. setChecked below calls that listener
		// only if it changes the box state.
		settingsChanged = false;
		extraTextCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						cameraApp.setIncludeExtraText(isChecked);
						settingsChanged = true;
					}
				});
		extraTextCheckBox.setChecked(cameraApp.isIncludeExtraText());
		String existingText = cameraApp.getExtraText();

		if (existingText != null) {
			// The stored text is set before the TextWatcher is added, so loading it does not mark
			// the settings as changed.
			extraText.setText(existingText);
		}

		extraText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String extraTextValue = extraText.getText().toString();
				cameraApp.setExtraText(extraTextValue);
				notesList.setVisibility(View.GONE);
				notesButton.setImageResource(R.drawable.ic_extend);
				notesExpanded = false;
				settingsChanged = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		
		// Free version outside trial mode: extra text cannot be edited or toggled.
		if (AppConstants.FREE_VERSION && !cameraApp.isTrialMode()){
			extraTextCheckBox.setEnabled(false);
			extraText.setEnabled(false);
		}

		DialogUtils.showDialogWithButtons(
				this, 
				ResourceStrings.getString(R.string.manual_timestamp),
				null,
				ResourceStrings.getString(android.R.string.ok),
				null,
				timestampOptionsView,
				Integer.MIN_VALUE,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Settings that use a directory URI need an existing, writable document
						// tree; others need the copy directory to exist and be writable. On
						// failure the detail screen opens for that settings id and stamping does
						// not start.
						File copyDirectory = new File(cameraApp.getCopyDirectory());
						if (cameraApp.isUseDirectoryUri()) {							
							DocumentFile picDir = DocumentFile
									.fromTreeUri(appContext, Uri.parse(cameraApp.getDirectoryUri()));
							if (!picDir.exists() || !picDir.canWrite()) {
								Intent intent = new Intent(
										getBaseContext(),
										CameraAppDetailActivity.class);
								intent.putExtra("cameraAppId", cameraApp.getId());
								startActivity(intent);
								return;
							}
						} else if (!copyDirectory.exists()
								|| !copyDirectory.canWrite()) {
							Intent intent = new Intent(getBaseContext(),
									CameraAppDetailActivity.class);
							intent.putExtra("cameraAppId", cameraApp.getId());
							startActivity(intent);
							return;
						}
						
						if (settingsChanged)
							new StampDatabase(
									CamerasActivity.this)
									.updateSettings(cameraApp);
						
						// The current extra text is added to the notes once, and notes are saved
						// on every OK even when unchanged.
						if (!StringUtils.isEmpty(cameraApp.getExtraText())
								&& !notes.contains(cameraApp.getExtraText())) {
							notes.add(cameraApp.getExtraText());
						}

						saveNotes(notes);
						// The date options are kept in fields and, below, also in preferences, so
						// onActivityResult can rebuild them if the activity was recreated while
						// SelectPhotosActivity was open.
						overwriteDate = checkBoxOverwriteDt.isChecked();
						customDate = "";
						try {
							customDate = dateTimeEditText.getText()
									.toString();
						} catch (Exception e) {
							// A failure reading the field leaves customDate as an empty string
							// rather than null.
							customDate = "";
						}
						Intent intent = new Intent(getBaseContext(),
								SelectPhotosActivity.class);
						intent.putExtra("directory", cameraApp.getDirectory());
						intent.putExtra("copyDirectory", cameraApp.getCopyDirectory());

						// The "show all" radio choice is passed to SelectPhotosActivity as
						// "showAllPhotos".
						boolean showAllEnabled = showAllRadio.isChecked();

						intent.putExtra("showAllPhotos", showAllEnabled);
						CamerasActivity.this.startActivityForResult(intent, selectPhotosRequestCode);
						boolean alwaysFinishActivities = Prefs
								.isAlwaysFinishActivities(CamerasActivity.this);
						// The settings id is saved so onActivityResult can reload
						// selectedCameraApp if the field was lost.
						Prefs.setPref(CamerasActivity.this, "appId", cameraApp.getId() + "");
						Prefs.setPref(CamerasActivity.this, "overwriteDate", overwriteDate + "");
						Prefs.setPref(CamerasActivity.this, "customDate", customDate);
					
						DebugLog.log(logTag, "getAlwaysFinishActivitiesSetting = "
								+ alwaysFinishActivities);
						DebugLog.log(logTag, "customDate = " + customDate
								+ " overwriteDate = " + overwriteDate);
					}
				}, null);
	}

	/**
	 * Recreates the notes file, creating its parent directories first, with every note followed by
	 * NOTE_SEPARATOR. FileWriter truncates, so deleted notes disappear from the file. A failure is
	 * shown as a toast.
	 */
	private void saveNotes(List<String> notes) {
		try {
			new File(AppConstants.NOTES_FILE).getParentFile().mkdirs();
			BufferedWriter writer = new BufferedWriter(new FileWriter(AppConstants.NOTES_FILE));
			for (int i = 0; i < notes.size(); i++) {
				writer.write(notes.get(i) + NOTE_SEPARATOR);
			}
			writer.flush();
			writer.close();
		} catch (Exception ex) {
			Toast.makeText(CamerasActivity.this,
					ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
		@Override
	public void onScanCompleted(String fileName, Uri uri){
		hideLoading();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "image/*");
		startActivity(intent);
	}
	
	@Override
	  public void finish() {      
	      super.finish();
	  }
	
	/**
	 * Menu rows for a settings entry. The row order must match the switch in reloadCameraApps'
	 * item click handler, and the free version adds a sixth upgrade row.
	 */
	private class MenuAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public MenuAdapter() {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			if (AppConstants.FREE_VERSION){
				return 6;
			}else{
				return 5;
			}			
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated for each position, and its icon view is hidden for every row.
			View menu = inflater.inflate(R.layout.menu_item2, null);
			ImageView imageView = (ImageView) menu.findViewById(R.id.imageMenu);
			imageView.setVisibility(View.GONE);
			TextView txtView = (TextView) menu.findViewById(R.id.textViewName);

			if (AppConstants.FREE_VERSION){
				switch (position) {
				case 0:
					txtView.setText(ResourceStrings.getString(R.string.manual_timestamp));
					break;
				case 1:
					txtView.setText(ResourceStrings.getString(R.string.view_pictures));
					break;
				case 2:
					txtView.setText(ResourceStrings.getString(R.string.view_original_pictures));
					break;
				case 3:
					txtView.setText(ResourceStrings.getString(R.string.settings));
					break;
				case 4:
					txtView.setText(ResourceStrings.getString(R.string.delete));
					imageView.setImageResource(R.drawable.ic_delete);
					break;
				case 5:
					txtView.setText(ResourceStrings.getString(R.string.upgrade));
					break;
				}
			}else{
				switch (position) {
				case 0:
					txtView.setText(ResourceStrings.getString(R.string.manual_timestamp));
					break;
				case 1:
					txtView.setText(ResourceStrings.getString(R.string.view_pictures));
					break;
				case 2:
					txtView.setText(ResourceStrings.getString(R.string.view_original_pictures));
					break;
				case 3:
					txtView.setText(ResourceStrings.getString(R.string.settings));
					break;
				case 4:
					txtView.setText(ResourceStrings.getString(R.string.delete));
					break;
				}
			}
			return menu;
		}
	}

	/**
	 * Rows for cameraApps, reusing convertView when given. The name gets a trailing "*" while
	 * setup is not completed, and a null thumbnail shows the grey drawable.
	 */
	public class CameraAppAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public CameraAppAdapter() {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return cameraApps.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item = convertView;
				if (item == null){
					item = inflater.inflate(R.layout.camera_app_item, null);
				}
				ImageView imageView = (ImageView) item
						.findViewById(R.id.imageButtonApp);
				StampSettings cameraApp = cameraApps.get(position);
				if (cameraApp.getThumbnail() != null) {
					imageView.setImageBitmap(cameraApp.getThumbnail());
				} else {
					imageView.setImageResource(R.drawable.grey);
				}
		
				TextView textView = (TextView) item
						.findViewById(R.id.textViewAppName);
				if (cameraApp.isSetUpCompleted()){
					textView.setText(cameraApp.getName());
				}else{
					textView.setText(cameraApp.getName() + "*");
				}

			return item;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CameraAppDetailActivity.ALBUM_REQUEST) {
			if (resultCode == RESULT_OK) {
				// Extras are read without a null check, so a RESULT_OK from the album picker must
				// carry "selectedDirectory".
				Bundle b = data.getExtras();
				String selectedDirectory = (String) b
						.get("selectedDirectory");

				if (StringUtils.isEmpty(selectedDirectory)) {
					Toast.makeText(CamerasActivity.this,
							ResourceStrings.getString(R.string.no_directory_selected),
							Toast.LENGTH_LONG).show();
					return;
				}

				StampDatabase cameraAppDao = new StampDatabase(this);
				StampSettings cameraApp = new StampSettings();
				// The name comes from the folder: "/storage/DCIM/Camera" gives name "Camera" and
				// copy directory PHOTO_COPIES_DIR + "/Camera_TS", created when missing.
				cameraApp.setName(new File(selectedDirectory).getName());
				cameraApp.setThumbnailPath("");
				cameraApp.setPackageName("");
				File newestPhoto = MediaFileUtils.getNewestJpeg(new File(selectedDirectory));
				if (newestPhoto != null) {
					cameraApp.setThumbnailPath(newestPhoto.getAbsolutePath());
				} else {
					cameraApp.setThumbnailPath("");
				}
				cameraApp.setDirectory(selectedDirectory);
				File copyDir = new File(selectedDirectory);
				File newDir = new File(AppConstants.PHOTO_COPIES_DIR + '/'
						+ copyDir.getName() + "_TS");
				if (!newDir.exists()) {
					newDir.mkdirs();
				}
				cameraApp.setCopyDirectory(newDir.getAbsolutePath());
				cameraApp.setTurnedOn(true);				
				cameraApp.setUseDirectoryUri(false);
				// The new entry takes the current maximum display order from the database.
				int maxDisplayOrderId = cameraAppDao.getMaxDisplayOrder();
				cameraApp.setDisplayOrder(maxDisplayOrderId);

				cameraAppDao.insertSettings(cameraApp);
				reloadCameraApps();
			}
		} else if (requestCode == selectPhotosRequestCode) {
			if (resultCode == RESULT_OK) {
				// Rebuilt activity: the settings are reloaded by the id that the manual dialog
				// stored in "appId".
				if (this.selectedCameraApp == null) {
					int appId = Integer.parseInt(Prefs.getPref(
							CamerasActivity.this, "appId", ""));
					this.selectedCameraApp = new StampDatabase(CamerasActivity.this).getSettings(appId);
					DebugLog.log(logTag, "cameraApp == null");
				}
				// customDate is still null when the dialog ran in an earlier instance, so both
				// date options are read back from the preferences written on OK.
				if (customDate == null) {
					customDate = Prefs.getPref(
							CamerasActivity.this, "customDate", "");
					String overwriteDateStr = Prefs.getPref(
							CamerasActivity.this, "overwriteDate", "");
					overwriteDate = Boolean.parseBoolean(overwriteDateStr);
					DebugLog.log(logTag, "customDate = " + customDate
							+ " overwriteDate = " + overwriteDateStr
							+ " overwriteDate2 = " + overwriteDate);
				}
				selectedCameraApp.setOverwriteDate(overwriteDate);
				selectedCameraApp.setCustomDate(customDate);
				
				// Paths come from the result extras when present, otherwise from
				// SelectPhotosActivity's static list.
				if (data.getExtras() != null) {	
					Bundle b = data.getExtras();
					selectedImages = (ArrayList<String>) b
							.get("selectedImages");
				} else {
					selectedImages = SelectPhotosActivity.selectedImages;
				}				
				
				if (selectedImages != null && selectedImages.size() > 0) {
					Toast.makeText(
							CamerasActivity.this,
							ResourceStrings.getString(R.string.files_selected).replace("xxxxx", selectedImages.size() + ""),
							Toast.LENGTH_SHORT).show();
					cancelled = false;
					
					// The dialog is built before the worker starts because the handler writes into
					// its static views.
					showProgressDialog();

					// Stamps every selected photo off the UI thread and reports to
					// progressHandler: one MSG_PROGRESS per non-blank path and one MSG_DONE at the
					// end unless cancelled.
					Thread t = new Thread("Add Timestamp Thread") {
						@Override
						public void run() {

							// The font is loaded once per run, with the default typeface as
							// fallback.
							Typeface typeface  = FontCache.loadAssetFont(getAssets(), selectedCameraApp.getFontFile(), Typeface.DEFAULT);

							int selectedImagesCount = selectedImages.size();
							// New lists for each run. The static ones are read afterwards by the
							// handler and by the report button.
							errors = new ArrayList<String>();
							distinctErrors = new ArrayList<String>();
							processedPaths = new ArrayList<String>();
							originalPaths = new ArrayList<String>();

							File lastFilePath = null;
							int pct = 0;
							for (int i = 0; i < selectedImagesCount; i++) {
								// On cancel, stamped outputs so far are sent to the media scanner
								// (only if at least one photo succeeded), and the worker returns
								// without sending MSG_DONE.
								if (cancelled) {
									if (lastFilePath != null) {
										String[] paths = new String[processedPaths
												.size()];
										processedPaths.toArray(paths);
										MediaScannerConnection
												.scanFile(
														CamerasActivity.this,
														paths,
														null,
														new MediaScannerConnection.OnScanCompletedListener() {
															@Override
															public void onScanCompleted(
																	String path, Uri uri) {
															}
														});
									}
									return;
								}
								// Photos are processed from the last selected to the first.
								String curImage = selectedImages
										.get(selectedImagesCount - 1
												- i);
								// Blank entries are skipped without a progress message, so the bar
								// jumps past them.
								if (curImage == null
										|| curImage.trim()
												.equals(""))
									continue;
								File imageFile = new File(curImage);
								final String fileName = imageFile.getName();
								StampText result;
								int retryCount = 0;
								System.gc();

								// addTimestamp runs up to three times in all, stopping early once
								// getSequence returns 4. For example, results 2, 2, 4 take three
								// calls and succeed.
								result = PhotoStamper.addTimestamp(selectedCameraApp, fileName, false, AppConstants.FREE_VERSION, CamerasActivity.this, typeface);
								int status = result.getSequence();
								// retry up to two more times until the stamp succeeds
								while (status != 4
										&& retryCount < 2) {
									System.gc();		
									result = PhotoStamper.addTimestamp(selectedCameraApp, fileName, false, AppConstants.FREE_VERSION, CamerasActivity.this, typeface);
									status = result.getSequence();

									retryCount = retryCount + 1;
								}
								String progressMsg = null;
								// Both 4 and 0 count as success. A 0 is still retried, so 0, 0, 0
								// takes three calls and is then accepted.
								if (status == 4
										|| status == 0) {
									progressMsg = ResourceStrings
											.getString(R.string.file_processed)
											.replace(
													"xxxxx",
													fileName);
									processedPaths
											.add(result.getTitle());
									originalPaths
											.add(curImage);
									
									// Trial accounting: each success adds 1 to the stored count.
									// Once the total is 5 or more, free limits are applied, the
									// font is cleared, the settings are saved, and the alert is
									// posted to the UI thread. This repeats on each later success
									// in the same run.
									if (AppConstants.FREE_VERSION && selectedCameraApp.isTrialMode()){
										int nCount  = addStampedCount(appContext, 1);
										if (nCount >= 5){
											selectedCameraApp.applyFreeVersionLimits();
											selectedCameraApp.setFontFile("");
											StampDatabase dao  = new StampDatabase(instance);
											dao.updateSettings(selectedCameraApp);											
											
											uiHandler.post(new Runnable(){
												@Override
												public void run() {
													AlertFactory ui = new AlertFactory(instance);
													ui.createAlert(null, ResourceStrings.getString(R.string.try_ends_message), ResourceStrings.getString(android.R.string.ok));
												}
												
											});											
										}									
									}	
								} else {
									progressMsg = ResourceStrings
											.getString(R.string.file_processed_error)
											.replace(
													"xxxxx",
													fileName);
									// Statuses 1, 2, 5 and 6 append a reason to the error line;
									// any other failure status keeps only the base message.
									switch (status){
										case 1:
											progressMsg = progressMsg + ResourceStrings.getString(R.string.date_not_available);
											break;
										case 2:
											progressMsg = progressMsg + ResourceStrings.getString(R.string.fail_to_decode);
											break;		
										case 5:
											progressMsg = progressMsg + " " + result.getTopLine();
											break;
										case 6:
											progressMsg = progressMsg + ResourceStrings.getString(R.string.out_of_memory);
											break;
									}									
									errors.add(progressMsg);
									// Failures are deduplicated by the result's string form for
									// the error report.
									String distinctError  =  result.toString();
									if (!distinctErrors.contains(distinctError)){
										distinctErrors.add(distinctError);
									}
									// A failure leaves lastFilePath at its previous value, so it
									// stays null until some photo succeeds, and the final scan
									// runs only then.
									imageFile = lastFilePath;
								}
								
								// The percent follows position, not success: with 4 photos it
								// reads 25, 50, 75, 100.
								pct = (int) ((100f / selectedImagesCount) * (i + 1));
								Message m = Message.obtain(
										progressHandler, MSG_PROGRESS);
								Bundle b = new Bundle();
								b.putInt("progress", pct);
								b.putString("progressFile", progressMsg + "\n");
								m.what = MSG_PROGRESS;
								m.setData(b);
								progressHandler.sendMessage(m);						
	
								lastFilePath = imageFile;
							}

							// Processed outputs are handed to the media scanner so other apps can
							// see them; the completion callback does nothing.
							if (lastFilePath != null) {
								String[] paths = new String[processedPaths
										.size()];
								processedPaths.toArray(paths);
								MediaScannerConnection
										.scanFile(
												CamerasActivity.this,
												paths,
												null,
												new MediaScannerConnection.OnScanCompletedListener() {
													@Override
													public void onScanCompleted(
															String path,
															Uri uri) {
													}
												});

							}

							// Sent after the scan request, which is asynchronous, so the handler
							// can show results before scanning finishes.
							Message msg = Message.obtain(
									progressHandler, MSG_DONE);
							msg.what = MSG_DONE;
							progressHandler.sendMessage(msg);
						}
					};
					t.start();
				} else {
					Toast.makeText(
							CamerasActivity.this,
							ResourceStrings.getString(R.string.files_selected).replace("xxxxx", "0"),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Inflates a fresh progress view for each run and rebinds every static view and button to it,
	 * then shows it in a dialog with no dialog buttons of its own.
	 */
	public void showProgressDialog(){
		View dialogView = View.inflate(this,
				R.layout.add_timestamp_progress, null);		
		progressBar = (ProgressBar) dialogView
				.findViewById(R.id.progressBar);
		progressTextView = (TextView) dialogView
				.findViewById(R.id.progressTextView);
		resultLayout = (LinearLayout) dialogView
				.findViewById(R.id.layoutOK);		
		okButton = (Button) dialogView
				.findViewById(R.id.buttonOK);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();				
				}
			}
		});
		
		cancelButton = (Button) dialogView
				.findViewById(R.id.buttonCancel);
		// Cancel sets the shared flag before dismissing. The worker finishes the photo it is on
		// and stops at the next one.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (progressDialog != null && progressDialog.isShowing()){
					cancelled  = true;
					progressDialog.dismiss();				
				}
			}
		});
		
		reportErrorButton = (Button) dialogView
				.findViewById(R.id.buttonReportError);
		reportErrorButton
				.setOnClickListener(new View.OnClickListener() {
					// Builds a mailto intent whose body holds the total error count, the distinct
					// count and each distinct error. The subject is prefixed by the package name
					// when PackageManager finds it.
					public void onClick(View view) {
						if (distinctErrors == null || distinctErrors.size() == 0)
							return;
						Intent mailIntent = new Intent(
								Intent.ACTION_SENDTO, Uri.fromParts(
										"mailto", "support@mail.example",
										null));
						
						PackageInfo packageInfo  = null;
						try {
							packageInfo  = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						
						if (packageInfo != null){
							mailIntent.putExtra(Intent.EXTRA_SUBJECT,  packageInfo.packageName + " " + ResourceStrings.getString(R.string.error_report));
						}else{
							mailIntent.putExtra(Intent.EXTRA_SUBJECT, ResourceStrings.getString(R.string.error_report));
						}
						
						StringBuffer text  = new StringBuffer();
						if (errors != null){
							text.append("Total errors: " + errors.size() + "\n");
						}						
						text.append("Total distinct errors: " + distinctErrors.size() + "\n");						
						for (int i = 0; i < distinctErrors.size(); i++){
							text.append(distinctErrors.get(i) + "\n\n");
						}
						
						mailIntent.putExtra(Intent.EXTRA_TEXT, text.toString());

						startActivity(Intent.createChooser(mailIntent,
								ResourceStrings.getString(R.string.error_report)));
					}
				});
		
		viewPhotoButton = (Button) dialogView
				.findViewById(R.id.buttonViewPhoto);
		// Dismisses the dialog, then opens the newest stamped copy through the same MediaScanner
		// and loading flow as the row menu.
		viewPhotoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {				
				if (progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();				
				}				
				File newestCopy = MediaFileUtils.getNewestJpeg(new File(selectedCameraApp
						.getCopyDirectory()));
				if (newestCopy == null) {
					Toast.makeText(
							CamerasActivity.this,
							ResourceStrings.getString(R.string.empty_gallery).replace(
									"xxxxx",
									selectedCameraApp.getCopyDirectory()),
							Toast.LENGTH_LONG).show();
					return;
				}
				
				if (newestCopy != null) {
					showLoading(true, new DialogInterface.OnCancelListener(){										
						@Override
						public void onCancel(DialogInterface arg0) {
							hideLoading();
							if (galleryDialog != null && galleryDialog.isConnected()){
								galleryDialog.disconnect();
							}
						}										
					});
					galleryDialog = new MediaScanner(
							CamerasActivity.this, newestCopy, CamerasActivity.this
							);
				} 							
			}
		});
		
		comparePhotosButton = (Button) dialogView
				.findViewById(R.id.buttonComparePhotos);
		// Builds pairs for ComparisonActivity by interleaving original and stamped paths: two
		// photos give [orig1, stamp1, orig2, stamp2].
		comparePhotosButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {				
				if (progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();				
				}
				
				ArrayList<String> allPaths  = new ArrayList<String>();
				for (int i = 0; i < processedPaths.size(); i++){
					allPaths.add(originalPaths.get(i));
					allPaths.add(processedPaths.get(i));
				}
				
				Intent intent  = new Intent(getBaseContext(), ComparisonActivity.class);
				intent.putStringArrayListExtra("photoPaths", allPaths);
				startActivity(intent);
			}
		});
		// Initial state of a run: result area and compare hidden, cancel visible, until MSG_DONE
		// swaps them.
		comparePhotosButton.setVisibility(View.GONE);
		
		resultLayout.setVisibility(View.GONE);		
		cancelButton.setVisibility(View.VISIBLE);
		
		progressDialog = DialogUtils.showDialogWithButtons(
					CamerasActivity.this, 
					ResourceStrings.getString(R.string.adding_timestamp),
					null,
					null,
					null,
					dialogView,
					Integer.MIN_VALUE,
					null,
					null);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}	
	
	/**
	 * Sets up the screen. instance and thumbnailSize are set before reloadCameraApps so thumbnails
	 * decode at 50dp. appContext and the ads are set at the end, before any stamping run can use
	 * them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_cameras);	
		
		getSupportActionBar().hide();
		
		// setStatusBarColor exists only from API 21 (Lollipop), hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(0xFF59D9A4);
		}
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		CamerasActivity.instance = this;
		thumbnailSize = (int) BitmapUtils.dpToPx(50, this);
		reloadCameraApps();

		ImageButton addCameraAppButton = (ImageButton) findViewById(R.id.imageButtonAdd);
		addCameraAppButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The free version allows only one settings entry; adding another shows the limit
				// alert instead.
				if (AppConstants.FREE_VERSION && cameraApps.size() > 0){
					AlertFactory ui=new AlertFactory(CamerasActivity.this);
					ui.createAlert(null, ResourceStrings.getString(R.string.free_version_limit), ResourceStrings.getString(android.R.string.ok));
					return;
				}
				
				// The folder chosen in AlbumsActivity returns under ALBUM_REQUEST and becomes new
				// settings in onActivityResult.
				Intent intent = new Intent(getBaseContext(), AlbumsActivity.class);
				intent.putExtra("photoCopiesDirectory", "");
				startActivityForResult(intent,
						CameraAppDetailActivity.ALBUM_REQUEST);
			}
		});
		if (AppConstants.SHOW_WHATS_NEW){
			//Show whats new
			final WhatsNewDialog dialog = new WhatsNewDialog(this);
			dialog.show(ResourceStrings.getString(R.string.updates),
					ResourceStrings.getString(android.R.string.ok), R.raw.whatsnew, new DialogInterface.OnClickListener() {
				
					@Override
					public void onClick(DialogInterface d, int arg1) {					
						dialog.markSeen();
						d.dismiss();
					}				
				}
			);
		}
		
		// Static context used by the handler's database writes and the worker's stamp counting.
		appContext  = this;
		loadAd("Deleted By AllInOne");
		
		//Free version
		if (AppConstants.FREE_VERSION){
			// Only the free version loads the interstitial that the handler shows after a
			// successful run.
			adView = AdHelper.loadInterstitial(this, "Deleted By AllInOne");	
		}
	}

	@Override
	public void setContentView(int layoutResId) {
		// Inflates with a null parent and passes the view to the superclass's
		// setContentView(View).
		View contentView = getLayoutInflater().inflate(layoutResId,null);
		super.setContentView(contentView);
	}

	@Override
	public void onDestroy() {
		// releasing bitmaps
		if (isFinishing()) {
			StampSettings app;
			for (int i = 0; i < cameraApps.size(); i++) {
				app = cameraApps.get(i);
				if (app.getThumbnail() != null)
					app.getThumbnail().recycle();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onRestart() {
		// Reloads custom date formats into PhotoStamper's static field and rebuilds the list, so
		// edits from other screens and new photos show on return.
		PhotoStamper.customDateFormats = new StampDatabase(this)
				.getAllDateFormats();
		reloadCameraApps();
		super.onRestart();
	}
	
	@Override
	public void onStop() { 
		// Dismisses any loading dialog so none is left behind when the screen stops.
		hideLoading();
		super.onStop();
	}

	/**
	 * Rows for saved notes, each with a delete action. deleteButton is the dialog's notes toggle
	 * button, hidden together with the list once the last note is deleted.
	 */
	private class NoteAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<String> notes;
		private ListView notesListView;
		private ImageButton deleteButton;
		private NoteAdapter self;

		public NoteAdapter(List<String> notes, ListView notesListView,
				ImageButton deleteButton) {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.notes = notes;
			this.notesListView = notesListView;
			this.deleteButton = deleteButton;
			this.self = this;
		}

		@Override
		public int getCount() {
			return notes.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Each row is inflated anew, and its delete action captures position.
			View item = inflater.inflate(R.layout.saved_note_item, null);
			TextView textView = (TextView) item.findViewById(R.id.textViewItem);
			textView.setText(notes.get(position));
			
			ImageButton actionButton = (ImageButton)item.findViewById(R.id.imageButtonAction);
			actionButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					new MessageDialogs(CamerasActivity.this).showWithLabels(
							null,
							ResourceStrings.getString(R.string.delete_selected),
							ResourceStrings.getString(android.R.string.ok),
							ResourceStrings.getString(android.R.string.cancel),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// After confirmation the note is removed by position, the file is
							// rewritten, and the adapter is set again so the list redraws with the
							// shorter list.
							notes.remove(position);	
							saveNotes(notes);
							notesListView.setAdapter(self);
							if (notes.size() == 0) {
								notesListView.setVisibility(View.GONE);
								deleteButton.setVisibility(View.GONE);
								notesExpanded = false;								
							}
						}
					});
					
				}
			});
			return item;
		}
	}
}
