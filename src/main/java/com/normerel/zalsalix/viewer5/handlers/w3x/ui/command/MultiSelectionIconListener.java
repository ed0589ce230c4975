/*
 * Splits an icon press into press, release and click callbacks, each given the icon's index in its
 * row.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui.command;

/**
 * Told of the presses on the icons of a row (the selected units, the hero bar), by the icon's index.
 */
public interface MultiSelectionIconListener {
	void multiSelectIconPress(int iconIndex);

	void multiSelectIconRelease(int iconIndex);

	void multiSelectIconClicked(int iconIndex);
}
