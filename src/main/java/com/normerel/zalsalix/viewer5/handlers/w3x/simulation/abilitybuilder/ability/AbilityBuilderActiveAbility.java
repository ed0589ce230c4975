/*
 * An ability-builder ability that has a single icon and is cast by an order. It adds switching on
 * and off, a cast range that can be overridden, and the target types it accepts.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability;

import java.util.EnumSet;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.GenericSingleIconActiveAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CTargetType;

/**
 * An ability of the ability builder that a unit casts by an order.
 */
public interface AbilityBuilderActiveAbility extends AbilityBuilderAbility, GenericSingleIconActiveAbility {
	/** Switches the ability on, as a toggled ability is by its order. */
	void activate(CSimulation game, CUnit caster);

	/**
	 * Switches the ability off, the counterpart of activate.
	 */
	void deactivate(CSimulation game, CUnit caster);

	/** Replaces the cast range of the levels until they are read again. */
	void setCastRange(float castRange);

	/**
	 * The kinds of target that casts of the ability accept.
	 */
	EnumSet<CTargetType> getTargetsAllowed();
}
