/*
 * The out-of-range handling is shared here, so subclasses only say what happens within range and
 * when the target is lost. Each turn, a missing or invalid target polls the next order. A target
 * out of range hands control to the unit's move behavior, reset for this behavior. That move
 * returns this behavior once isWithinRange holds, so control cycles back here. The target is the
 * state shared with the subclass, set through innerReset by each subclass's reset.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;

/**
 * The common part of ranged behaviors: while the target is out of range the unit's move behavior
 * takes over, and once in range the subclass acts on each turn.
 */
public abstract class CAbstractRangedBehavior implements CRangedBehavior {
	protected final CUnit unit;
	protected AbilityTarget target;

	public CAbstractRangedBehavior(final CUnit unit) {
		this.unit = unit;
	}

	/**
	 * Subclasses' reset methods end here, so they can return this behavior as the one to run next.
	 */
	protected final CBehavior innerReset(final AbilityTarget target) {
		this.target = target;
		return this;
	}

	@Override
	public CBehavior update(final CSimulation game) {
		// The null check comes first, so checkTargetStillValid never sees a missing target.
		if ((this.target == null) || !checkTargetStillValid(game)) {
			return this.unit.pollNextOrderBehavior(game);
		}
		if (!isWithinRange(game)) {
			final CBehaviorMove moveBehavior = this.unit.getMoveBehavior();
			if ((moveBehavior == null) || this.unit.isMovementDisabled()) {
				// A unit that cannot move gives up on a target out of its reach.
				return this.unit.pollNextOrderBehavior(game);
			}
			// The move is reset with collision kept on and this behavior as its ranged behavior.
			return moveBehavior.reset(this.target, this, false);
		}
		// The facing window is always passed as true from here.
		return update(game, true);
	}

	/** One turn within range of the target. */
	protected abstract CBehavior update(CSimulation game, boolean withinFacingWindow);

	/** Whether the target may still be acted on (a unit that died may not). */
	protected abstract boolean checkTargetStillValid(CSimulation game);

	@Override
	public AbilityTarget getTarget() {
		return this.target;
	}

	/**
	 * Empty by default; subclasses that must react when the walk ends override it, as
	 * CBehaviorFollow and CBehaviorAttackMove do.
	 */
	@Override
	public void endMove(final CSimulation game, final boolean interrupted) {
	}

	@Override
	public boolean interruptable() {
		return true;
	}

	@Override
	public <T> T visit(final CBehaviorVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
