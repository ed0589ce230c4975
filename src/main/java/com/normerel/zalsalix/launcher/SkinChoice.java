package com.normerel.zalsalix.launcher;

/**
 * Whether a skin has been explicitly chosen, and which skin to load.
 */
public final class SkinChoice {
	private SkinChoice() {
	}

	/**
	 * Whether the value is a skin choice already made.
	 */
	public static boolean isChosen(final String value) {
		// Exact, case-sensitive match; null and any other spelling count as not chosen.
		return "classic".equals(value) || "reforged".equals(value);
	}

	/**
	 * The skin to load: classic when classic was chosen, otherwise reforged
	 * when it is available, else classic.
	 */
	public static String resolve(final String value, final boolean reforgedAvailable) {
		// Anything but "classic", including null and unknown values, depends only on whether
		// reforged is available.
		if ("classic".equals(value)) {
			return "classic";
		}
		return reforgedAvailable ? "reforged" : "classic";
	}
}
