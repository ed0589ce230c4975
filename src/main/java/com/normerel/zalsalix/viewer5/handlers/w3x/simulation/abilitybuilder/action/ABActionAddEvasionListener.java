/*
 * Builds an evasion listener for the ability found in the local store and attaches it to the
 * caster. It leaves the listener in the same store, where ABActionRemoveEvasionListener takes it
 * back out.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.action;

import java.util.Map;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability.AbstractAbilityBuilderAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.core.ABAction;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.core.ABLocalStoreKeys;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.listener.ABAttackEvasionListener;

/**
 * Gives the caster the ability's evasion, at the chance of the level's field that it names; the
 * listener stays in the store for {@link ABActionRemoveEvasionListener}.
 */
public class ABActionAddEvasionListener implements ABAction {
	/** Where the listener waits to be taken off. */
	static final String LISTENER = "_evasionListener";
	/**
	 * The name of the level field handed to the listener for the chance; nothing is read from it
	 * here.
	 */
	private final String chanceField;

	public ABActionAddEvasionListener(final String chanceField) {
		this.chanceField = chanceField;
	}

	@Override
	public void runAction(final CSimulation game, final CUnit caster, final Map<String, Object> localStore,
			final int castId) {
		// The local store must hold an AbstractAbilityBuilderAbility under ABILITY, or the cast
		// throws.
		final ABAttackEvasionListener listener = new ABAttackEvasionListener(
				(AbstractAbilityBuilderAbility) localStore.get(ABLocalStoreKeys.ABILITY), this.chanceField);
		caster.addEvasionListener(listener);
		// A second run replaces the stored listener, so the remove action then takes off only the
		// newest one.
		localStore.put(LISTENER, listener);
	}
}
