package com.garretra.middletier.ui;

/**
 * Hears when the user turns an OnOffSwitch on or off.
 */
public interface OnSwitchListener {

	void onSwitchChanged(boolean isOn);

}
