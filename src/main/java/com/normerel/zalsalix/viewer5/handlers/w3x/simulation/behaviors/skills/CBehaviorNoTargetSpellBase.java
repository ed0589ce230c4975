/*
 * Runs a spell with no target by driving a CSpellCast from update, passing the caster as the
 * spell's target. While the cast reports it goes on, the behavior returns itself; after that it
 * polls the unit's next order. end always forwards to the cast's end, which only ends a channel or
 * fires end events that are still pending.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.skills;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityNoTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorVisitor;

/**
 * Casts a spell without a target where the caster stands: the effect comes after the casting
 * time, and a channeling spell holds the caster until its channel ends. The effect is aimed at the
 * caster.
 */
public class CBehaviorNoTargetSpellBase implements CBehavior {
	protected final CUnit unit;
	private final CAbilityNoTargetSpellBase ability;
	/**
	 * One cast object per behavior, reused across orders; reset clears it for each new order.
	 */
	private final CSpellCast cast = new CSpellCast();

	public CBehaviorNoTargetSpellBase(final CUnit unit, final CAbilityNoTargetSpellBase ability) {
		this.unit = unit;
		this.ability = ability;
	}

	/**
	 * Must run before each new order, or the cast would keep the tick or channel state of the last
	 * one.
	 */
	public CBehavior reset(final CSimulation game) {
		this.cast.reset();
		return this;
	}

	public CAbilityNoTargetSpellBase getAbility() {
		return this.ability;
	}

	@Override
	public CBehavior update(final CSimulation game) {
		// The caster stands in as the target, but CSpellCast hides it from the trigger events for
		// this kind of spell.
		if (this.cast.update(game, this.unit, this.ability, this.unit)) {
			return this;
		}
		return this.unit.pollNextOrderBehavior(game);
	}

	@Override
	public void begin(final CSimulation game) {
	}

	@Override
	public void end(final CSimulation game, final boolean interrupted) {
		// Runs on every end, interrupted or not. After a normal finish the channel and event flags
		// are already cleared, so nothing fires twice.
		this.cast.end(game, this.unit, this.ability, this.unit);
	}

	@Override
	public int getHighlightOrderId() {
		return this.ability.getBaseOrderId();
	}

	@Override
	public boolean interruptable() {
		return true;
	}

	@Override
	public CBehaviorCategory getBehaviorCategory() {
		return CBehaviorCategory.SPELL;
	}

	@Override
	public <T> T visit(final CBehaviorVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
