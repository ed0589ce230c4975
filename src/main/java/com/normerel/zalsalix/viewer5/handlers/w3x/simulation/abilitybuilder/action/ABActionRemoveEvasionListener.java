/*
 * Undoes ABActionAddEvasionListener by pulling its listener out of the local store and detaching
 * it from the caster.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.action;

import java.util.Map;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.core.ABAction;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners.CUnitAttackEvasionListener;

/**
 * Takes off the caster the evasion that {@link ABActionAddEvasionListener} gave.
 */
public class ABActionRemoveEvasionListener implements ABAction {
	@Override
	public void runAction(final CSimulation game, final CUnit caster, final Map<String, Object> localStore,
			final int castId) {
		// Removing the key, rather than just reading it, makes a second run do nothing. The null
		// check also covers a store where the add never ran.
		final Object listener = localStore.remove(ABActionAddEvasionListener.LISTENER);
		if (listener != null) {
			caster.removeEvasionListener((CUnitAttackEvasionListener) listener);
		}
	}
}
