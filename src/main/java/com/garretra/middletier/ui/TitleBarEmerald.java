/*
 * A title bar that inflates its own layout into itself, then reads optional title text and icon
 * path attributes from XML and applies them. The icon path is reduced to a bare name and looked up
 * as a drawable resource in the application package.
 */
package com.garretra.middletier.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garretra.middletier.R;

public class TitleBarEmerald extends LinearLayout {

	private TextView title;
	private ImageView icon;
	private ImageButton menuButton;
	private Context context;

	public TitleBarEmerald(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Get the layout inflater
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View titleBarEmeraldView = inflater.inflate(R.layout.title_bar_emerald, null);
		addView(titleBarEmeraldView);

		title = (TextView) findViewById(R.id.textViewTitle);
		icon = (ImageView) findViewById(R.id.imageViewIcon);
		setMenuButton((ImageButton) findViewById(R.id.menuButton));

		// Must be assigned before setIconSrc runs below, since that method reads this field.
		this.context = context;

		// Read the title and icon attributes and
		// set them on the title bar.
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.com_garretra_middletier_ui_TitleBar);

		String strMetaData = a.getString(R.styleable.com_garretra_middletier_ui_TitleBar_barTitle);
		if (strMetaData != null) {
			this.setTitle(strMetaData);
		}

		strMetaData = a.getString(R.styleable.com_garretra_middletier_ui_TitleBar_iconSrc);
		if (strMetaData != null) {
			this.setIconSrc(strMetaData);
		}

		
		// Recycled only after both attributes have been read.
		a.recycle();
	}

	
	private void setMenuButton(ImageButton menuButton) {
		this.menuButton = menuButton;
	}

	public ImageView getIcon() {
		return icon;
	}

	public ImageButton getMenuButton() {
		return menuButton;
	}

	public TextView getTitle() {
		return title;
	}

	public void setIcon(int resId) {
		icon.setImageResource(resId);
	}
	
	public void setIconSrc(String iconSrc) {
		// For "images/logo.png" this gives "logo.png" and then "logo"; with no slash, lastIndexOf
		// returns -1, so the whole string is kept.
		String fileName = iconSrc.substring(iconSrc.lastIndexOf("/")+1);
		int dot = fileName.indexOf(".");
		String name = dot < 0 ? fileName : fileName.substring(0, dot);

		String packageName = context.getApplicationContext().getPackageName();

		// getIdentifier returns 0 when no drawable has this name, and that 0 is passed straight to
		// setIcon.
		int imgId = context.getApplicationContext().getResources()
				.getIdentifier(name, "drawable", packageName);

		setIcon(imgId);
	}

	public void setTitle(String strTitle) {
		title.setText(strTitle);
	}

}
