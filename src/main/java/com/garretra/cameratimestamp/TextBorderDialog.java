/*
 * Edits the stamp's text border in a dialog with a checkbox for on or off, a colour dot that opens
 * a colour picker, and a seek bar for the width. Edits stay in the views and in borderColor until
 * OK. OK writes all three values into the given settings and rewrites the label; Cancel drops
 * them. Each call to show inflates new views and reloads the values from the settings.
 */
package com.garretra.cameratimestamp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garretra.cameraautotimestamp.R;
import com.garretra.middletier.ui.DotView;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import resources.ResourceStrings;
import settings.StampSettings;

/**
 * The text border dialog of the camera settings screen: turns the border on or
 * off and sets its colour and width; OK writes them into the camera's settings
 * and updates the given label.
 */
public class TextBorderDialog {

	/**
	 * The allowed widths, both ends included. The seek bar runs from 0 to WIDTH_MAX - WIDTH_MIN,
	 * and a progress value p stands for width p + WIDTH_MIN.
	 */
	private static final int WIDTH_MIN = 1;
	private static final int WIDTH_MAX = 20;

	private Context context;
	private StampSettings cameraApp;
	private TextView label;
	/**
	 * Holds the colour picked so far. It is a field because the picker callback and the OK handler
	 * both read it after show returns.
	 */
	private int borderColor;

	public TextBorderDialog(Context context, StampSettings cameraApp, TextView label) {
		this.context = context;
		this.cameraApp = cameraApp;
		this.label = label;
	}

	public void show() {
		View view = View.inflate(context, R.layout.text_border_dlg, null);
		final CheckBox useBorderCheck = (CheckBox) view.findViewById(R.id.checkboxUseTextBorder);
		final DotView colorDot = (DotView) view.findViewById(R.id.dotViewBorderColor);
		final TextView widthText = (TextView) view.findViewById(R.id.textViewBorderWidth);
		final SeekBar widthBar = (SeekBar) view.findViewById(R.id.seekBarBorderWidth);

		useBorderCheck.setChecked(cameraApp.isUseTextBorder());
		borderColor = cameraApp.getTextBorderColor();
		colorDot.setColor(borderColor);
		colorDot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ColorPickerDialog colorPickerDialog = new ColorPickerDialog(context, borderColor);
				colorPickerDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
					@Override
					public void onColorChanged(int color) {
						borderColor = color;
						colorDot.setColor(color);
					}
				});
				colorPickerDialog.show();
			}
		});

		widthBar.setMax(WIDTH_MAX - WIDTH_MIN);
		widthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				widthText.setText(ResourceStrings.getString(R.string.border_width) + ": " + (progress + WIDTH_MIN));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// A stored width outside the range is clamped before it is shown: 0 shows as 1 (progress
		// 0), and 35 shows as 20 (progress 19).
		int width = Math.max(WIDTH_MIN, Math.min(WIDTH_MAX, cameraApp.getTextBorderWidth()));
		widthBar.setProgress(width - WIDTH_MIN);
		// The text is set here as well because setProgress(0), as for width 1, does not change the
		// progress, so no change callback fires.
		widthText.setText(ResourceStrings.getString(R.string.border_width) + ": " + width);

		new AlertDialog.Builder(context).setTitle(ResourceStrings.getString(R.string.add_text_border)).setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The width is saved from the bar, so a clamped stored width is saved
						// clamped even if the user never moved the bar.
						cameraApp.setUseTextBorder(useBorderCheck.isChecked());
						cameraApp.setTextBorderColor(borderColor);
						cameraApp.setTextBorderWidth(widthBar.getProgress() + WIDTH_MIN);
						// The label reads the flag back from the settings, so it shows the value
						// that was just stored.
						label.setText(ResourceStrings.getString(R.string.add_text_border) + "? "
								+ ResourceStrings.getString(cameraApp.isUseTextBorder() ? R.string.yes : R.string.no));
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

}
