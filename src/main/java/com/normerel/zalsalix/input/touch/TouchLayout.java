/*
 * Maps touch-layout text from settings to a fixed set of layouts, each holding its current and
 * older ini spelling, a display name, a text key and an experimental flag. Both parse and
 * selectable hide experimental layouts unless experimental controls are enabled.
 */
package com.normerel.zalsalix.input.touch;

/** Touch gesture layouts, parsed independently from the control scheme. */
public enum TouchLayout {
	CLASSIC("Classic", "Classic", "Classic", "classic", false),
	DOUBLE_TAP("DoubleTap", "SingleFinger", "Double tap", "double_tap", false),
	SMART("Smart", "TapOrders", "Smart", "smart", false),
	HERO_ARENA("HeroArena", "HeroArena", "Hero Arena", "hero_arena", true);

	public final String iniValue;
	public final String englishName;
	public final String textKey;
	public final boolean experimental;
	/**
	 * Second accepted spelling, matched by parse alongside iniValue, so settings written with the
	 * older name (for example "TapOrders") still resolve to SMART.
	 */
	private final String olderIniValue;

	TouchLayout(final String iniValue, final String olderIniValue, final String englishName, final String textKey,
			final boolean experimental) {
		this.iniValue = iniValue;
		this.olderIniValue = olderIniValue;
		this.englishName = englishName;
		this.textKey = textKey;
		this.experimental = experimental;
	}

	public static TouchLayout parse(final String value, final TouchLayout fallback) {
		return parse(value, fallback, false);
	}

	/** Experimental layouts fall back to Smart unless experimental controls are enabled. */
	public static TouchLayout parse(final String value, final TouchLayout fallback, final boolean experimentalEnabled) {
		if (value != null) {
			final String trimmed = value.trim();
			for (final TouchLayout layout : values()) {
				// Matching trims the input and ignores case, and the first layout in declaration
				// order to match wins, so " classic " and "CLASSIC" both give CLASSIC.
				if (layout.iniValue.equalsIgnoreCase(trimmed) || layout.olderIniValue.equalsIgnoreCase(trimmed)) {
					// With experimental controls off, "HeroArena" resolves to SMART rather than to
					// the fallback.
					return layout.experimental && !experimentalEnabled ? SMART : layout;
				}
			}
		}
		// Reached for null input or text matching no layout.
		return fallback;
	}

	public boolean tapOrders() {
		return this == SMART || this == HERO_ARENA;
	}

	public static TouchLayout[] selectable(final boolean experimentalEnabled) {
		final TouchLayout[] all = values();
		int count = 0;
		for (final TouchLayout layout : all) {
			if (experimentalEnabled || !layout.experimental) {
				count++;
			}
		}
		// The first pass sizes the array exactly; the second fills it in declaration order, so
		// with experimental off the result is CLASSIC, DOUBLE_TAP, SMART.
		final TouchLayout[] selectable = new TouchLayout[count];
		int index = 0;
		for (final TouchLayout layout : all) {
			if (experimentalEnabled || !layout.experimental) {
				selectable[index++] = layout;
			}
		}
		return selectable;
	}

	public static int indexOf(final TouchLayout[] choices, final TouchLayout value) {
		for (int index = 0; index < choices.length; index++) {
			if (choices[index] == value) {
				return index;
			}
		}
		// A value absent from choices maps to the first entry, not -1.
		return 0;
	}

	/** True for every layout except Classic. */
	public boolean oneFingerCamera() {
		return this != CLASSIC;
	}
}
