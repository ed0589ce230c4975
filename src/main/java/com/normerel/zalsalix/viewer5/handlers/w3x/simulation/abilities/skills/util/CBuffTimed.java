/*
 * Base for buffs that expire on a game step fixed when they are added. onAdd turns the duration
 * into a tick count past the current tick and stores it in expireTick, then calls the subclass's
 * onBuffAdd. onTick compares the current tick with expireTick and removes the buff through the
 * unit, which leads to onRemove and then onBuffRemove. onAdd and onRemove are final, so subclasses
 * hook in only through the two abstract methods.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.CBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.AbstractGenericAliasedAbility;

/**
 * A buff that takes itself off the unit once its duration has run, counted in game steps from
 * when it was added. A duration of 0 never runs out: such a buff stays until something removes
 * it.
 */
public abstract class CBuffTimed extends AbstractGenericAliasedAbility implements CBuff {
	private final float duration;
	/**
	 * Set only in onAdd, so getDurationRemaining is meaningful only after the buff has been added.
	 */
	private int expireTick;

	public CBuffTimed(final int handleId, final War3ID code, final War3ID alias, final float duration) {
		super(handleId, code, alias);
		this.duration = duration;
	}

	@Override
	public final void onAdd(final CSimulation game, final CUnit unit) {
		// The deadline is fixed here: if wholeSteps gives 20 steps and the buff is added at tick
		// 100, expireTick is 120.
		this.expireTick = game.getGameTurnTick() + CTimer.wholeSteps(this.duration);
		onBuffAdd(game, unit);
	}

	@Override
	public final void onRemove(final CSimulation game, final CUnit unit) {
		onBuffRemove(game, unit);
	}

	protected abstract void onBuffAdd(CSimulation game, CUnit unit);

	protected abstract void onBuffRemove(CSimulation game, CUnit unit);

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
		// A duration of 0 or less skips the check, so such a buff stays until something removes
		// it; otherwise it goes on the first tick at or past expireTick.
		if ((this.duration > 0) && (game.getGameTurnTick() >= this.expireTick)) {
			// Removal goes through the unit, which calls onRemove and so the subclass's
			// onBuffRemove.
			unit.remove(game, this);
		}
	}

	@Override
	public void onDeath(final CSimulation game, final CUnit unit) {
	}

	@Override
	public float getDurationRemaining(final CSimulation game, final CUnit unit) {
		// Steps left times the step time, never negative: with expireTick 120 at tick 115 it is 5
		// × STEP_TIME, and past 120 it is 0.
		return Math.max(0, this.expireTick - game.getGameTurnTick()) * CTimer.STEP_TIME;
	}

	@Override
	public float getDurationMax() {
		// The duration as given, in seconds, not rounded to steps.
		return this.duration;
	}

	@Override
	public CAbilityCategory getAbilityCategory() {
		return CAbilityCategory.BUFF;
	}

	@Override
	public boolean isDispellable() {
		return true;
	}

	@Override
	public boolean isMagic() {
		return true;
	}

	@Override
	public boolean isPositive() {
		return true;
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
