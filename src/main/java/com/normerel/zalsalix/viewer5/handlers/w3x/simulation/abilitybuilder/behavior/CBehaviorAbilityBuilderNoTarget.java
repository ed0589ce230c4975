/*
 * Casts a no-target ability over several updates. The first update after a reset fixes the tick
 * when the effect lands, starts the spell animation and fires the begin events. Later updates wait
 * for that tick, then fire the effect events, run the ability's effect with the caster as both
 * source and target, and fire the finished end events. The behavior then hands over to the unit's
 * next order. effectTick at -1 marks that no cast is under way; reset, end and a finished cast all
 * put it back there.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.behavior;

import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.PrimaryTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.SequenceUtils;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability.CAbilityAbilityBuilderGenericActive;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.skills.CSpellEvents;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;

/**
 * The behavior of an ability made by the ability builder while it is cast without a target: after
 * the casting time its effect comes where the caster stands, aimed at the caster.
 */
public class CBehaviorAbilityBuilderNoTarget implements CBehavior {
	private final CUnit unit;
	private final CAbilityAbilityBuilderGenericActive ability;
	/**
	 * -1 until the first update of a cast; after that, the game tick on which the effect lands.
	 */
	private int effectTick = -1;
	private final CSpellEvents events = new CSpellEvents();

	public CBehaviorAbilityBuilderNoTarget(final CUnit unit, final CAbilityAbilityBuilderGenericActive ability) {
		this.unit = unit;
		this.ability = ability;
	}

	public CBehavior reset(final CSimulation game) {
		this.effectTick = -1;
		return this;
	}

	@Override
	public CBehavior update(final CSimulation game) {
		final int tick = game.getGameTurnTick();
		if (this.effectTick < 0) {
			// Example: at tick 100, with a casting time of 20 whole steps, the effect runs on the
			// first update whose tick is 120 or more.
			this.effectTick = tick + CTimer.wholeSteps(this.ability.getCastingTime());
			this.unit.getUnitAnimationListener().playAnimation(true, PrimaryTag.SPELL, SequenceUtils.EMPTY, 1.0f,
					true);
			this.events.begin(game, this.unit, this.ability, null);
		}
		if (tick < this.effectTick) {
			return this;
		}
		// Cleared before the effect runs, so a later update starts a fresh cast.
		this.effectTick = -1;
		this.events.effect(game, this.unit, this.ability, null);
		this.ability.doEffect(game, this.unit, this.unit);
		this.events.end(game, this.unit, this.ability, null, true);
		return this.unit.pollNextOrderBehavior(game);
	}

	@Override
	public void begin(final CSimulation game) {
	}

	@Override
	public void end(final CSimulation game, final boolean interrupted) {
		// Always passes false as the finished flag, whatever interrupted says; clearing effectTick
		// lets a reused behavior start over.
		this.events.end(game, this.unit, this.ability, null, false);
		this.effectTick = -1;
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
