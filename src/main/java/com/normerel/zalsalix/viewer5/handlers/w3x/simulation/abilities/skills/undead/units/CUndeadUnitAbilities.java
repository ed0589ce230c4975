/*
 * Provides static lookups that scan a unit's abilities for a buff matching both a class and an
 * alias. hasBuff reduces this to a yes-or-no check for any buff type.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.undead.units;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.CBuff;

public final class CUndeadUnitAbilities {
	private CUndeadUnitAbilities() {
	}

	public static <T extends CBuff> T findBuff(final CUnit caster, final Class<T> buff,
			final War3ID buffReferenceId) {
		T foundBuff = null;
		// Returns the first match in the order getAbilities yields, or null when none matches. Any
		// duplicates with the same alias are ignored.
		for (final CAbility a : caster.getAbilities()) {
			if (buff.isInstance(a) && buffReferenceId.equals(a.getAlias())) {
				foundBuff = buff.cast(a);
				break;
			}
		}
		return foundBuff;
	}

	public static boolean hasBuff(final CUnit caster, final War3ID buffReferenceId) {
		// Passing CBuff.class matches a buff of any subclass, so only the alias decides.
		return findBuff(caster, CBuff.class, buffReferenceId) != null;
	}

}
