/*
 * Gives a script-made buff fixed answers to everything the buff contract asks. It has no duration,
 * no timed-life bar, cannot be dispelled, is not magic, and counts as positive. Its hooks do
 * nothing, so putting it on a unit or taking it off runs no code of its own.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.jass;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.AbstractGenericAliasedAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.CBuff;

/**
 * A buff that a script made (CreateJassBuff) for an ability id, under its buff id, which the units
 * it is put on hold among their abilities and which the script finds by the buff id. It lasts
 * until it is taken off: it has no time of its own, and no dispel or magic rule takes it. It keeps
 * the script's scope, as the script's abilities do.
 */
public class CBuffJass extends AbstractGenericAliasedAbility implements CBuff {
	private final GlobalScope globalScope;

	public CBuffJass(final int handleId, final War3ID abilityId, final War3ID buffId, final GlobalScope globalScope) {
		// The ability id goes in as the code and the buff id as the alias, so the two ids stay
		// distinct on the same object.
		super(handleId, abilityId, buffId);
		this.globalScope = globalScope;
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
		// BUFF, so category checks see it as a buff and not as a spell.
		return CAbilityCategory.BUFF;
	}

	@Override
	public float getDurationRemaining(final CSimulation game, final CUnit unit) {
		// Remaining and maximum are both 0. A caller that divides one by the other gets 0/0, which
		// is NaN in float math, not a fraction of time left.
		return 0;
	}

	@Override
	public float getDurationMax() {
		return 0;
	}

	@Override
	public boolean isTimedLifeBar() {
		return false;
	}

	@Override
	public boolean isDispellable() {
		return false;
	}

	@Override
	public boolean isMagic() {
		return false;
	}

	@Override
	public boolean isPositive() {
		// The only property here answered true.
		return true;
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		// The cast to CBuff picks the visitor's buff overload rather than one meant for its
		// ability base class.
		return visitor.accept((CBuff) this);
	}
}
