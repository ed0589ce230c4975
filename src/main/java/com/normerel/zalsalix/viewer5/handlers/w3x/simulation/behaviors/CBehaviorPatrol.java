/*
 * Keeps a list of patrol points and an index into it. update hands control to the unit's move
 * behavior toward the current point, with this patrol as the ranged behavior, and the move calls
 * back isWithinRange and endMove here. The index only moves forward and wraps round modulo the
 * list, so with points start, A and B the walk goes A, B, start, A and so on. reset must run
 * first: it fills the list and makes the patrol the unit's default behavior.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors;

import java.util.ArrayList;
import java.util.List;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;

/**
 * Walks the unit back and forth through its patrol points, from where it was ordered to the
 * points given, for as long as no other order comes. An enemy met on the way is fought; the
 * patrol is the unit's default behavior meanwhile, so it goes on once the fight is done.
 */
public class CBehaviorPatrol implements CRangedBehavior {
	private final CUnit unit;
	private int highlightOrderId;
	/**
	 * Index 0 is always where the unit stood at reset, and index 1 is the ordered target; queued
	 * points follow after them.
	 */
	private final List<AbilityTarget> patrolPoints = new ArrayList<>();
	/**
	 * Starts at 1, so the first walk goes to the ordered target; it is always a valid index into
	 * patrolPoints.
	 */
	private int currentPatrolPointIndex;

	public CBehaviorPatrol(final CUnit unit) {
		this.unit = unit;
	}

	/** A patrol between where the unit stands and the target. */
	public CBehavior reset(final CSimulation game, final int highlightOrderId, final AbilityTarget target) {
		this.highlightOrderId = highlightOrderId;
		this.patrolPoints.clear();
		this.patrolPoints.add(new AbilityPointTarget(this.unit.getX(), this.unit.getY()));
		this.patrolPoints.add(target);
		this.currentPatrolPointIndex = 1;
		this.unit.setDefaultBehavior(this);
		return this;
	}

	/** One more point to walk through, after the last one (a queued patrol order). */
	public void addPatrolPoint(final AbilityTarget target) {
		this.patrolPoints.add(target);
	}

	private boolean isAtPatrolPoint() {
		final AbilityTarget point = getTarget();
		// Being within 1 of the point counts as arriving. getTarget fails on an empty list, which
		// is why reset must fill the list first.
		return this.unit.distance(point.getX(), point.getY()) <= 1;
	}

	@Override
	public CBehavior update(final CSimulation game) {
		// A target found by idle acquisition comes first: the unit's current behavior, now the
		// fight, is returned, and the patrol waits as the default behavior.
		if (this.unit.autoAcquireIdleTargets(game, false)) {
			return this.unit.getCurrentBehavior();
		}
		if (isAtPatrolPoint()) {
			// Arriving at a point moves on to the next one; for example, with 3 points, index 2
			// becomes (2+1)%3 = 0, back to the start.
			this.currentPatrolPointIndex = (this.currentPatrolPointIndex + 1) % this.patrolPoints.size();
		}
		// A new move starts toward the current point on every update, with this patrol as its
		// ranged behavior.
		return this.unit.getMoveBehavior().reset(getTarget(), this, false);
	}

	/** The move hands back here at each patrol point, and whenever an enemy comes in sight. */
	@Override
	public boolean isWithinRange(final CSimulation game) {
		return isAtPatrolPoint() || this.unit.hasIdleTarget(game, false);
	}

	/** A point that the walk cannot reach (a wall bars it) is passed over for the next one. */
	@Override
	public void endMove(final CSimulation game, final boolean interrupted) {
		// A move that ended uninterrupted but away from the point has given up on it, so the index
		// moves on. An interrupted move keeps the index, so the patrol resumes toward the same
		// point.
		if (!interrupted && !isAtPatrolPoint()) {
			this.currentPatrolPointIndex = (this.currentPatrolPointIndex + 1) % this.patrolPoints.size();
		}
	}

	@Override
	public AbilityTarget getTarget() {
		return this.patrolPoints.get(this.currentPatrolPointIndex);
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
	public boolean interruptable() {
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
