/*
 * Drives one cast at a target for the builder's active abilities. After reset, the ranged base
 * walks the unit until isWithinRange holds. The first update in range fixes the effect tick, plays
 * the spell animation and fires the begin event, and later updates wait. The update that reaches
 * that tick fires the effect event, calls doEffect and fires the end event, then hands the unit
 * its next order.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.behavior;

import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.PrimaryTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.SequenceUtils;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability.CAbilityAbilityBuilderGenericActive;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CAbstractRangedBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.skills.CSpellEvents;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;

/**
 * The behavior of an ability made by the ability builder while it is cast on a target: the unit
 * walks into the cast range, and after the casting time the ability's effect comes at the target.
 * A widget that dies first ends the cast.
 */
public class CBehaviorAbilityBuilderBase extends CAbstractRangedBehavior {
	private final CAbilityAbilityBuilderGenericActive ability;
	/**
	 * Below zero means the cast has not started; otherwise it is the game tick at which the effect
	 * lands.
	 */
	private int effectTick = -1;
	private final CSpellEvents events = new CSpellEvents();

	public CBehaviorAbilityBuilderBase(final CUnit unit, final CAbilityAbilityBuilderGenericActive ability) {
		super(unit);
		this.ability = ability;
	}

	/**
	 * Clearing the tick lets a reused behavior start a fresh cast; the rest of the reset is left
	 * to innerReset.
	 */
	public CBehavior reset(final CSimulation game, final AbilityTarget target) {
		this.effectTick = -1;
		return innerReset(target);
	}

	@Override
	public boolean isWithinRange(final CSimulation game) {
		// Reads the ability's current cast range, so an override from setCastRange applies.
		return this.unit.canReach(this.target, this.ability.getCastRange());
	}

	@Override
	protected CBehavior update(final CSimulation game, final boolean withinFacingWindow) {
		final int tick = game.getGameTurnTick();
		if (this.effectTick < 0) {
			// If wholeSteps gives 5 at tick 100, the effect comes at tick 105, and the updates at
			// ticks 100 to 104 return this. A result of 0 lands the effect on this same update.
			this.effectTick = tick + CTimer.wholeSteps(this.ability.getCastingTime());
			this.unit.getUnitAnimationListener().playAnimation(true, PrimaryTag.SPELL, SequenceUtils.EMPTY, 1.0f,
					true);
			this.events.begin(game, this.unit, this.ability, this.target);
		}
		if (tick < this.effectTick) {
			return this;
		}
		// Cleared before the effect, so a later update or reset starts a new cast rather than
		// repeating this one.
		this.effectTick = -1;
		this.events.effect(game, this.unit, this.ability, this.target);
		this.ability.doEffect(game, this.unit, this.target);
		this.events.end(game, this.unit, this.ability, this.target, true);
		// The cast ends here by moving on to the unit's next order.
		return this.unit.pollNextOrderBehavior(game);
	}

	@Override
	protected boolean checkTargetStillValid(final CSimulation game) {
		// Targets that are not widgets, such as points, always stay valid; a widget stays valid
		// until it dies.
		return !(this.target instanceof CWidget) || !((CWidget) this.target).isDead();
	}

	/**
	 * Nothing starts here; the cast begins on the first update in range.
	 */
	@Override
	public void begin(final CSimulation game) {
	}

	@Override
	public void end(final CSimulation game, final boolean interrupted) {
		// Fires the end event marked false and drops any started cast.
		this.events.end(game, this.unit, this.ability, this.target, false);
		this.effectTick = -1;
	}

	@Override
	public int getHighlightOrderId() {
		return this.ability.getBaseOrderId();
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
