/*
 * Runs the base flight each step and, on every checkSteps-th step while flying plus once on
 * arrival, checks the units and destructables within the current radius. Each check calls
 * onPreHits, then hands every new hit to onHit, counting hits per widget and in total. Reaching
 * maxHits sets done, which stops the current check and makes that same update report the missile
 * finished. With provideCounts set, the check's point and hit counts go to the listener
 * afterwards.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile;

import java.util.HashMap;
import java.util.Map;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;

/**
 * A missile that hits what it passes on its way to its target point (a wave, a stampede). Every
 * collision interval it checks the widgets within its radius, which grows from the starting to
 * the final radius along the way; each may be hit a number of times, and the missile ends once it
 * has made its most hits (none for no limit) or reached its point.
 */
public class CCollisionProjectile extends CAbilityProjectile {
	private final CAbilityCollisionProjectileListener collisionListener;
	private final int maxHits;
	private final int hitsPerTarget;
	private final float startingRadius;
	private final float finalRadius;
	private final int checkSteps;
	private final boolean provideCounts;
	private final float startX;
	private final float startY;
	/**
	 * Kept for the missile's whole life, so a widget that stays in the radius over several checks
	 * is hit again until it reaches hitsPerTarget; a hitsPerTarget of 0 lets nothing be hit.
	 */
	private final Map<CWidget, Integer> hitCounts = new HashMap<>();
	private int hits;
	/**
	 * Starts at 0, so the first decrement makes it -1 and the first check happens on the very
	 * first step.
	 */
	private int stepsToCheck;
	private boolean done;

	public CCollisionProjectile(final CUnit source, final War3ID alias, final float x, final float y,
			final float speed, final AbilityTarget target, final boolean homing, final int maxHits,
			final int hitsPerTarget, final float startingRadius, final float finalRadius,
			final float collisionInterval, final CAbilityCollisionProjectileListener listener,
			final boolean provideCounts) {
		super(source, alias, x, y, speed, target, homing, listener);
		this.collisionListener = listener;
		this.maxHits = maxHits;
		this.hitsPerTarget = hitsPerTarget;
		this.startingRadius = startingRadius;
		this.finalRadius = finalRadius;
		// At least 1, so an interval shorter than one step still means a check every step.
		this.checkSteps = Math.max(1, CTimer.wholeSteps(collisionInterval));
		this.provideCounts = provideCounts;
		this.startX = x;
		this.startY = y;
	}

	@Override
	public boolean update(final CSimulation game) {
		final boolean arrived = super.update(game);
		// Skipped on the arriving step, because super.update has then already run onHitTarget and
		// its last check.
		if (!arrived && !this.done && (--this.stepsToCheck <= 0)) {
			this.stepsToCheck = this.checkSteps;
			checkCollisions(game);
		}
		return arrived || this.done;
	}

	/** At its point the missile makes a last check and ends; the point itself is no hit. */
	@Override
	protected void onHitTarget(final CSimulation game) {
		if (!this.done) {
			checkCollisions(game);
		}
	}

	/** The radius at the part of the way that the missile has covered. */
	public float getRadius() {
		// Example: starting radius 100 and final 300, with 250 of a 1000 way covered, gives 100 +
		// 200 × 0.25 = 150. A way of 0 returns the final radius and avoids dividing by zero. The
		// min caps the share at 1 when a homing target has come nearer than the distance already
		// flown.
		final double way = StrictMath.hypot(getTargetX() - this.startX, getTargetY() - this.startY);
		if (way <= 0) {
			return this.finalRadius;
		}
		final double covered = Math.min(1, StrictMath.hypot(getX() - this.startX, getY() - this.startY) / way);
		return (float) (this.startingRadius + ((this.finalRadius - this.startingRadius) * covered));
	}

	private void checkCollisions(final CSimulation game) {
		final AbilityPointTarget point = new AbilityPointTarget(getX(), getY());
		final float radius = getRadius();
		this.collisionListener.onPreHits(game, this, point);
		// A one-element array, since the lambda below cannot change a local int; the missile's own
		// source unit is never counted or hit.
		final int[] unitHits = new int[1];
		game.getWorldCollision().enumUnitsInRange(point.getX(), point.getY(), radius, (unit) -> {
			if ((unit != getSource()) && tryHit(game, unit)) {
				unitHits[0]++;
			}
			return this.done;
		});
		int destructableHits = 0;
		for (final CDestructable destructable : game.getDestructables()) {
			if (this.done) {
				break;
			}
			if ((destructable.distance(point.getX(), point.getY()) <= radius) && tryHit(game, destructable)) {
				destructableHits++;
			}
		}
		if (this.provideCounts) {
			this.collisionListener.setCurrentLocation(point);
			this.collisionListener.setUnitTargets(unitHits[0]);
			this.collisionListener.setDestructableTargets(destructableHits);
		}
	}

	private boolean tryHit(final CSimulation game, final CWidget target) {
		final int count = this.hitCounts.getOrDefault(target, 0);
		if ((count >= this.hitsPerTarget) || !this.collisionListener.canHitTarget(game, target)) {
			return false;
		}
		this.hitCounts.put(target, count + 1);
		this.hits++;
		this.collisionListener.onHit(game, this, target);
		if ((this.maxHits > 0) && (this.hits >= this.maxHits)) {
			this.done = true;
		}
		return true;
	}
}
