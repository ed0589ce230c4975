package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.core;

import com.normerel.zalsalix.util.SafeParse;

/**
 * Parsing of numeric values from ability data written as text, delegating to
 * {@link SafeParse}.
 */
public final class ABDataText {
	private ABDataText() {
	}

	/**
	 * Null or malformed text yields whatever SafeParse returns; nothing is added here.
	 */
	public static float parseFloat(final String text) {
		return SafeParse.parseFloat(text);
	}

	public static int parseInt(final String text) {
		return SafeParse.parseInt(text);
	}

	public static long parseLong(final String text) {
		return SafeParse.parseLong(text);
	}
}
