package com.normerel.zalsalix.launcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Splits text into runs for small capitals: lower-case letters are turned
 * into capitals and marked small, everything else is kept as it is.
 */
public final class SmallCaps {
	/**
	 * Lower case is set this much smaller.
	 */
	public static final float SCALE = 0.8f;

	private SmallCaps() {
	}

	/**
	 * An empty word returns an empty list. Leading non-letters form a normal-size run.
	 */
	public static List<Run> runs(final String word) {
		final ArrayList<Run> runs = new ArrayList<>();
		StringBuilder run = new StringBuilder();
		boolean small = false;
		for (int i = 0; i < word.length(); i++) {
			final char c = word.charAt(i);
			final boolean lower = Character.isLowerCase(c);
			final boolean counted = lower || Character.isUpperCase(c);
			// A new run starts only when a letter changes case. Digits, spaces and punctuation
			// join the current run and leave small unchanged, so "Ab1c" gives "A" (normal) then
			// "B1C" (small).
			if (counted && run.length() > 0 && lower != small) {
				runs.add(new Run(run.toString(), small));
				run = new StringBuilder();
			}
			if (counted) {
				small = lower;
			}
			// Locale.ROOT keeps the upper-casing free of the default locale. One lower-case char
			// may become several, as 'ß' becomes "SS".
			run.append(lower ? String.valueOf(c).toUpperCase(Locale.ROOT) : String.valueOf(c));
		}
		if (run.length() > 0) {
			runs.add(new Run(run.toString(), small));
		}
		return runs;
	}

	public static final class Run {
		public final String text;

		/**
		 * Text drawn at {@link #SCALE}.
		 */
		public final boolean small;

		public Run(final String text, final boolean small) {
			this.text = text;
			this.small = small;
		}
	}
}
