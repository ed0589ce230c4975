/*
 * Pairs pen button actions with ini text, and parses text back into a button.
 */
package com.normerel.zalsalix.input.touch;

public enum PenButton {
	SHIFT("Shift"), CTRL("Ctrl"), DRAG("Drag"), RIGHT_CLICK("RightClick");

	public final String iniValue;

	PenButton(final String iniValue) {
		this.iniValue = iniValue;
	}

	/**
	 * Matching ignores case and outer spaces, so " ctrl " gives CTRL; null or unknown text returns
	 * fallback.
	 */
	public static PenButton parse(final String value, final PenButton fallback) {
		if (value != null) {
			for (final PenButton button : values()) {
				if (button.iniValue.equalsIgnoreCase(value.trim())) {
					return button;
				}
			}
		}
		return fallback;
	}
}
