/*
 * Stores corpses as cargo: adding one marks it as held and puts it in the inherited cargo list,
 * and each tick restarts decay on every held corpse. Dropping one releases it at the carrier's
 * position. Unloading everything spreads several corpses evenly on a circle around the carrier.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.cargohold;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CTargetType;

import java.util.EnumSet;

public class CAbilityCargoHoldCorpses extends CAbilityCargoHold {
	private static final float DROP_SPREAD = 40f;

	public CAbilityCargoHoldCorpses(final int handleId, final War3ID alias, final War3ID buffID, final int cargoSize,
			final float cargoSpacing, final float unloadSpeed, final EnumSet<CTargetType> unloadableTypes) {
		super(handleId, alias, buffID, cargoSize, cargoSpacing, unloadSpeed, unloadableTypes);
	}

	// When several corpses are released together, spread them evenly on a circle around the unit
	private static void releaseCorpse(final CSimulation simulation, final CUnit unit, final CUnit corpse,
			final int index, final int total) {
		float dropX = unit.getX();
		float dropY = unit.getY();
		if (total > 1) {
			// With total 4, index 1 gives an angle of π/2, so that corpse lands offset (0, 40)
			// from the unit.
			final double angle = index * 2 * StrictMath.PI / total;
			dropX += (float) (StrictMath.cos(angle) * DROP_SPREAD);
			dropY += (float) (StrictMath.sin(angle) * DROP_SPREAD);
		}
		corpse.releaseCorpse(simulation, dropX, dropY);
	}

	public void addCorpse(final CSimulation game, final CUnit unit, final CUnit target) {
		target.holdCorpse(game);

		addUnit(unit, target);
	}

	@Override
	public void dropUnitByIndex(final CSimulation game, final CUnit unit, final int i) {
		game.unitSoundEffectEvent(unit, getAlias());
		// Passing index 0 and total 1 skips the circle, so the corpse lands exactly on the unit.
		releaseCorpse(game, unit, removeUnitAtIndex(unit, i), 0, 1);
	}

	public boolean isFull() {
		return getCargoCount() >= getCargoCapacity();
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
		for (int i = 0; i < getCargoCount(); i++) {
			getUnit(i).resetCorpseDecay(game);
		}
	}

	@Override
	public void unloadAllInstant(final CSimulation game, final CUnit unit) {
		if (!isEmpty()) {
			game.unitSoundEffectEvent(unit, getAlias());
			final int cargoCount = getCargoCount();
			for (int i = 0; i < cargoCount; i++) {
				// Removing from the last slot first keeps the lower indices valid, while i still
				// gives each corpse its own angle on the circle.
				releaseCorpse(game, unit, removeUnitAtIndex(unit, cargoCount - i - 1), i, cargoCount);
			}
		}
	}

}
