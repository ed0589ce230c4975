/*
 * doEffect takes the caster's life and mana ratios once, passes them to spawn for the rider and
 * then the mount, each created for the same player at the caster's position and facing. It hands
 * selection to the rider if the rider was created, then removes the caster. populateData must have
 * set both unit ids beforehand.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.nightelf.units;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityNoTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;

/**
 * Splits the caster into a rider unit and a mount unit, both keeping the
 * caster's life and mana ratios, and removes the caster.
 */
public class CAbilityDecouple extends CAbilityNoTargetSpellBase {
	private War3ID riderUnitId;
	private War3ID mountUnitId;

	public CAbilityDecouple(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	@Override
	public int getBaseOrderId() {
		return 852509;
	}

	@Override
	public boolean isMagic() {
		return false;
	}

	@Override
	public void populateData(final GameObject abilityGameObject, final int level) {
		// Both unit ids are stored as strings and converted with War3ID.fromFieldValue.
		this.riderUnitId = War3ID.fromFieldValue(abilityGameObject.getFieldAsString("DataA" + level, 0));
		this.mountUnitId = War3ID.fromFieldValue(abilityGameObject.getFieldAsString("DataB" + level, 0));
	}

	private static CUnit spawn(final CSimulation game, final CUnit unit, final War3ID id, final float lifeRatio,
			final float manaRatio) {
		final CUnit spawned = game.createUnitSimple(id, unit.getPlayerIndex(), unit.getX(), unit.getY(),
				unit.getFacing());
		// If createUnitSimple returns null, no stats are set and null is passed back to the
		// caller.
		if (spawned != null) {
			// Life is floored at 1. Example: maximum 400 at ratio 0.25 gives 100; at ratio 0.001
			// it gives 0.4, which is raised to 1.
			spawned.setLife(game, Math.max(1.0f, spawned.getMaximumLife() * lifeRatio));
			// Units without mana keep their default mana; the ratio is applied only when the
			// maximum is positive.
			if (spawned.getMaximumMana() > 0) {
				spawned.setMana(spawned.getMaximumMana() * manaRatio);
			}
		}
		return spawned;
	}

	@Override
	public boolean doEffect(final CSimulation game, final CUnit unit, final AbilityTarget target) {
		// Ratios are computed once and shared by both spawned units.
		final float lifeRatio = unit.getLife() / Math.max(1, unit.getMaximumLife());
		final float manaRatio = unit.getMaximumMana() > 0 ? unit.getMana() / unit.getMaximumMana() : 1.0f;

		final CUnit rider = spawn(game, unit, this.riderUnitId, lifeRatio, manaRatio);
		spawn(game, unit, this.mountUnitId, lifeRatio, manaRatio);

		// Only the rider takes over the selection; the mount is spawned either way.
		if (rider != null) {
			game.unitPreferredSelectionReplacement(unit, rider);
		}

		// The caster is removed even if both spawns returned null.
		game.removeUnit(unit);
		return false;
	}
}
