/*
 * Uses the ranged base to walk the unit to the ordered point, then waits out the ability's
 * duration there and marks the unit rooted. rootTick carries the wait across steps. reset and end
 * both return it to -1, so each order starts a fresh wait. Once the ability reports the unit
 * rooted, the target counts as invalid.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.root;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.nightelf.root.CAbilityRoot;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CAbstractRangedBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;

/**
 * Walks the unit to the point of a root order and roots it there, once the rooting time is over.
 */
public class CBehaviorRoot extends CAbstractRangedBehavior {
	private final CAbilityRoot ability;
	/** The turn on which the unit is rooted, or -1 before it arrived. */
	private int rootTick = -1;

	public CBehaviorRoot(final CUnit unit, final CAbilityRoot ability) {
		super(unit);
		this.ability = ability;
	}

	public CBehavior reset(final CSimulation game, final AbilityPointTarget point) {
		// Clears any wait left from an earlier order before the base takes the new point.
		this.rootTick = -1;
		return innerReset(point);
	}

	@Override
	public boolean isWithinRange(final CSimulation game) {
		// The unit must stand within one unit of distance of the point, which is much tighter than
		// a cast range.
		return this.unit.distance(this.target.getX(), this.target.getY()) <= 1;
	}

	@Override
	protected CBehavior update(final CSimulation game, final boolean withinFacingWindow) {
		// The first in-range step fixes the end of the wait. For example, at tick 100 with
		// wholeSteps giving 30, rootTick becomes 130, and steps 100 to 129 return this.
		if (this.rootTick < 0) {
			this.rootTick = game.getGameTurnTick() + CTimer.wholeSteps(this.ability.getDuration());
		}
		if (game.getGameTurnTick() < this.rootTick) {
			return this;
		}
		// Rooting happens on the first step at or after rootTick, then the unit takes its next
		// order.
		this.ability.setRooted(this.unit, true);
		return this.unit.pollNextOrderBehavior(game);
	}

	@Override
	protected boolean checkTargetStillValid(final CSimulation game) {
		// Once the ability reports the unit rooted, this returns false, so a root order given to a
		// rooted unit's ability no longer counts as valid.
		return !this.ability.isRooted();
	}

	@Override
	public void begin(final CSimulation game) {
	}

	@Override
	public void end(final CSimulation game, final boolean interrupted) {
		// Resetting here means an interrupted wait does not carry its tick over into the next use.
		this.rootTick = -1;
	}

	@Override
	public int getHighlightOrderId() {
		return CAbilityRoot.ORDER_ROOT;
	}

	@Override
	public CBehaviorCategory getBehaviorCategory() {
		return CBehaviorCategory.MOVEMENT;
	}
}
