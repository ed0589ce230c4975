/*
 * Upgrade class constants, parsed without regard to case.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat;

import java.util.Locale;

public enum CUpgradeClass {
	ARMOR, ARTILLERY, MELEE, RANGED, CASTER;

	public static CUpgradeClass parseUpgradeClass(final String upgradeClassString) {
		try {
			return CUpgradeClass.valueOf(upgradeClassString.toUpperCase(Locale.ROOT));
		}
		catch (final Exception e) {
			// Unknown text and a null string both end up here, so callers get null with nothing
			// logged.
			return null;
		}
	}
}
