/*
 * Defines a timed, magic, positive buff that cannot be dispelled and shows no timed life bar;
 * adding or removing it leaves the unit unchanged.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.alchemist;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffTimed;

/**
 * Healing Spray's timed positive buff. It carries no effect of its own.
 */
public class CBuffHealingSpray extends CBuffTimed {

	/**
	 * The alias is passed to the timed base class as both of its ids, together with the duration.
	 */
	public CBuffHealingSpray(final int handleId, final War3ID alias, final float duration) {
		super(handleId, alias, alias, duration);
	}

	@Override
	public boolean isDispellable() {
		return false;
	}

	@Override
	public boolean isMagic() {
		return true;
	}

	@Override
	public boolean isPositive() {
		return true;
	}

	@Override
	public boolean isTimedLifeBar() {
		return false;
	}

	/**
	 * These add and remove hooks are empty, so no stats or state on the unit change; only the
	 * buff's own presence and flags matter.
	 */
	@Override
	public void onBuffAdd(final CSimulation game, final CUnit whichUnit) {
	}

	@Override
	public void onBuffRemove(final CSimulation game, final CUnit whichUnit) {
	}
}
