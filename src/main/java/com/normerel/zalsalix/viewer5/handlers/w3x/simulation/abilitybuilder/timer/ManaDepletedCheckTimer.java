/*
 * Checks the caster once per step while its repeating timer runs. The off actions come from
 * ABTimer and run through its runActions, at most once per timer.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.timer;

import java.util.List;
import java.util.Map;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.core.ABAction;

/**
 * Watches the caster of an ability that is toggled on and costs mana while it stays on: on the
 * first step that the caster's mana is below what the ability needs, it runs the actions that turn
 * the ability off, and stops. It also stops, without running them, once the caster dies; the
 * ability stops it when it is turned off otherwise.
 */
public class ManaDepletedCheckTimer extends ABTimer {
	private final float manaNeeded;

	/**
	 * @param manaNeeded     the mana that the caster must keep for the ability to stay on; at 0
	 *                       the ability stays on until the mana is gone
	 * @param offActions     the actions that turn the ability off
	 */
	public ManaDepletedCheckTimer(final String abilityId, final CUnit caster, final Map<String, Object> localStore,
			final List<ABAction> offActions, final int castId, final float manaNeeded) {
		super(abilityId, caster, localStore, offActions, castId);
		this.manaNeeded = manaNeeded;
		setTimeoutTime(STEP_TIME);
		setRepeats(true);
	}

	@Override
	public void onFire(final CSimulation simulation) {
		final CUnit caster = getCaster();
		if (caster.isDead()) {
			kill(simulation);
		}
		else if ((caster.getMana() <= 0) || (caster.getMana() < this.manaNeeded)) {
			// Killed before the actions run, so the timer never fires again after them, whatever
			// they do.
			kill(simulation);
			runActions(simulation);
		}
	}
}
