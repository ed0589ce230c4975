package com.normerel.zalsalix.input.touch;

/**
 * How touch input is interpreted; {@link #iniValue} is the spelling used in
 * the INI.
 */
public enum TouchStyle {

	TAP_HOLD("TapHold"),
	DOUBLE_TAP("DoubleTap");

	public final String iniValue;

	TouchStyle(final String iniValue) {
		this.iniValue = iniValue;
	}

	/**
	 * Matching trims and ignores case. A null or unknown spelling returns the fallback unchanged.
	 */
	public static TouchStyle parse(final String value, final TouchStyle fallback) {
		if (value != null) {
			for (final TouchStyle style : values()) {
				if (style.iniValue.equalsIgnoreCase(value.trim())) {
					return style;
				}
			}
		}
		return fallback;
	}
}
