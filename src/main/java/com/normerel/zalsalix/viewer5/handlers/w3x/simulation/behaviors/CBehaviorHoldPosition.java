/*
 * Idle behavior that keeps a unit in place. Each update first lets the unit auto-acquire targets,
 * and otherwise returns the behavior for the unit's next queued order. begin plays the stand
 * animation unless the unit is constructing or upgrading. end does nothing, and the behavior can
 * be interrupted.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors;

import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens;
import com.normerel.zalsalix.viewer5.handlers.w3x.SequenceUtils;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

public class CBehaviorHoldPosition implements CBehavior {
	private final CUnit unit;

	public CBehaviorHoldPosition(final CUnit unit) {
		this.unit = unit;
	}

	@Override
	public int getHighlightOrderId() {
		return 851993;
	}

	@Override
	public CBehavior update(final CSimulation game) {
		// Holding position still lets the unit auto acquire idle targets
		if (this.unit.autoAcquireIdleTargets(game, true)) {
			// When auto-acquire succeeds, return whatever behavior the unit now holds, which the
			// acquire call may have replaced.
			return this.unit.getCurrentBehavior();
		}
		
        return this.unit.pollNextOrderBehavior(game);
	}

	@Override
	public void begin(final CSimulation game) {
		if (!this.unit.isConstructingOrUpgrading()) {
			this.unit.getUnitAnimationListener().playAnimation(false, AnimationTokens.PrimaryTag.STAND,
					SequenceUtils.EMPTY, 1.0f, true);
		}
	}

	@Override
	public void end(final CSimulation game, final boolean interrupted) {

	}

	@Override
	public boolean interruptable() {
		return true;
	}

	@Override
	public <T> T visit(final CBehaviorVisitor<T> visitor) {
		return visitor.accept(this);
	}

	@Override
	public CBehaviorCategory getBehaviorCategory() {
		return CBehaviorCategory.IDLE;
	}
}
