package com.normerel.zalsalix.input.touch;

/**
 * The player's chosen control scheme: mouse and keyboard, or touch.
 */
public enum ControlScheme {
	/** Mouse and keyboard. */
	MOUSE_KEYBOARD("Mouse"),
	/** Touch input. */
	TOUCH("Touch");

	/** The value stored for this scheme in the ini. */
	public final String iniValue;

	ControlScheme(final String iniValue) {
		this.iniValue = iniValue;
	}

	/** Parses a stored value, falling back to {@code fallback} for anything unknown. */
	public static ControlScheme parse(final String stored, final ControlScheme fallback) {
		if (stored != null) {
			for (final ControlScheme scheme : values()) {
				if (scheme.iniValue.equalsIgnoreCase(stored.trim())) {
					return scheme;
				}
			}
		}
		return fallback;
	}
}
