/*
 * Regeneration type constants with a lenient parser that turns blank or unrecognised text into
 * NONE.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat;

import com.normerel.zalsalix.util.Log;

import java.util.Locale;

public enum CRegenType {
	NONE, ALWAYS, BLIGHT, DAY, NIGHT;

	public static CRegenType parseRegenType(final String typeString) {
		if (typeString.trim().isEmpty()) {
			return NONE;
		}
		try {
			// Uppercasing with Locale.ROOT makes "night" parse as NIGHT in any default locale.
			return CRegenType.valueOf(typeString.toUpperCase(Locale.ROOT));
		}
		catch (final Exception exc) {
			Log.error(exc);
			return NONE;
		}
	}
}
