/*
 * Holds a unit idle: each update first lets the unit auto-acquire a nearby target, otherwise hands
 * over to the next queued order; starting it plays the stop animation unless the unit is
 * constructing or upgrading.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

public class CBehaviorStop implements CBehavior {
	private final CUnit unit;
	
	public CBehaviorStop(final CUnit unit) {
		this.unit = unit;
	}

	@Override
	public CBehavior update(final CSimulation game) {
		if (unit.autoAcquireIdleTargets(game, false)) {
			// Acquisition has installed a new behavior on the unit, so that one replaces this
			// stop.
			return unit.getCurrentBehavior();
		}
		return unit.pollNextOrderBehavior(game);
	}

	@Override
	public <T> T visit(final CBehaviorVisitor<T> visitor) {
		return visitor.accept(this);
	}

	@Override
	public int getHighlightOrderId() {
		return 851972;
	}

	@Override
	public void begin(final CSimulation simulation) {
		if (!this.unit.isConstructingOrUpgrading()) {
			this.unit.getUnitAnimationListener().playStopAnimation();
		}
	}

	@Override
	public void end(final CSimulation game, final boolean interrupted) {

	}

	@Override
	public boolean interruptable() {
		// Any new order may replace this idle state.
		return true;
	}

	@Override
	public CBehaviorCategory getBehaviorCategory() {
		return CBehaviorCategory.IDLE;
	}

}
