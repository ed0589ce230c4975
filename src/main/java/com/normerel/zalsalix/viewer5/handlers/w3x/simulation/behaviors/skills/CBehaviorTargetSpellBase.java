/*
 * Uses the ranged base to walk the caster into cast range of a widget or point, then drives a
 * CSpellCast with that target from update. While the cast goes on the behavior returns itself;
 * after that it polls the next order. The target stays valid unless it is a widget that has died.
 * end forwards to the cast, which closes any open channel as interrupted and fires whatever end
 * events are still pending.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.skills;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CAbstractRangedBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorCategory;

/**
 * Casts a spell at a widget or at a point: walks into the spell's cast range, then the effect
 * comes after the casting time, and a channeling spell holds the caster until its channel ends. A
 * widget that dies first ends the cast; a point stays; a spell may check its target otherwise.
 */
public class CBehaviorTargetSpellBase extends CAbstractRangedBehavior {
	private final CAbilitySpellBase ability;
	/**
	 * One cast per behavior; reset clears it before each new target.
	 */
	private final CSpellCast cast = new CSpellCast();

	public CBehaviorTargetSpellBase(final CUnit unit, final CAbilitySpellBase ability) {
		super(unit);
		this.ability = ability;
	}

	/**
	 * Clears the cast before the base's innerReset takes the target, so no tick or channel state
	 * leaks over from a previous order.
	 */
	public CBehavior reset(final CSimulation game, final AbilityTarget target) {
		this.cast.reset();
		return innerReset(target);
	}

	public CAbilitySpellBase getAbility() {
		return this.ability;
	}

	@Override
	public boolean isWithinRange(final CSimulation game) {
		// canReach measures against the ability's cast range.
		return this.unit.canReach(this.target, this.ability.getCastRange());
	}

	@Override
	protected CBehavior update(final CSimulation game, final boolean withinFacingWindow) {
		// The base calls this update; the facing-window flag is not used here.
		if (this.cast.update(game, this.unit, this.ability, this.target)) {
			return this;
		}
		return this.unit.pollNextOrderBehavior(game);
	}

	@Override
	protected boolean checkTargetStillValid(final CSimulation game) {
		// A point target is never a CWidget and so is always valid. A widget target is valid only
		// while it is not dead.
		return !(this.target instanceof CWidget) || !((CWidget) this.target).isDead();
	}

	@Override
	public void begin(final CSimulation game) {
	}

	@Override
	public void end(final CSimulation game, final boolean interrupted) {
		// Receives the same target as update, so a channel cut short ends against the widget or
		// point it started on.
		this.cast.end(game, this.unit, this.ability, this.target);
	}

	@Override
	public int getHighlightOrderId() {
		return this.ability.getBaseOrderId();
	}

	@Override
	public CBehaviorCategory getBehaviorCategory() {
		return CBehaviorCategory.SPELL;
	}
}
