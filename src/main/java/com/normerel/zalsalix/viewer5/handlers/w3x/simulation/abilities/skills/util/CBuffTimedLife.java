/*
 * Gives a summoned or raised unit a lifetime that kills it when the time runs out. It adds nothing
 * on add. On removal it tells expiry apart from early removal by checking the remaining time. It
 * cannot be dispelled.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

/**
 * The lifetime of a summoned or raised unit: the unit shows the time it has left as a bar, and dies
 * when it has run out.
 */
public class CBuffTimedLife extends CBuffTimed {

	public CBuffTimedLife(final int handleId, final War3ID alias, final float duration) {
		super(handleId, alias, alias, duration);
	}

	@Override
	public boolean isTimedLifeBar() {
		return true;
	}

	@Override
	protected void onBuffAdd(final CSimulation game, final CUnit unit) {
	}

	@Override
	protected void onBuffRemove(final CSimulation game, final CUnit unit) {
		// Taken off because the time ran out: the unit's life ends with it.
		if (!unit.isDead() && (getDurationMax() > 0) && (getDurationRemaining(game, unit) <= 0)) {
			unit.kill(game);
		}
	}

	@Override
	public boolean isDispellable() {
		return false;
	}
}
