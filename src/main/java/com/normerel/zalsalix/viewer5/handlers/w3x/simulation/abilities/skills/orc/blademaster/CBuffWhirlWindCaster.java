/*
 * A timed buff whose add and remove hooks do nothing; it marks the unit for the duration it is
 * given and reports no timed life bar.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.orc.blademaster;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffTimed;

/**
 * The buff of a unit that whirls about (bladestorm) for its duration; a whirling hero casts none of
 * its other spells by itself. No spell of the game gives it yet.
 */
public class CBuffWhirlWindCaster extends CBuffTimed {
	public CBuffWhirlWindCaster(final int handleId, final War3ID alias, final float duration) {
		// The same id is used as both code and alias, and the caller's duration goes unchanged to
		// CBuffTimed.
		super(handleId, alias, alias, duration);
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
}
