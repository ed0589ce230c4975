/*
 * Moves a missile one simulation step at a time in a straight line. Each update refreshes the aim
 * point if homing and advances by speed times the step time. Once the remaining distance fits in
 * one step, it snaps to the point, calls the subclass's onHitTarget and reports itself done.
 * Subclasses that move differently override update and use moveTo.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;

/**
 * A missile flying from its source toward its target at a fixed speed. A homing missile follows
 * its target as it moves; another flies to where the target stood at the launch. It hits when it
 * reaches that point.
 */
public abstract class CProjectile implements CEffect {
	private final CUnit source;
	private final AbilityTarget target;
	private final float speed;
	private final boolean homing;
	private float x;
	private float y;
	private float targetX;
	private float targetY;

	public CProjectile(final CUnit source, final float x, final float y, final float speed,
			final AbilityTarget target, final boolean homing) {
		this.source = source;
		this.x = x;
		this.y = y;
		this.speed = speed;
		this.target = target;
		this.homing = homing;
		// The target must be non-null, since its position is read here at construction.
		this.targetX = target.getX();
		this.targetY = target.getY();
	}

	@Override
	public boolean update(final CSimulation game) {
		if (this.homing) {
			this.targetX = this.target.getX();
			this.targetY = this.target.getY();
		}
		final float dx = this.targetX - this.x;
		final float dy = this.targetY - this.y;
		final float distance = (float) StrictMath.hypot(dx, dy);
		final float step = this.speed * CTimer.STEP_TIME;
		// Example: with a step of 30, 100 left moves the missile to 70 left, and 20 left lands it.
		// A speed of 0 makes the step 0, so the missile never moves and lands only if it already
		// sits on the point.
		if (distance <= step) {
			this.x = this.targetX;
			this.y = this.targetY;
			onHitTarget(game);
			return true;
		}
		this.x += (dx / distance) * step;
		this.y += (dy / distance) * step;
		return false;
	}

	/** Puts the missile at a point of its way, for missiles that move by other rules. */
	protected void moveTo(final float x, final float y) {
		this.x = x;
		this.y = y;
	}

	/** The missile reached its target point. */
	protected abstract void onHitTarget(CSimulation game);

	public CUnit getSource() {
		return this.source;
	}

	public AbilityTarget getTarget() {
		return this.target;
	}

	public float getX() {
		return this.x;
	}

	public float getY() {
		return this.y;
	}

	public float getTargetX() {
		return this.targetX;
	}

	public float getTargetY() {
		return this.targetY;
	}
}
