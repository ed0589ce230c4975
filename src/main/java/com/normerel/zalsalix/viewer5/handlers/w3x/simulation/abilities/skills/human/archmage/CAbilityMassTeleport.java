/*
 * Moves the caster and a capped group of its player's units to the cast target once the spell
 * takes effect. populateData stores the level's cap. doEffect gathers living, visible,
 * non-building units of the caster's player around the caster, then places the caster and each
 * gathered unit at a free point near the target.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.human.archmage;

import java.util.ArrayList;
import java.util.List;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;

/**
 * Mass Teleport (AHmt): cast at a friendly unit, it takes the caster and up to the level's number
 * of units (DataA) of its player that stand within the area around it, no buildings, to the
 * target's side once the cast is done.
 */
public class CAbilityMassTeleport extends CAbilityTargetSpellBase {
	/**
	 * The cap counts only the units taken along, not the caster. A missing field reads as zero,
	 * and then only the caster moves.
	 */
	private int numberOfUnits;

	public CAbilityMassTeleport(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	@Override
	public void populateData(final GameObject worldEditorAbility, final int level) {
		this.numberOfUnits = worldEditorAbility.getFieldAsInteger("DataA" + level, 0);
	}

	@Override
	public int getBaseOrderId() {
		return 852093;
	}

	@Override
	public boolean doEffect(final CSimulation simulation, final CUnit caster, final AbilityTarget target) {
		final List<CUnit> travellers = new ArrayList<>();
		// The search is centred on the caster's own position. The size check inside the filter
		// caps the list, so with a cap of 3 and five units nearby, only the first three found are
		// taken.
		simulation.getWorldCollision().enumUnitsInRange(caster.getX(), caster.getY(), getAreaOfEffect(), (unit) -> {
			if ((unit != caster) && (unit != target) && (unit.getPlayerIndex() == caster.getPlayerIndex())
					&& !unit.isDead() && !unit.isBuilding() && !unit.isHidden()
					&& (travellers.size() < this.numberOfUnits)) {
				travellers.add(unit);
			}
			return false;
		});
		// The caster is added after the search, so it never counts against the cap; index 0 makes
		// it the first traveller placed.
		travellers.add(0, caster);
		for (final CUnit traveller : travellers) {
			// Each traveller looks for its own free point around the target, in list order.
			final float[] free = traveller.findFreePoint(target.getX(), target.getY(), simulation);
			traveller.setPointAndCheckUnstuck(free[0], free[1], simulation);
			simulation.unitRepositioned(traveller);
		}
		return false;
	}
}
