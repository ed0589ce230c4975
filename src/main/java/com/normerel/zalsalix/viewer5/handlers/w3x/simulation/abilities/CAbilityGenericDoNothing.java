/*
 * Every lifecycle hook is empty, and this class overrides no order check or begin method, so it
 * adds nothing to the unit's behaviour beyond being held.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.AbstractGenericAliasedAbility;

/**
 * An ability of a row whose code has no behaviour in the game: the unit holds it at its level, it
 * is found by its code, and it does nothing.
 */
public class CAbilityGenericDoNothing extends AbstractGenericAliasedAbility {
	public CAbilityGenericDoNothing(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);
	}

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onRemove(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onDeath(final CSimulation game, final CUnit unit) {
	}

	@Override
	public CAbilityCategory getAbilityCategory() {
		// Reported as a spell rather than as a part of the unit.
		return CAbilityCategory.SPELL;
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
