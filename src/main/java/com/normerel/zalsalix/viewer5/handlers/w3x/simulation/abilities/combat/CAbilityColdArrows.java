/*
 * Gives the cold arrows their own type on top of the generic do-nothing ability. All their
 * behavior comes from CAbilityGenericDoNothing, and visit lets visitors pick them out.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.combat;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityGenericDoNothing;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;

/**
 * The cold arrows of a unit's weapon (an autocast attack): the unit holds it at its level and it is
 * found by its code; no code of the game makes one yet, and its slowing hit waits until one does.
 */
public class CAbilityColdArrows extends CAbilityGenericDoNothing {
	public CAbilityColdArrows(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
