/*
 * Walking is left to the base class, which sends the move whenever the target gets beyond
 * FOLLOW_RANGE. The behavior never ends by itself while in range; only an invalid target, or a new
 * order, ends it. The standing flag makes the stand animation play once per arrival. It is cleared
 * when a walk or the behavior ends, so the animation plays again after the next walk.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors;

import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens;
import com.normerel.zalsalix.viewer5.handlers.w3x.SequenceUtils;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

/**
 * Keeps the unit near another unit (a move or smart order on a unit): it walks after the target
 * whenever the target gets out of reach, and waits beside it, until the target dies or is hidden.
 */
public class CBehaviorFollow extends CAbstractRangedBehavior {
	/** How near, edge to edge, the unit keeps to the one it follows. */
	private static final float FOLLOW_RANGE = 100;
	private int highlightOrderId;
	private boolean standing;

	public CBehaviorFollow(final CUnit unit) {
		super(unit);
	}

	public CBehavior reset(final CSimulation game, final int highlightOrderId, final CUnit target) {
		this.highlightOrderId = highlightOrderId;
		this.standing = false;
		return innerReset(target);
	}

	@Override
	public boolean isWithinRange(final CSimulation game) {
		// Range is measured with canReach against FOLLOW_RANGE.
		return this.unit.canReach(this.target, FOLLOW_RANGE);
	}

	@Override
	protected CBehavior update(final CSimulation game, final boolean withinFacingWindow) {
		// Only the first turn in range after an arrival plays the animation; later turns just
		// return this.
		if (!this.standing) {
			this.standing = true;
			this.unit.getUnitAnimationListener().playAnimation(false, AnimationTokens.PrimaryTag.STAND,
					SequenceUtils.EMPTY, 1.0f, true);
		}
		return this;
	}

	@Override
	protected boolean checkTargetStillValid(final CSimulation game) {
		// The cast relies on reset, which only takes a CUnit target.
		final CUnit followed = (CUnit) this.target;
		return !followed.isDead() && !followed.isHidden();
	}

	@Override
	public void endMove(final CSimulation game, final boolean interrupted) {
		// Clearing the flag after a walk makes the next arrival play the stand animation again.
		this.standing = false;
	}

	@Override
	public void begin(final CSimulation game) {
	}

	@Override
	public void end(final CSimulation game, final boolean interrupted) {
		this.standing = false;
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
