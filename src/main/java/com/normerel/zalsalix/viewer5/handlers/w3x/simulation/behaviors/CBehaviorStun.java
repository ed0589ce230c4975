/*
 * Holds the unit still: update returns this same behavior every step, so nothing else runs, and
 * begin starts the stand animation once, when the stun begins.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors;

import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens;
import com.normerel.zalsalix.viewer5.handlers.w3x.SequenceUtils;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

/**
 * What a stunned (or sleeping) unit does: nothing, shown as the stunned order (851973). The unit
 * ends it itself when the state ends ({@link CUnit#computeUnitState}); an order given meanwhile
 * waits until then.
 */
public class CBehaviorStun implements CBehavior {
	private final CUnit unit;

	public CBehaviorStun(final CUnit unit) {
		this.unit = unit;
	}

	@Override
	public CBehavior update(final CSimulation game) {
		return this;
	}

	@Override
	public void begin(final CSimulation game) {
		// Played once here and never again from update, so the stand animation lasts as long as
		// the stun.
		this.unit.getUnitAnimationListener().playAnimation(true, AnimationTokens.PrimaryTag.STAND,
				SequenceUtils.EMPTY, 1.0f, true);
	}

	@Override
	public void end(final CSimulation game, final boolean interrupted) {
	}

	@Override
	public int getHighlightOrderId() {
		return 851973;
	}

	@Override
	public boolean interruptable() {
		// False, so that a new order cannot replace the stun while it lasts.
		return false;
	}

	@Override
	public CBehaviorCategory getBehaviorCategory() {
		// Counts as idle rather than movement, since the unit does nothing.
		return CBehaviorCategory.IDLE;
	}

	@Override
	public <T> T visit(final CBehaviorVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
