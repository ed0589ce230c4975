/*
 * Creates an illusion of a unit in one static call. It makes a unit of the source's type for the
 * player, marks it as an illusion with the damage factors, and links it to the source. It frees
 * its food and scales its life and mana to the source's share. When a duration is given, it adds a
 * timed-life buff so the illusion dies when the time runs out.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

/**
 * Makes the illusions of units: a unit of the source's type, with the source's share of life and
 * mana, that uses no food, deals and takes damage by the factors given, lives for the duration
 * under the buff, and leaves no corpse when it dies.
 */
public final class CIllusions {
	/**
	 * Static methods only; never instantiated.
	 */
	private CIllusions() {
	}

	/** The illusion of the source for the player at the point; null when its type is unknown. */
	public static CUnit create(final CSimulation game, final CUnit source, final int playerIndex, final float x,
			final float y, final float facing, final float damageDealtFactor, final float damageTakenFactor,
			final float duration, final War3ID buffId) {
		final CUnit illusion = game.createUnitSimple(source.getTypeId(), playerIndex, x, y, facing);
		// The unit could not be made, and nothing else is set.
		if (illusion == null) {
			return null;
		}
		illusion.setIllusion(damageDealtFactor, damageTakenFactor);
		illusion.setIllusionSource(source);
		// The illusion is counted as using no food for its player.
		game.getPlayer(playerIndex).setUnitFoodUsed(illusion, 0);
		// The same share of maximum life as the source: with a source at 300 of 600 and an
		// illusion maximum of 600, the illusion gets 300; the divisor is kept at least 1.
		illusion.setLife(game, (illusion.getMaximumLife() * source.getLife()) / Math.max(1, source.getMaximumLife()));
		// Mana follows the same share; a source with 0 maximum mana divides by 1, so the illusion
		// gets 0 mana.
		illusion.setMana((illusion.getMaximumMana() * source.getMana()) / Math.max(1, source.getMaximumMana()));
		// A duration of 0 or less adds no lifetime buff, so the illusion lasts until it is killed.
		if (duration > 0) {
			illusion.add(game, new CBuffTimedLife(game.getHandleIdAllocator().createId(), buffId, duration));
		}
		return illusion;
	}
}
