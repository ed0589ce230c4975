/*
 * Marks a unit with a buff that has no effect of its own: every hook is empty and the base class
 * gets a duration of 0. Its presence can be found by alias through CUndeadUnitAbilities.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.undead.units;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffTimed;

public class CBuffPrioritize extends CBuffTimed {

	public CBuffPrioritize(final int handleId, final War3ID alias) {
		// The duration passed to the base class is 0, and nothing here ever removes the buff.
		super(handleId, alias, alias, 0);
	}

	@Override
	public boolean isTimedLifeBar() {
		return false;
	}

	@Override
	public void onBuffAdd(final CSimulation game, final CUnit caster) {

	}

	@Override
	public void onBuffRemove(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onDeath(final CSimulation game, final CUnit cUnit) {
	}

	@Override
	public void onTick(final CSimulation game, final CUnit cUnit) {
	}
}
