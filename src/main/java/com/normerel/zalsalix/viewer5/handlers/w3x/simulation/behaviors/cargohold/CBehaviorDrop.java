/*
 * Drives an unload order. The transport first walks until it is within 1 of the target point.
 * After that, each update drops the hold's first unit whenever the game tick reaches nextDropTick,
 * and schedules the next drop from the hold's unload speed. reset must run before the behavior
 * does, because it sets the order id and puts nextDropTick at -1. Once the hold is empty the
 * behavior polls the next order, and checkTargetStillValid fails on an empty hold as well.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.cargohold;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.cargohold.CAbilityCargoHold;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CAbstractRangedBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;

/**
 * The transport walks to the point of an unload order and lets its cargo out there, one unit
 * after another at its hold's unload speed, until the hold is empty.
 */
public class CBehaviorDrop extends CAbstractRangedBehavior {
	private final CAbilityCargoHold cargoHold;
	private int highlightOrderId;
	/**
	 * Game tick at or after which the next unit leaves the hold. It is -1 after reset, so the
	 * first in-range update drops a unit at once.
	 */
	private int nextDropTick;

	public CBehaviorDrop(final CUnit unit, final CAbilityCargoHold cargoHold) {
		super(unit);
		this.cargoHold = cargoHold;
	}

	public CBehavior reset(final CSimulation game, final int highlightOrderId, final AbilityPointTarget point) {
		this.highlightOrderId = highlightOrderId;
		this.nextDropTick = -1;
		return innerReset(point);
	}

	@Override
	public boolean isWithinRange(final CSimulation game) {
		// Measured to the point itself with a tolerance of 1, so the transport comes essentially
		// onto the point before anything is dropped.
		return this.unit.distance(this.target.getX(), this.target.getY()) <= 1;
	}

	@Override
	protected CBehavior update(final CSimulation game, final boolean withinFacingWindow) {
		final int tick = game.getGameTurnTick();
		if (tick >= this.nextDropTick) {
			// Index 0 every time: the hold is drained from its first slot.
			this.cargoHold.dropUnitByIndex(game, this.unit, 0);
			// The drops are kept at least one tick apart. If wholeSteps gives 0 for the unload
			// speed, the next drop comes at tick + 1 instead of every unit leaving on the same
			// tick.
			this.nextDropTick = tick + Math.max(1, CTimer.wholeSteps(this.cargoHold.getUnloadSpeed()));
		}
		// Checked after the drop, so the update that empties the hold also moves on to the next
		// order.
		return this.cargoHold.isEmpty() ? this.unit.pollNextOrderBehavior(game) : this;
	}

	@Override
	protected boolean checkTargetStillValid(final CSimulation game) {
		return !this.cargoHold.isEmpty();
	}

	@Override
	public void begin(final CSimulation game) {
	}

	@Override
	public void end(final CSimulation game, final boolean interrupted) {
	}

	@Override
	public int getHighlightOrderId() {
		return this.highlightOrderId;
	}

	@Override
	public CBehaviorCategory getBehaviorCategory() {
		return CBehaviorCategory.MOVEMENT;
	}
}
