/*
 * A base for passive abilities, with empty lifecycle hooks that subclasses override when they act.
 * It places them in the SPELL category and hands them to visitors through a single overload.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;

/**
 * A passive ability that takes no order: it acts by itself while the unit holds it; by default it
 * does nothing when added, removed, on a step or when its unit dies.
 */
public abstract class AbstractCAbilityPassiveNoOrders extends AbstractGenericAliasedAbility
		implements GenericSingleIconPassiveAbility {
	public AbstractCAbilityPassiveNoOrders(final int handleId, final War3ID code, final War3ID alias) {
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
		return CAbilityCategory.SPELL;
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		// The cast selects the GenericSingleIconPassiveAbility overload of accept. Every subclass
		// that does not override visit therefore reaches that one visitor method, whatever its
		// concrete type.
		return visitor.accept((GenericSingleIconPassiveAbility) this);
	}
}
