/*
 * Lets the user edit one stored stamp-settings record. onCreate loads the record for the
 * "cameraAppId" intent extra into cameraApp and binds it to the widgets. Each listener then writes
 * its change into that in-memory object and sets settingsChanged. saveIfChanged writes the whole
 * record back through StampDatabase on back press and in onStop. Folder, album and logo choices
 * leave through startActivityForResult and return in onActivityResult, sorted by request code.
 * refreshSpinners rebuilds the date-format, font and text-size lists from the database and assets,
 * and runs again on restart.
 */
package com.garretra.cameratimestamp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garretra.cameraautotimestamp.R;
import com.garretra.cameratimestamp.model.AppConstants;
import settings.StampSettings;
import settings.DateFormatEntry;
import settings.OptionItem;
import app.stamp.StampDatabase;
import app.stamp.PhotoStamper;
import resources.ResourceStrings;
import app.ui.dialogs.MessageDialogs;
import com.garretra.middletier.ui.DotView;
import app.ui.dialogs.InputDialog;
import app.ui.dialogs.AlertFactory;
import com.garretra.middletier.ui.OnOffSwitch;
import com.garretra.middletier.ui.OnSwitchListener;
import com.garretra.middletier.ui.SelectFolderActivity;
import app.util.BitmapUtils;
import app.util.DialogUtils;
import app.util.MediaFileUtils;
import app.util.DebugLog;
import app.util.Prefs;
import app.util.FontCache;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Settings screen for a single stamp record. It also serves as the colour-picker callback and as
 * the shared listener for its three seek bars.
 */
