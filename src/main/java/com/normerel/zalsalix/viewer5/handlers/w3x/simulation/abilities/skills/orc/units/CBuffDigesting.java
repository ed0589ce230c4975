/*
 * A marker buff whose add and remove hooks do nothing, so its presence on the unit is its whole
 * effect.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.orc.units;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffTimed;

/**
 * The mark of a unit that digests the unit it devoured, for as long as it does; it has no effect of
 * its own and is not dispelled.
 */
public class CBuffDigesting extends CBuffTimed {
	public CBuffDigesting(final int handleId, final War3ID alias) {
		// The constructor takes no duration and always passes zero, unlike the whirlwind buff,
		// which takes one from its caller.
		super(handleId, alias, alias, 0);
	}

	@Override
	protected void onBuffAdd(final CSimulation game, final CUnit unit) {
	}

	@Override
	protected void onBuffRemove(final CSimulation game, final CUnit unit) {
	}

	@Override
	public boolean isTimedLifeBar() {
		return false;
	}

	@Override
	public boolean isDispellable() {
		return false;
	}
}
