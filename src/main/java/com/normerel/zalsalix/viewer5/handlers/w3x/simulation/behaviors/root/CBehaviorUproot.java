/*
 * Waits out the ability's duration and then clears the unit's rooted state, with no walk and no
 * target. uprootTick holds the turn on which the wait ends. reset and end return it to -1, so
 * every order starts a fresh wait, and update returns this until that turn.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.root;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.nightelf.root.CAbilityRoot;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;

/**
 * Frees a rooted unit once the uprooting time is over; it may move from then on.
 */
public class CBehaviorUproot implements CBehavior {
	private final CUnit unit;
	private final CAbilityRoot ability;
	/**
	 * -1 means the wait has not started; the first update sets the real tick.
	 */
	private int uprootTick = -1;

	public CBehaviorUproot(final CUnit unit, final CAbilityRoot ability) {
		this.unit = unit;
		this.ability = ability;
	}

	/**
	 * Returns this, so the caller can run the behavior straight away.
	 */
	public CBehavior reset(final CSimulation game) {
		this.uprootTick = -1;
		return this;
	}

	@Override
	public CBehavior update(final CSimulation game) {
		// For example, an update at tick 50 with wholeSteps giving 20 sets uprootTick to 70, and
		// steps 50 to 69 return this.
		if (this.uprootTick < 0) {
			this.uprootTick = game.getGameTurnTick() + CTimer.wholeSteps(this.ability.getDuration());
		}
		if (game.getGameTurnTick() < this.uprootTick) {
			return this;
		}
		// The rooted state is cleared only after the wait; the next order is polled on that same
		// step.
		this.ability.setRooted(this.unit, false);
		return this.unit.pollNextOrderBehavior(game);
	}

	@Override
	public void begin(final CSimulation game) {
	}

	@Override
	public void end(final CSimulation game, final boolean interrupted) {
		// An interrupted uproot forgets its wait, so the next one starts again from zero.
		this.uprootTick = -1;
	}

	@Override
	public int getHighlightOrderId() {
		return CAbilityRoot.ORDER_UPROOT;
	}

	@Override
	public boolean interruptable() {
		// Always true, so an order can cut the uproot short before the unit is freed.
		return true;
	}

	@Override
	public CBehaviorCategory getBehaviorCategory() {
		return CBehaviorCategory.MOVEMENT;
	}

	@Override
	public <T> T visit(final CBehaviorVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