@SuppressLint({ "SimpleDateFormat", "NewApi", "DefaultLocale" })
public class CameraAppDetailActivity extends AAActivity implements SeekBar.OnSeekBarChangeListener,
		ColorPickerDialog.OnColorChangedListener {
	private OnOffSwitch addLogoSwitch;
	private OnOffSwitch useFileTimeSwitch;
	private ImageButton logoButton;
	private ImageView previewImage;

	// Each seek bar runs from 0 to MAX minus MIN, and the stored value is progress plus MIN. For
	// example, text size has a bar maximum of 495, and progress 95 means size 100.
	private static int TEXT_SIZE_MAX = 500;
	private static int TEXT_SIZE_MIN = 5;
	private static int MARGIN_MAX = 300;
	private static int MARGIN_MIN = 5;
	private static int QUALITY_MAX = 100;
	private static int QUALITY_MIN = 50;
	private SeekBar textSizeBar;
	private SeekBar textMarginBar;
	private SeekBar photoQualityBar;
	private RadioButton autoMarginRadio;
	private RadioButton myMarginRadio;
	private RadioButton lowerLeftRadio;
	private RadioButton lowerRightRadio;
	private RadioButton upperLeftRadio;
	private RadioButton upperRightRadio;
	private RadioButton upperCenterRadio;
	private RadioButton lowerCenterRadio;
	private RadioGroup locationOptionGroup;
	private CheckBox separateLineCheck;

	private Spinner dateFormatSpinner;
	private Spinner fontSpinner;
	private Spinner textSizeSpinner;

	// The request codes let onActivityResult tell which started activity is returning a result.
	private static int PICK_LOGO_REQUEST = 1007;
	// The same id is also written to Prefs under "appId", so onActivityResult can reload the
	// record if cameraApp is null.
	private static int cameraAppId;
	public static int DIRECTORY_REQUEST = 1002;
	public static int TREE_REQUEST = 1004;
	public static int ALBUM_REQUEST = 1003;
	private TextView titleText;
	private TextView nameText;
	private TextView photoDirText;
	private TextView copyDirText;
	private TextView textSizeText;
	private TextView textMarginText;
	private TextView photoQualityText;
	private DotView textColorDot;

	// Every listener mutates this object, and it reaches the database only through saveIfChanged
	// or the few direct updateSettings calls below.
	private StampSettings cameraApp;
	private OnOffSwitch includeLocationSwitch;

	// Set by every edit and cleared after a save, so leaving the screen without changes performs
	// no database write.
	private boolean settingsChanged = false;

	// Index 0 is "", which stands for the system default font; indexes 1 to n hold the file names
	// found under assets/fonts.
	private String[] fontNames;

	// Captured before any label is turned red, so red error colouring can be undone once a valid
	// folder is picked.
	private int defaultTextColor;

	private TextView textBorderText;

	// Walks the view tree depth first: nested groups are descended into and leaf views receive the
	// given enabled flag.
	private static void setChildrenEnabled(ViewGroup viewGroup, boolean enabled) {
		viewGroup.setEnabled(false);
		for (int i = 0; i < viewGroup.getChildCount(); ++i) {
			View nextChild = viewGroup.getChildAt(i);
			if (nextChild instanceof ViewGroup) {
				setChildrenEnabled((ViewGroup) nextChild, enabled);
			} else {
				nextChild.setEnabled(enabled);
			}
		}
	}

	@Override
	public void onColorChanged(int color) {
		textColorDot.setColor(color);
		cameraApp.setTextColor(color);
		settingsChanged = true;
	}

	// A plain substring test on absolute paths. If primary storage is /storage/emulated/0, then
	// /storage/emulated/0/DCIM counts as inside, while a path on a separately mounted card counts
	// as outside.
	private boolean isOutsideExternalStorage(File file) {
		File externalStorage = Environment.getExternalStorageDirectory();
		return !file.getAbsolutePath().contains(externalStorage.getAbsolutePath());
	}

	// Only the last path component is kept and placed under AppConstants.PHOTO_COPIES_DIR. For
	// example, an album at .../DCIM/Camera maps to PHOTO_COPIES_DIR + "/Camera" as an absolute
	// path.
	public static String resolvePhotoPath(String photoCopiesDirectory) {
		File photoCopiesDirectoryFile = new File(photoCopiesDirectory);
		return new File(AppConstants.PHOTO_COPIES_DIR + "/" + photoCopiesDirectoryFile.getName()).getAbsolutePath();
	}

	// Cuts at the first dot, not the last, so "My.Font.ttf" becomes "My". A name that starts with
	// a dot, or has no dot, is returned whole.
	private String stripExtension(String fileName) {
		int dotIndex = fileName.indexOf(".");
		if (dotIndex > 0)
			return fileName.substring(0, dotIndex);
		return fileName;
	}

	// Rows for the date-format spinner. Each row shows a sample date, and only user-added formats
	// get a working delete button.
	private class DateFormatAdapter extends BaseAdapter {
		private List<OptionItem> items;
		private LayoutInflater inflater;

		public DateFormatAdapter(List<OptionItem> items) {
			this.items = items;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int arg0) {
			// Returns the row index itself, not the OptionItem; the spinner listener below works
			// only with positions.
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View rowView;

			// A fresh row is inflated on every call, so convertView is never reused.
			rowView = inflater.inflate(R.layout.timeformat_item, null);
			TextView tvName = (TextView) rowView.findViewById(R.id.textViewItem);
			tvName.setText(items.get(position).getText());

			ImageButton deleteImage = (ImageButton) rowView.findViewById(R.id.imageButtonDelete);
			// Here isSelected marks a user-added format, as set in refreshSpinners, not the format
			// that is currently chosen.
			if (items.get(position).isSelected()) {
				deleteImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						new MessageDialogs(CameraAppDetailActivity.this).showWithLabels(null,
								ResourceStrings.getString(R.string.delete_item), ResourceStrings.getString(R.string.yes),
								ResourceStrings.getString(R.string.no), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										StampDatabase cameraAppDao = new StampDatabase(CameraAppDetailActivity.this);
										// For custom rows, getPosition holds the database id of
										// the format, not the row index.
										cameraAppDao.deleteDateFormat(items.get(position).getPosition());

										// reset every camera app that used the deleted format
										ArrayList<StampSettings> cameraApps = cameraAppDao.getAllSettings();
										// Every stored record that used the deleted id falls back
										// to built-in format 0 and is written immediately, without
										// going through settingsChanged.
										for (int i = 0; i < cameraApps.size(); ++i) {
											if (cameraApps.get(i).getDateTimeFormat() == items.get(position).getPosition()) {
												cameraApps.get(i).setDateTimeFormat(0);
												cameraAppDao.updateSettings(cameraApps.get(i));
											}
										}
										// Rebuilding the spinner drops the deleted row and
										// reselects the current format.
										refreshSpinners();
									}
								});
					}
				});
			} else {
				deleteImage.setVisibility(View.INVISIBLE);
			}
			return rowView;
		}

	}

	// Shown when the copy folder is tapped before any photo folder is set; the OK handler only
	// closes the dialog.
	private void showPhotoDirNotSetDialog() {
		DialogUtils.showDialogWithButtons(this, ResourceStrings.getString(R.string.error),
				ResourceStrings.getString(R.string.photo_directory_not_set), ResourceStrings.getString(android.R.string.ok), null,
				null, Integer.MIN_VALUE, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				}, null);
	}

	// Clearing the flag after the write means a back press followed by onStop saves only once.
	private void saveIfChanged() {
		if (settingsChanged) {
			StampDatabase cameraAppDao = new StampDatabase(this);
			cameraAppDao.updateSettings(cameraApp);
			settingsChanged = false;
		}
	}

	// Dialog for adding a SimpleDateFormat pattern. Test only previews the pattern. OK validates
	// it the same way, stores it with a new id and selects it; an invalid pattern shows a toast
	// and keeps the dialog open.
	private void showAddDateFormatDialog() {
		View view = View.inflate(this, R.layout.add_dateformat_dlg, null);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final Button buttonTest = (Button) view.findViewById(R.id.buttonTest);
		final Button buttonOK = (Button) view.findViewById(R.id.buttonOK);
		final Button buttonCancel = (Button) view.findViewById(R.id.buttonCancel);
		final TextView dateTimeTextView = (TextView) view.findViewById(R.id.textViewDateTime);
		final EditText editTextDateFormat = (EditText) view.findViewById(R.id.editTextDateFormat);
		final TextView instruction = (TextView) view.findViewById(R.id.textViewDateFormatInstruction);
		instruction.setText(Html.fromHtml(ResourceStrings.getString(R.string.date_format_instruction)));
		instruction.setMovementMethod(LinkMovementMethod.getInstance());
		instruction.setClickable(true);
		buttonTest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					// SimpleDateFormat throws IllegalArgumentException for unknown pattern
					// letters, and the catch turns that into the wrong-format toast.
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat(editTextDateFormat.getText().toString(),
							Locale.getDefault());
					dateTimeTextView.setText(simpleDateFormat.format(new Date()));
				} catch (Exception ex) {
					Toast.makeText(CameraAppDetailActivity.this, ResourceStrings.getString(R.string.wrong_date_format),
							Toast.LENGTH_LONG).show();
				}
			}
		});
		builder.setTitle(ResourceStrings.getString(R.string.add_date_format));
		builder.setCancelable(true);
		if (view != null) {
			builder.setView(view);
		}

		final AlertDialog dialog = builder.create();
		dialog.show();

		DialogUtils.tintDialog(dialog, getResources().getColor(R.color.emerald_color));

		// OK and Cancel are buttons inside the custom layout, not builder buttons, so the dialog
		// closes only when their handlers call dismiss.
		buttonOK.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("SimpleDateFormat")
			@Override
			public void onClick(View v) {
				boolean showError = false;
				try {
					// The pattern is parsed again here because the user may edit it after pressing
					// Test.
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat(editTextDateFormat.getText().toString(),
							Locale.getDefault());
					dateTimeTextView.setText(simpleDateFormat.format(new Date()));
				} catch (Exception ex) {
					Toast.makeText(CameraAppDetailActivity.this, ResourceStrings.getString(R.string.wrong_date_format),
							Toast.LENGTH_LONG).show();
					showError = true;
				}
				if (!showError) {
					StampDatabase cameraAppDao = new StampDatabase(CameraAppDetailActivity.this);
					// The id is taken before the insert so the same value can be stored both on
					// the new entry and on the record.
					int newId = cameraAppDao.getNextDateFormatId();

					DateFormatEntry dateFormatEntry = new DateFormatEntry();
					dateFormatEntry.setDateFormat(editTextDateFormat.getText().toString());
					dateFormatEntry.setId(newId);

					cameraAppDao.insertDateFormat(dateFormatEntry);

					// refreshSpinners finds this format in the custom range only if the id is 1000
					// or more, because it looks up ids below 1000 as built-in rows.
					cameraApp.setDateTimeFormat(newId);
					settingsChanged = true;
					dialog.dismiss();
					refreshSpinners();
				}
			}
		});
		buttonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	// Builds the date list in three blocks: 14 built-in formats at rows 0 to 13, then the custom
	// formats, then an "add format" row with position -1. With 3 custom formats there are 18 rows,
	// and "add" is row 17. It also builds the font and text-size spinners and restores their
	// selections.
	private void refreshSpinners() {
		StampDatabase cameraAppDao = new StampDatabase(this);
		final ArrayList<DateFormatEntry> formats = cameraAppDao.getAllDateFormats();
		Date now = new Date();
		List<OptionItem> items = new ArrayList<OptionItem>();
		// Built-in formats are identified by index 0 to 13 and rendered by PhotoStamper.formatDate
		// using the current time.
		String timeFormats[] = new String[14];
		for (int i = 0; i < 14; ++i) {
			timeFormats[i] = PhotoStamper.formatDate(now, i, this);

		}
		for (int i = 0; i < 14; ++i) {
			OptionItem item = new OptionItem();
			item.setText(timeFormats[i]);
			item.setPosition(i);
			item.setSelected(false);
			items.add(item);
		}

		for (int i = 0; i < formats.size(); ++i) {
			// Stored patterns passed the validation in showAddDateFormatDialog when they were
			// added.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formats.get(i).getDateFormat(), Locale.getDefault());
			OptionItem item = new OptionItem();
			item.setText(simpleDateFormat.format(now));
			item.setPosition(formats.get(i).getId());
			item.setSelected(true);
			items.add(item);
		}
		OptionItem addDateFormat = new OptionItem();
		addDateFormat.setText(ResourceStrings.getString(R.string.add_format));
		addDateFormat.setPosition(-1);
		addDateFormat.setSelected(false);
		items.add(addDateFormat);

		DateFormatAdapter adapter = new DateFormatAdapter(items);
		dateFormatSpinner.setAdapter(adapter);
		dateFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Built-in rows store the row index directly, and that choice is also copied into
				// the basic format field.
				if (position <= 13) {
					cameraApp.setDateTimeFormat(position);
					cameraApp.setDateTimeFormatBasic(cameraApp.getDateTimeFormat());
				} else if (position <= (formats.size() + 14 - 1)) {
					cameraApp.setDateTimeFormat(formats.get(position - 14).getId());
				} else {
					// "add format" item: restore the previous selection, then open the dialog
					int currentIndex = cameraApp.getDateTimeFormat();
					if (cameraApp.getDateTimeFormat() >= 1000) {
						for (int i = 0; i < formats.size(); ++i) {
							if (formats.get(i).getId() == currentIndex) {
								dateFormatSpinner.setSelection(14 + i);
								break;
							}
						}
					} else
						dateFormatSpinner.setSelection(currentIndex);
					showAddDateFormatDialog();
				}
				// Spinner also reports programmatic selections, including the one made right after
				// the adapter is set, so this flag can become true without any user input.
				settingsChanged = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// The initial selection uses the same mapping. If a custom id at or above 1000 is not
		// found in the list, the spinner keeps the row it had.
		int currentIndex = cameraApp.getDateTimeFormat();
		if (cameraApp.getDateTimeFormat() >= 1000) {
			for (int i = 0; i < formats.size(); ++i) {
				if (formats.get(i).getId() == currentIndex) {
					dateFormatSpinner.setSelection(14 + i);
					break;
				}
			}
		} else {
			dateFormatSpinner.setSelection(currentIndex);
		}

		AssetManager assetManager = getAssets();
		try {
			// Only file names are listed here; each typeface is loaded lazily through FontCache
			// when a row is drawn.
			String[] assetFiles = assetManager.list("fonts");
			fontNames = new String[assetFiles.length + 1];
			fontNames[0] = "";
			for (int i = 0; i < assetFiles.length; ++i) {
				fontNames[i + 1] = assetFiles[i];
			}
		} catch (IOException e) {
			// If listing fails, fontNames keeps its previous value.
			e.printStackTrace();
		}

		// The closed spinner view and the dropdown rows share the same rule: row 0 is labelled
		// "Android" in the default typeface, and other rows show the file name without its
		// extension in that font.
		ArrayAdapter<String> fontAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				fontNames) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View v = super.getDropDownView(position, convertView, parent);

				if (position == 0) {
					TextView tv = ((TextView) v);
					tv.setTypeface(Typeface.DEFAULT);
					tv.setText("Android");
				} else {
					TextView tv = ((TextView) v);
					tv.setTypeface(FontCache.loadAssetFont(getAssets(), fontNames[position], Typeface.DEFAULT));
					tv.setText(stripExtension(fontNames[position]));
				}

				return v;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);

				if (position == 0) {
					TextView tv = ((TextView) v);
					tv.setTypeface(Typeface.DEFAULT);
					tv.setText("Android");
				} else {
					TextView tv = ((TextView) v);
					tv.setTypeface(FontCache.loadAssetFont(getAssets(), fontNames[position], Typeface.DEFAULT));
					tv.setText(stripExtension(fontNames[position]));
				}
				return v;
			}
		};
		fontAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fontSpinner.setAdapter(fontAdapter);
		fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Stores the asset file name, or "" for the system default font.
				cameraApp.setFontFile(fontNames[position]);
				settingsChanged = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// If the stored font file is no longer among the assets, the record is reset to the
		// default font and written at once.
		boolean success = false;
		for (int i = 0; i < fontNames.length; ++i) {
			if (fontNames[i].equals(cameraApp.getFontFile())) {
				fontSpinner.setSelection(i);
				success = true;
				break;
			}
		}
		if (!success) {
			fontSpinner.setSelection(0);
			cameraApp.setFontFile("");
			cameraAppDao.updateSettings(cameraApp);
		}

		// The row index equals the stored text-size type: 0 large, 1 medium, 2 small, 3 custom.
		String[] textSizes = new String[] { ResourceStrings.getString(R.string.large),
				ResourceStrings.getString(R.string.medium), ResourceStrings.getString(R.string.small),
				ResourceStrings.getString(R.string.custom) };
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, textSizes) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				return super.getDropDownView(position, convertView, parent);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return super.getView(position, convertView, parent);
			}
		};
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		textSizeSpinner.setAdapter(spinnerArrayAdapter);
		textSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Positions 0 to 2 store their own value, and any higher position becomes 3, the
				// custom size.
				if (position == 0) {
					cameraApp.setTextSizeType(0);
				} else if (position == 1) {
					cameraApp.setTextSizeType(1);
				} else if (position == 2) {
					cameraApp.setTextSizeType(2);
				} else {
					cameraApp.setTextSizeType(3);
				}
				// option 3 is the custom text size
				if (cameraApp.getTextSizeType() == 3) {
					textSizeText.setText(ResourceStrings.getString(R.string.text_size) + ": " + cameraApp.getTextSize());
					textSizeBar.setVisibility(View.VISIBLE);
				} else {
					textSizeText.setText(ResourceStrings.getString(R.string.text_size));
					textSizeBar.setVisibility(View.GONE);
				}
				settingsChanged = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// The initial selection fires the listener above, which sets the text-size label and the
		// bar's visibility.
		textSizeSpinner.setSelection(cameraApp.getTextSizeType());
	}

	// Returns the parent of the primary external storage directory, or "/" when that directory has
	// no parent. Older devices use it as the folder picker's root so other mounted volumes can be
	// reached.
	public static String getExternalParentPath() {
		if (Environment.getExternalStorageDirectory().getParentFile() != null)
			return Environment.getExternalStorageDirectory().getParentFile()
					.getAbsolutePath();
		else
			return "/";
	}

	// coming back to the screen: the built-in formats show the date of today again
	private void handleRestart() {
		refreshSpinners();
	}

	@Override
	protected void onRestart() {
		handleRestart();
		super.onRestart();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void chooseCopyDirectory() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			View view = View.inflate(this, R.layout.photo_directory_selection1, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(ResourceStrings.getString(R.string.select_directory));
			builder.setCancelable(true);
			builder.setView(view);
			final AlertDialog dialog = builder.create();
			dialog.show();

			final RadioGroup radioGroupStorage = (RadioGroup) view.findViewById(R.id.radioGroupStorage);
			Button buttonOK = (Button) view.findViewById(R.id.buttonOK);
			buttonOK.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// RadioGroup reports -1 when no button is checked.
					if (radioGroupStorage.getCheckedRadioButtonId() == -1) {
						Toast.makeText(CameraAppDetailActivity.this, R.string.please_select, Toast.LENGTH_SHORT)
								.show();
					} else if (radioGroupStorage.getCheckedRadioButtonId() == R.id.radioInternalStorage) {
						dialog.dismiss();
						Intent intent = new Intent(getBaseContext(), SelectFolderActivity.class);
						intent.putExtra("writableOnly", true);
						intent.putExtra("showWarning", false);
						intent.putExtra("showNoPhotoWarning", false);
						intent.putExtra("showNoPhotoWarningMessage",
								ResourceStrings.getString(R.string.no_photos_question));
						intent.putExtra("notWritableMessage", ResourceStrings.getString(R.string.directory_cant_write));
						startActivityForResult(intent, DIRECTORY_REQUEST);
					} else {
						dialog.dismiss();
						View view2 = View.inflate(CameraAppDetailActivity.this,
								R.layout.photo_directory_selection2, null);
						TextView step3 = (TextView) view2.findViewById(R.id.textViewSelect_directory_step3);
						step3.setText(R.string.select_directory_step3_2);
						TextView textViewSelect_photo_directory_steps = (TextView) view2
								.findViewById(R.id.textViewSelect_photo_directory_steps);
						textViewSelect_photo_directory_steps.setText(R.string.select_photo_directory_steps_2);

						AlertDialog.Builder builder = new AlertDialog.Builder(CameraAppDetailActivity.this);
						builder.setTitle(ResourceStrings.getString(R.string.select_directory));
						builder.setCancelable(true);
						builder.setView(view2);
						final AlertDialog dialog = builder.create();
						dialog.show();

						Button buttonOK = (Button) view2.findViewById(R.id.buttonOK);
						buttonOK.setOnClickListener(new View.OnClickListener() {

							@TargetApi(Build.VERSION_CODES.LOLLIPOP)
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								// EXTRA_LOCAL_ONLY limits the tree picker to storage on the
								// device; the result comes back as TREE_REQUEST.
								Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
								i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
								startActivityForResult(i, TREE_REQUEST);
							}
						});
					}
				}
			});
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent(getBaseContext(), SelectFolderActivity.class);
			intent.putExtra("writableOnly", true);
			intent.putExtra("showWarning", true);
			intent.putExtra("showNoPhotoWarning", false);
			intent.putExtra("showNoPhotoWarningMessage", ResourceStrings.getString(R.string.no_photos_question));
			intent.putExtra("notWritableMessage", ResourceStrings.getString(R.string.directory_cant_write));
			startActivityForResult(intent, DIRECTORY_REQUEST);
		} else {
			Intent intent = new Intent(getBaseContext(), SelectFolderActivity.class);
			intent.putExtra("allowExternalSdCard", true);
			intent.putExtra("writableOnly", true);
			intent.putExtra("showNoPhotoWarning", false);
			intent.putExtra("showNoPhotoWarningMessage", ResourceStrings.getString(R.string.no_photos_question));
			intent.putExtra("notWritableMessage", ResourceStrings.getString(R.string.directory_cant_write));
			intent.putExtra(SelectFolderActivity.EXTRA_ROOT_DIRECTORY,
					getExternalParentPath());
			startActivityForResult(intent, DIRECTORY_REQUEST);
		}
	}

	protected void showColorPicker(Bundle state) {
		// The picker opens on the current text colour, and its alpha slider lets the user choose
		// transparency as well.
		ColorPickerDialog colorPickerDialog = new ColorPickerDialog(this, cameraApp.getTextColor());
		colorPickerDialog.setOnColorChangedListener(this);
		colorPickerDialog.setAlphaSliderVisible(true);
		colorPickerDialog.show();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == DIRECTORY_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				// The in-app folder picker returns the chosen path as the "selectedDirectory"
				// extra.
				String dirString = (String) extras.get("selectedDirectory");
				File selectedDir = new File(dirString);
				if (!selectedDir.exists()) {
					Toast.makeText(this, R.string.directory_not_exist, Toast.LENGTH_LONG).show();
				} else if (!selectedDir.canRead() || !selectedDir.canWrite()) {
					Toast.makeText(this, R.string.directory_cant_write, Toast.LENGTH_LONG).show();
				} else {
					// If cameraApp is null, the record is reloaded using the id that onCreate
					// saved in Prefs.
					if (cameraApp == null) {
						int cameraAppId = Integer.parseInt(Prefs.getPref(this,
								"appId", ""));
						cameraApp = new StampDatabase(getBaseContext())
								.getSettings(cameraAppId);
					}
					File photoDirectoryFile = new File(cameraApp.getDirectory());
					File selectedDirFile = new File(dirString);
					// Paths are compared as absolute paths, and a copy folder equal to the photo
					// folder is refused.
					if (photoDirectoryFile.getAbsolutePath().equals(selectedDirFile.getAbsolutePath())) {
						Toast.makeText(this, ResourceStrings.getString(R.string.cannot_share_same_directory),
								Toast.LENGTH_LONG).show();
					} else {
						cameraApp.setCopyDirectory(dirString);
						// A plain path was chosen, so writes use the file path rather than a
						// stored tree URI.
						cameraApp.setUseDirectoryUri(false);
						settingsChanged = true;
						copyDirText.setTextColor(defaultTextColor);
						copyDirText.setText(cameraApp.getCopyDirectory());
					}
				}
			}
		} else if (requestCode == TREE_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Uri uri = data.getData();
					// Only the read and write grant bits are kept from the returned flags. Taking
					// them as persistable keeps access to the tree across app restarts.
					final int takeFlags = data.getFlags()
							& (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					getContentResolver().takePersistableUriPermission(uri, takeFlags);

					try {
						// A document tree has no file path. The code gets one by looking up a
						// file's name with MediaFileUtils.getMediaPath and taking the parent
						// folder of the result.
						DocumentFile dir = DocumentFile.fromTreeUri(this, uri);
						if (!dir.exists()) {
							Toast.makeText(this, R.string.directory_not_exist, Toast.LENGTH_LONG).show();
						} else if (!dir.canRead() || !dir.canWrite()) {
							Toast.makeText(this, R.string.directory_cant_write, Toast.LENGTH_LONG).show();
						} else {
							DocumentFile[] selectedPhotos = dir.listFiles();
							String photoPath = "";
							// The first file whose lookup and checks succeed decides the outcome,
							// and the return that follows skips the temporary-photo step. A lookup
							// that throws, for example because no parent can be taken from an
							// empty result, moves on to the next file.
							for (DocumentFile documentFile : selectedPhotos) {
								try {
									photoPath = MediaFileUtils.getMediaPath(documentFile.getName(),
											this);
									File selectedPhoto = new File(photoPath);

									File photoDirectoryFile = new File(cameraApp.getDirectory());
									File selectedDirFile = new File(selectedPhoto.getParentFile()
											.getAbsolutePath());
									if (photoDirectoryFile.getAbsolutePath().equals(
											selectedDirFile.getAbsolutePath())) {
										Toast.makeText(this, ResourceStrings.getString(R.string.cannot_share_same_directory),
												Toast.LENGTH_LONG).show();
									} else {
										cameraApp.setCopyDirectory(selectedPhoto.getParentFile()
												.getAbsolutePath());
										settingsChanged = true;
										copyDirText.setTextColor(defaultTextColor);
										copyDirText.setText(cameraApp.getCopyDirectory());
										// A folder outside primary storage is written through the
										// stored tree URI; a folder inside it is written by plain
										// path.
										if (isOutsideExternalStorage(selectedPhoto.getParentFile())) {
											cameraApp.setDirectoryUri(uri.toString());
											cameraApp.setUseDirectoryUri(true);
										} else {
											cameraApp.setUseDirectoryUri(false);
										}
									}
									return;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							// no usable file in the directory: write a temporary photo to resolve its path
							String photoTitle = UUID.randomUUID().toString()
									+ ".jpg";
							// The random UUID name lets MediaFileUtils find this exact file by
							// name. The content is the app's stamp icon compressed as JPEG at
							// quality 90.
							DocumentFile photo = dir.createFile("image/jpg",
									photoTitle);
							OutputStream outputStream;
							outputStream = getContentResolver().openOutputStream(photo.getUri());
							final Bitmap bitmap = BitmapFactory
									.decodeResource(getResources(),
											R.drawable.ic_stamp);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
							outputStream.close();
							photoPath = MediaFileUtils.getMediaPath(photo.getName(),
									this);
							// The new file may not yet be listed by the media store. The path is
							// polled up to five more times, one second apart. After that, the
							// media row (if any) and the file are removed, an error is shown, and
							// the folder is left unchanged.
							int tries = 0;
							while (photoPath.equals("")) {
								if (tries < 5) {
									Thread.sleep(1000);
									photoPath = MediaFileUtils.getMediaPath(
											photo.getName(), this);
									++tries;
								} else {
									String mediaId = MediaFileUtils.getMediaId(
											photo.getName(), this);
									if (mediaId != null) {
										Uri uriMedia = ContentUris.withAppendedId(
												MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
												Long.parseLong(mediaId));
										getContentResolver().delete(uriMedia,
												null, null);
									}
									photo.delete();
									new AlertFactory(this).createAlert(ResourceStrings
											.getString(R.string.error), ResourceStrings
											.getString(R.string.select_directory_error), ResourceStrings
											.getString(android.R.string.ok));
									return;
								}
							}
							File selectedPhoto = new File(photoPath);
							File photoDirectoryFile = new File(cameraApp.getDirectory());
							File selectedDirFile = new File(selectedPhoto.getParentFile()
									.getAbsolutePath());
							if (photoDirectoryFile.getAbsolutePath().equals(selectedDirFile.getAbsolutePath())) {
								Toast.makeText(this, ResourceStrings.getString(R.string.cannot_share_same_directory),
										Toast.LENGTH_LONG).show();
							} else {
								cameraApp.setCopyDirectory(selectedPhoto.getParentFile().getAbsolutePath());
								settingsChanged = true;
								copyDirText.setTextColor(defaultTextColor);
								copyDirText.setText(cameraApp.getCopyDirectory());
								if (isOutsideExternalStorage(selectedPhoto.getParentFile())) {
									cameraApp.setDirectoryUri(uri.toString());
									cameraApp.setUseDirectoryUri(true);
								} else {
									cameraApp.setUseDirectoryUri(false);
								}
							}

							// Once the folder is decided, the temporary photo's media entry and
							// file are deleted, whether or not the folder was accepted.
							String mediaId = MediaFileUtils.getMediaId(photo.getName(), this);
							if (mediaId != null) {
								Uri uriMedia = ContentUris.withAppendedId(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										Long.parseLong(mediaId));
								getContentResolver().delete(uriMedia, null, null);
							}
							photo.delete();
							DebugLog.log("path", photoPath);

							settingsChanged = true;
							return;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} else if (requestCode == ALBUM_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				// AlbumsActivity returns the chosen photo folder in "selectedDirectory".
				Bundle extras = data.getExtras();
				String dirString = (String) extras.get("selectedDirectory");
				if (cameraApp == null) {
					int cameraAppId = Integer.parseInt(Prefs.getPref(this,
							"appId", ""));
					cameraApp = new StampDatabase(getBaseContext())
							.getSettings(cameraAppId);
				}
				// First setup, when no photo folder is set yet: the copy folder is created under
				// PHOTO_COPIES_DIR, named after the album, the record is marked set up, the newest
				// JPEG becomes the thumbnail, and everything is written immediately.
				if (cameraApp.getDirectory().equals("")) {
					cameraApp.setDirectory(dirString);
					String newPhotoDirectory = resolvePhotoPath(dirString);
					File newPhotoDirectoryFile = new File(newPhotoDirectory);
					if (!newPhotoDirectoryFile.exists())
						newPhotoDirectoryFile.mkdirs();

					cameraApp.setCopyDirectory(newPhotoDirectory);
					cameraApp.setSetUpCompleted(true);

					File newestPhoto = MediaFileUtils
							.getNewestJpeg(new File(cameraApp.getDirectory()));
					String photoPath = newestPhoto != null ? newestPhoto.getAbsolutePath() : null;
					// The thumbnail path becomes "" when the album holds no JPEG, and the preview
					// is left as it was.
					cameraApp.setThumbnailPath(photoPath != null ? photoPath : "");
					StampDatabase cameraAppDao = new StampDatabase(this);
					cameraAppDao.updateSettings(cameraApp);

					copyDirText.setText(cameraApp.getCopyDirectory());

					if (photoPath != null) {
						Bitmap originalBitmap = BitmapUtils.decodeThumbnail(
								cameraApp.getThumbnailPath(), CamerasActivity.thumbnailSize);
						previewImage.setImageBitmap(originalBitmap);
					}
				} else {
					// Changing an existing photo folder keeps the copy folder as it is. The
					// thumbnail is replaced only when the newest JPEG is in a different folder
					// from the current thumbnail, or when the current thumbnail file is gone.
					cameraApp.setDirectory(dirString);
					File selectedPhoto = new File(cameraApp.getThumbnailPath());

					File dir = new File(cameraApp.getDirectory());
					// find a valid photo in the directory
					File fileToUse = MediaFileUtils.getNewestJpeg(dir);

					if (fileToUse != null) {
						if (!MediaFileUtils.inSameDirectory(fileToUse, selectedPhoto)
								|| !selectedPhoto.exists()) {
							String photoPath = fileToUse.getAbsolutePath();
							cameraApp.setThumbnailPath(photoPath);
							StampDatabase cameraAppDao = new StampDatabase(this);
							cameraAppDao.updateSettings(cameraApp);

							if (photoPath != null) {
								Bitmap originalBitmap = BitmapUtils
										.decodeThumbnail(
												cameraApp.getThumbnailPath(),
												CamerasActivity.thumbnailSize);
								previewImage.setImageBitmap(originalBitmap);
							}
						}
					} else {
						// An album with no JPEG shows the placeholder album icon, and the stored
						// thumbnail path is left unchanged.
						previewImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),
								R.drawable.ic_photo_album));
					}
				}
				settingsChanged = true;
				photoDirText.setTextColor(defaultTextColor);
				photoDirText.setText(cameraApp.getDirectory());
			}
		} else if (requestCode == PICK_LOGO_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				Uri selectedUri = data.getData();
				// The picked image is copied to a fixed file named "logo" in LOGO_DIR, replacing
				// any earlier logo, so the stored path points to the app's own copy rather than
				// the source URI.
				File logoDir = new File(AppConstants.LOGO_DIR);
				if (!logoDir.exists())
					logoDir.mkdirs();

				try {
					InputStream inputStream = getContentResolver()
							.openInputStream(selectedUri);
					File logoFile = new File(logoDir, "logo");
					FileOutputStream outputStream = new FileOutputStream(logoFile);
					MediaFileUtils.copy(inputStream, outputStream);
					inputStream.close();
					outputStream.close();

					Bitmap bitmap = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
					cameraApp.setLogoFilePath(logoFile.getAbsolutePath());
					logoButton.setImageBitmap(bitmap);
					logoButton.setVisibility(View.VISIBLE);
					settingsChanged = true;
				} catch (Exception ex) {
					// Any failure while copying shows the exception message, and the record keeps
					// its previous logo path.
					AlertFactory messageDialog = new AlertFactory(this);
					messageDialog.createAlert(ResourceStrings.getString(R.string.error), ex.getMessage(),
							ResourceStrings.getString(android.R.string.ok));
				}

			} else {
				// On cancel, if no logo was ever chosen, the button shows the file-not-found icon
				// while the add-logo switch stays on.
				if (cameraApp.getLogoFilePath().isEmpty()) {
					logoButton.setImageResource(R.mipmap.ic_file_not_found);
					logoButton.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The record is saved before the activity finishes.
		saveIfChanged();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_app_detail);
		
		getSupportActionBar().hide();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// The status bar colour is an opaque ARGB value.
			window.setStatusBarColor(0xFF59D9A4);
		}

		cameraAppId = getIntent().getExtras().getInt("cameraAppId");
		cameraApp = new StampDatabase(getBaseContext()).getSettings(cameraAppId);
		Prefs.setPref(this, "appId", cameraAppId + "");

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		titleText = (TextView) findViewById(R.id.myTitleBarText);
		nameText = (TextView) findViewById(R.id.textViewName);
		photoDirText = (TextView) findViewById(R.id.textViewPhotoDirectory);
		copyDirText = (TextView) findViewById(R.id.textViewCopyDirectory);
		textSizeText = (TextView) findViewById(R.id.textViewTextSize);
		textMarginText = (TextView) findViewById(R.id.textViewTextMargin);
		photoQualityText = (TextView) findViewById(R.id.textViewPhotoQuality);
		textColorDot = (DotView) findViewById(R.id.dotViewTextColor);
		textBorderText = (TextView) findViewById(R.id.textViewUseTextBorder);
		// Read before any label is turned red, so it holds the layout's own text colour.
		defaultTextColor = photoDirText.getCurrentTextColor();
		previewImage = (ImageView) findViewById(R.id.imageViewPreview);

		RelativeLayout relativeLayoutPhotoFolder = (RelativeLayout) findViewById(R.id.relativeLayoutPhotoFolder);
		RelativeLayout relativeLayoutName = (RelativeLayout) findViewById(R.id.relativeLayoutName);
		RelativeLayout relativeLayoutCopyFolder = (RelativeLayout) findViewById(R.id.relativeLayoutCopyFolder);
		RelativeLayout relativeLayoutTextColor = (RelativeLayout) findViewById(R.id.relativeLayoutTextColor);
		RelativeLayout relativeLayoutUseTextBorder = (RelativeLayout) findViewById(R.id.relativeLayoutUseTextBorder);

		includeLocationSwitch = (OnOffSwitch) findViewById(R.id.switchIncludeLocation);
		useFileTimeSwitch = (OnOffSwitch) findViewById(R.id.switchUseFileTime);
		addLogoSwitch = (OnOffSwitch) findViewById(R.id.switchAddLogo);

		textSizeBar = (SeekBar) findViewById(R.id.seekBarTextSize);
		photoQualityBar = (SeekBar) findViewById(R.id.seekBarPhotoQuality);
		textMarginBar = (SeekBar) findViewById(R.id.seekBarTextMargin);
		autoMarginRadio = (RadioButton) findViewById(R.id.radioButtonAutoMargin);
		myMarginRadio = (RadioButton) findViewById(R.id.radioButtonMyMargin);
		lowerLeftRadio = (RadioButton) findViewById(R.id.radioButtonTextPositionLowerLeft);
		lowerRightRadio = (RadioButton) findViewById(R.id.radioButtonTextPositionLowerRight);
		upperLeftRadio = (RadioButton) findViewById(R.id.radioButtonTextPositionUpperLeft);
		upperRightRadio = (RadioButton) findViewById(R.id.radioButtonTextPositionUpperRight);
		lowerCenterRadio = (RadioButton) findViewById(R.id.radioButtonTextPositionLowerCenter);
		upperCenterRadio = (RadioButton) findViewById(R.id.radioButtonTextPositionUpperCenter);
		locationOptionGroup = (RadioGroup) findViewById(R.id.radioGroupLocationOption);
		separateLineCheck = (CheckBox) findViewById(R.id.checkboxLocationSeparateLine);
		dateFormatSpinner = (Spinner) findViewById(R.id.spinnerDateFormat);
		fontSpinner = (Spinner) findViewById(R.id.spinnerFont);
		textSizeSpinner = (Spinner) findViewById(R.id.spinnerTextSize);

		textSizeBar.setMax(TEXT_SIZE_MAX - TEXT_SIZE_MIN);
		// For example, a stored size of 40 gives progress 35 on a bar whose maximum is 495.
		textSizeBar.setProgress(cameraApp.getTextSize() - TEXT_SIZE_MIN);

		textMarginBar.setMax(MARGIN_MAX - MARGIN_MIN);
		textMarginBar.setProgress(cameraApp.getTextMargin() - MARGIN_MIN);

		photoQualityBar.setMax(QUALITY_MAX - QUALITY_MIN);
		photoQualityBar.setProgress(cameraApp.getPhotoQuality() - QUALITY_MIN);

		relativeLayoutTextColor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showColorPicker(null);
			}
		});

		relativeLayoutName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				final InputDialog renameDialog = new InputDialog(CameraAppDetailActivity.this);
				renameDialog.show(ResourceStrings
						.getString(R.string.rename), null, ResourceStrings
						.getString(android.R.string.ok), ResourceStrings
						.getString(android.R.string.cancel), cameraApp.getName(), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						cameraApp.setName(renameDialog.getText());
						titleText.setText(cameraApp.getName());
						nameText.setText(cameraApp.getName());
						settingsChanged = true;
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}, null, com.garretra.middletier.R.style.AppCompatLightEmeraldDialog);
			}
		});

		relativeLayoutCopyFolder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (cameraApp.getDirectory().equals("")) {
					showPhotoDirNotSetDialog();
				} else {
					chooseCopyDirectory();
				}
			}
		});

		relativeLayoutPhotoFolder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getBaseContext(),
						AlbumsActivity.class);
				intent.putExtra("photoCopiesDirectory", cameraApp.getCopyDirectory());
				startActivityForResult(intent, ALBUM_REQUEST);
			}
		});

		// No listener is attached to myMarginRadio; the manual case is handled when
		// autoMarginRadio reports isChecked false.
		autoMarginRadio
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						cameraApp.setAutoTextMargin(isChecked);
						if (cameraApp.isAutoTextMargin()) {
							textMarginText.setText(ResourceStrings
									.getString(R.string.text_margin)
									+ ResourceStrings.getString(R.string.automatic));
							textMarginBar.setEnabled(false);
						} else {
							textMarginText.setText(ResourceStrings
									.getString(R.string.text_margin)
									+ cameraApp.getTextMargin());
							textMarginBar.setEnabled(true);
						}

						settingsChanged = true;
					}
				});

		// Location format options and the separate-line checkbox are shown only while location is
		// included.
		includeLocationSwitch.setListener(new OnSwitchListener() {

			@Override
			public void onSwitchChanged(boolean isOn) {
				cameraApp.setIncludeLocation(isOn);
				locationOptionGroup.setVisibility(isOn ? View.VISIBLE
						: View.GONE);
				separateLineCheck
						.setVisibility(isOn ? View.VISIBLE : View.GONE);

				settingsChanged = true;
			}
		});

		separateLineCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cameraApp
						.setLocationOnNewLine(separateLineCheck.isChecked());

				settingsChanged = true;
			}
		});
		separateLineCheck
				.setVisibility((cameraApp.isIncludeLocation()) ? View.VISIBLE
						: View.GONE);

		useFileTimeSwitch.setListener(new OnSwitchListener() {

			@Override
			public void onSwitchChanged(boolean isOn) {
				cameraApp.setUseFileCreationTime(isOn);
				settingsChanged = true;
			}
		});

		relativeLayoutUseTextBorder
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The dialog receives the record and the label so it can update both. The
						// flag is set when the dialog opens, before any choice is made.
						new TextBorderDialog(CameraAppDetailActivity.this,
								cameraApp, textBorderText).show();

						settingsChanged = true;
					}
				});

		// Stamp position codes: 0 lower left, 1 lower right, 2 upper left, 3 upper right, 4 lower
		// centre, 5 upper centre. The position is written only on check, but the flag is also set
		// on uncheck.
		lowerLeftRadio
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						if (isChecked) {
							cameraApp
									.setStampPosition(0);
						}
						settingsChanged = true;
					}
				});
		lowerRightRadio
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						if (isChecked) {
							cameraApp
									.setStampPosition(1);
						}
						settingsChanged = true;
					}
				});
		upperRightRadio
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						if (isChecked) {
							cameraApp
									.setStampPosition(3);
						}
						settingsChanged = true;
					}
				});
		upperLeftRadio
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						if (isChecked) {
							cameraApp
									.setStampPosition(2);
						}
						settingsChanged = true;
					}
				});

		lowerCenterRadio
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						if (isChecked) {
							cameraApp
									.setStampPosition(4);
						}
						settingsChanged = true;
					}
				});

		upperCenterRadio
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						if (isChecked) {
							cameraApp
									.setStampPosition(5);
						}
						settingsChanged = true;
					}
				});

		// These setChecked calls fire the listeners above. They rewrite the same stored values and
		// set settingsChanged.
		autoMarginRadio.setChecked(cameraApp
				.isAutoTextMargin());
		myMarginRadio
				.setChecked(!cameraApp
						.isAutoTextMargin());
		lowerLeftRadio.setChecked(cameraApp
				.getStampPosition() == 0);
		lowerRightRadio.setChecked(cameraApp
				.getStampPosition() == 1);
		upperLeftRadio.setChecked(cameraApp
				.getStampPosition() == 2);
		upperRightRadio.setChecked(cameraApp
				.getStampPosition() == 3);
		lowerCenterRadio.setChecked(cameraApp
				.getStampPosition() == 4);
		upperCenterRadio.setChecked(cameraApp
				.getStampPosition() == 5);
		// Location option codes: 0 latitude/longitude, 1 degrees-minutes-seconds, 2 city, 3 city
		// and country. The group is checked before its listener is attached, so opening the screen
		// shows no notice.
		if (cameraApp.getLocationOption() == 0) {
			locationOptionGroup
					.check(R.id.radioButtonLocationLatLon);
		} else if (cameraApp
				.getLocationOption() == 1) {
			locationOptionGroup
					.check(R.id.radioButtonLocationDMS);
		} else if (cameraApp
				.getLocationOption() == 2) {
			locationOptionGroup
					.check(R.id.radioButtonLocationCityName);
		} else if (cameraApp
				.getLocationOption() == 3) {
			locationOptionGroup
					.check(R.id.radioButtonLocationCityAndCountryName);
		}
		locationOptionGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == R.id.radioButtonLocationLatLon) {
							cameraApp
									.setLocationOption(0);
						} else if (checkedId == R.id.radioButtonLocationDMS) {
							cameraApp
									.setLocationOption(1);
						} else if (checkedId == R.id.radioButtonLocationCityName) {
							cameraApp
									.setLocationOption(2);
							// Both city options show the same notice every time one is chosen.
							AlertFactory messageDialog = new AlertFactory(
									CameraAppDetailActivity.this);
							messageDialog.createAlert(ResourceStrings
									.getString(R.string.notice), ResourceStrings.getString(R.string.city_name_warning),
									ResourceStrings.getString(android.R.string.ok));
						} else if (checkedId == R.id.radioButtonLocationCityAndCountryName) {
							cameraApp
									.setLocationOption(3);
							AlertFactory messageDialog = new AlertFactory(
									CameraAppDetailActivity.this);
							messageDialog.createAlert(ResourceStrings
									.getString(R.string.notice), ResourceStrings.getString(R.string.city_name_warning),
									ResourceStrings.getString(android.R.string.ok));
						}
						settingsChanged = true;
					}
				});
		locationOptionGroup
				.setVisibility((cameraApp.isIncludeLocation()) ? View.VISIBLE
						: View.GONE);

		titleText.setText(cameraApp.getName());
		nameText.setText(cameraApp.getName());

		// A record with no photo folder shows a red "not set" label instead of a path.
		if (cameraApp.getDirectory().equals("")) {
			photoDirText.setTextColor(Color.RED);
			photoDirText.setText(ResourceStrings
					.getString(R.string.photo_directory_not_set));
		} else {
			photoDirText.setTextColor(defaultTextColor);
			photoDirText.setText(cameraApp.getDirectory());
		}
		copyDirText.setText(cameraApp.getCopyDirectory());
		// Only the custom size type (3) shows the numeric size and the slider.
		if (cameraApp.getTextSizeType() == 3) {
			textSizeText.setText(ResourceStrings.getString(R.string.text_size) + ": "
					+ cameraApp
							.getTextSize());
			textSizeBar.setVisibility(View.VISIBLE);
		} else {
			textSizeText.setText(ResourceStrings
					.getString(R.string.text_size));
			textSizeBar.setVisibility(View.GONE);
		}

		if (cameraApp.isAutoTextMargin()) {
			textMarginText.setText(ResourceStrings
					.getString(R.string.text_margin)
					+ ResourceStrings.getString(R.string.automatic));
			textMarginBar.setEnabled(false);
		} else {
			textMarginText.setText(ResourceStrings
					.getString(R.string.text_margin)
					+ cameraApp.getTextMargin());
		}
		photoQualityText.setText(ResourceStrings
				.getString(R.string.photo_quality)
				+ " "
				+ cameraApp
						.getPhotoQuality());

		// Shows the text-border setting as a yes-or-no answer.
		textBorderText.setText(ResourceStrings
				.getString(R.string.add_text_border)
				+ "? "
				+ ResourceStrings.getString(cameraApp
						.isUseTextBorder() ? R.string.yes : R.string.no));
		int selectedColor = cameraApp.getTextColor();
		textColorDot.setColor(selectedColor);

		includeLocationSwitch
				.setOn(cameraApp.isIncludeLocation());
		separateLineCheck.setChecked(cameraApp.isLocationOnNewLine());
		useFileTimeSwitch.setOn(cameraApp.isUseFileCreationTime());
		addLogoSwitch.setOn(cameraApp.isAddLogo());
		// logoButton is looked up here. onActivityResult and the add-logo switch listener both
		// depend on this assignment.
		logoButton = (ImageButton) findViewById(R.id.imageButtonLogo);
		if (cameraApp.isAddLogo()) {
			// A null bitmap, meaning the file is missing or unreadable, falls back to the
			// file-not-found icon.
			Bitmap bitmap = BitmapFactory.decodeFile(cameraApp.getLogoFilePath());
			if (bitmap != null)
				logoButton.setImageBitmap(bitmap);
			else
				logoButton.setImageResource(R.mipmap.ic_file_not_found);
		} else {
			logoButton.setVisibility(View.GONE);
		}
		addLogoSwitch.setListener(new OnSwitchListener() {
			@Override
			public void onSwitchChanged(boolean isOn) {
				cameraApp.setAddLogo(isOn);
				if (isOn) {
					// Turning the logo on with no logo chosen yet opens the image picker; the
					// result returns as PICK_LOGO_REQUEST.
					if (cameraApp.getLogoFilePath().isEmpty()) {
						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setType("image/*");
						startActivityForResult(intent, PICK_LOGO_REQUEST);
					} else {
						Bitmap bitmap = BitmapFactory.decodeFile(cameraApp
								.getLogoFilePath());
						if (bitmap != null)
							logoButton.setImageBitmap(bitmap);
						else
							logoButton.setImageResource(R.mipmap.ic_file_not_found);
						logoButton.setVisibility(View.VISIBLE);
					}
				} else {
					logoButton.setVisibility(View.GONE);
				}

				settingsChanged = true;
			}
		});

		logoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, PICK_LOGO_REQUEST);
			}
		});

		// The activity handles all three bars and tells them apart by reference.
		textSizeBar.setOnSeekBarChangeListener(this);
		textMarginBar.setOnSeekBarChangeListener(this);
		photoQualityBar.setOnSeekBarChangeListener(this);
		// Called after every view is found, because it uses the spinners, textSizeText and
		// textSizeBar.
		refreshSpinners();

		// In the free build outside trial mode, the premium settings section is disabled.
		if (AppConstants.FREE_VERSION && !cameraApp.isTrialMode())
			setChildrenEnabled(
					(LinearLayout) findViewById(R.id.linearLayoutPremiumSettings), false);
		if (!AppConstants.FREE_VERSION) {
			((TextView) findViewById(R.id.buttonUpgrade)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.buttonTryIt)).setVisibility(View.GONE);
		}
		// The try button is hidden in the free build when trial mode is already on or no free
		// stamps remain.
		if ((AppConstants.FREE_VERSION && cameraApp.isTrialMode())
				|| (AppConstants.FREE_VERSION && CamerasActivity
						.getRemainingFreeStamps(this) <= 0)) {
			((TextView) findViewById(R.id.buttonTryIt)).setVisibility(View.GONE);
		}
		loadAd("Deleted By AllInOne");
		
		// Checks that the copy destination is still reachable: through the stored tree URI in URI
		// mode, or by path otherwise. If it is not, the label turns red and an error alert is
		// shown, but the setting is kept.
		File copyDirectory = new File(cameraApp.getCopyDirectory());
		if (cameraApp.isUseDirectoryUri()) {
			DocumentFile dir = DocumentFile.fromTreeUri(this, Uri.parse(cameraApp
					.getDirectoryUri()));
			if (!dir.exists()
					|| !dir.canWrite()) {
				copyDirText.setTextColor(Color.RED);
				AlertFactory fdialog = new AlertFactory(this);
				fdialog.createAlertWithListener(ResourceStrings.getString(R.string.error),
						ResourceStrings
								.getString(R.string.photo_directory_not_accessible),
						ResourceStrings
								.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0,
									int arg1) {
							}
						});
			}
		} else {
			if (!copyDirectory.exists() || !copyDirectory.canWrite()) {
				copyDirText.setTextColor(Color.RED);
				AlertFactory fdialog = new AlertFactory(this);
				fdialog.createAlertWithListener(
						ResourceStrings.getString(R.string.error),
						ResourceStrings.getString(R.string.photo_directory_not_accessible),
						ResourceStrings.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0,
									int arg1) {
							}
						});
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (seekBar == textSizeBar) {
			textSizeText.setText(ResourceStrings
					.getString(R.string.text_size) + ": " + (progress + TEXT_SIZE_MIN));
		} else if (seekBar == photoQualityBar) {
			photoQualityText.setText(ResourceStrings.getString(R.string.photo_quality)
					+ " " + (progress + QUALITY_MIN));
		} else if (seekBar == textMarginBar) {
			textMarginText.setText(ResourceStrings.getString(R.string.text_margin) + (progress + MARGIN_MIN));
		}
	}

	@Override
	protected void onStop() {
		// Saves pending edits whenever the screen leaves the foreground.
		saveIfChanged();
		super.onStop();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Converts progress back to a stored value. For example, margin progress 0 stores the
		// minimum margin of 5.
		if (seekBar == textSizeBar) {
			cameraApp.setTextSize(textSizeBar.getProgress() + TEXT_SIZE_MIN);
			settingsChanged = true;
		} else if (seekBar == photoQualityBar) {
			cameraApp.setPhotoQuality(photoQualityBar.getProgress() + QUALITY_MIN);
			settingsChanged = true;
		} else if (seekBar == textMarginBar) {
			cameraApp.setTextMargin(textMarginBar.getProgress() + MARGIN_MIN);
			settingsChanged = true;
		}

	}

	// After confirmation, trial mode is turned on and the current format is copied into the basic
	// format. recreate() then passes through onStop, which saves the record before onCreate
	// reloads it, so the rebuilt screen shows trial mode.
	public void tryIt(View view) {
		new AlertFactory(this).createAlertWithListener(null,
				ResourceStrings.getString(R.string.try_starts_message), ResourceStrings.getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cameraApp.setTrialMode(true);
						cameraApp.setDateTimeFormatBasic(cameraApp.getDateTimeFormat());
						settingsChanged = true;
						recreate();
					}
				});
	}

	// Opens the paid build's store page through the market: scheme. If no app handles that scheme,
	// ActivityNotFoundException triggers the web URL instead.
	public void upgrade(View view) {
		try {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + "com.example.cameratimestamp.pro")));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id="
							+ "com.example.cameratimestamp.pro")));
		}
	}

}
