/*
 * A timed magic buff that cannot be dispelled and, while on a unit, registers a healing-received
 * factor with it. The same factor is withdrawn when the buff ends, and the caller chooses whether
 * it counts as positive.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.forsakenpaladin;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffTimed;

public class CBuffHealingModifier extends CBuffTimed {
	private final float healingFactor;
	/**
	 * Only reported through isPositive; it has no effect on how healingFactor is applied.
	 */
	private final boolean positive;

	public CBuffHealingModifier(final int handleId, final War3ID alias, final float duration, final float healingFactor,
			final boolean positive) {
		super(handleId, alias, alias, duration);
		this.healingFactor = healingFactor;
		this.positive = positive;
	}

	@Override
	protected void onBuffAdd(final CSimulation game, final CUnit unit) {
		// The same float goes to both add and remove, so the unit's factor bookkeeping returns to
		// its earlier state.
		unit.addHealingReceivedFactor(healingFactor);
	}

	@Override
	protected void onBuffRemove(final CSimulation game, final CUnit unit) {
		unit.removeHealingReceivedFactor(healingFactor);
	}

	@Override
	public boolean isTimedLifeBar() {
		return false;
	}

	@Override
	public boolean isPositive() {
		return positive;
	}

	@Override
	public boolean isDispellable() {
		return false;
	}

	@Override
	public boolean isMagic() {
		return true;
	}
}
