/*
 * Each frame, a projectile's instance is moved to the simulation projectile's x and y. The height
 * is computed from the fraction of the launch-to-target distance already flown, and the instance
 * faces the target. The start point and height are fixed at construction. The impact height and
 * death time are set afterwards by setImpactZ and setDeathTime. Once the projectile's distance to
 * its target reaches exactly zero, the effect switches to dying. It plays death if the model has
 * it, counts down the death time, and detaches when the sequence ends or that time runs out.
 * updateAnimations returns true only on that detach.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim;

import com.badlogic.gdx.math.Quaternion;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.PrimaryTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.SequenceUtils;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CProjectile;

/**
 * The art of a projectile in flight: its model follows the simulation's projectile, facing where it
 * flies, from the height it was launched at to the height it hits at over its target's ground,
 * raised on the way by its arc. Once the projectile reaches its target the model plays its death
 * and leaves when that ends, or after its death time.
 */
public class RenderProjectile implements RenderEffect {
	/**
	 * A single quaternion is shared by all projectiles and set right before each use.
	 */
	private static final Quaternion facing = new Quaternion();
	private final CProjectile projectile;
	private final MdxComplexInstance instance;
	private final float startX;
	private final float startY;
	private final float startZ;
	private final float arc;
	private float impactZ;
	/**
	 * -1 marks a death time that was never set.
	 */
	private float deathTime = -1;
	private boolean dying;

	public RenderProjectile(final CProjectile projectile, final MdxComplexInstance instance, final float z,
			final float arc, final War3MapViewer viewer) {
		this.projectile = projectile;
		this.instance = instance;
		this.startX = projectile.getX();
		this.startY = projectile.getY();
		this.startZ = z;
		this.arc = arc;
	}

	/** The height over the target's ground that the projectile hits at. */
	public void setImpactZ(final War3MapViewer viewer, final float impactZ) {
		this.impactZ = impactZ;
	}

	/** Seconds the model stays once the projectile hit. */
	public void setDeathTime(final float deathTime) {
		this.deathTime = deathTime;
	}

	@Override
	public boolean updateAnimations(final War3MapViewer viewer, final float deltaTime) {
		if (this.dying) {
			// The death time counts down only while dying, alongside the sequence's own end.
			this.deathTime -= deltaTime;
			if (this.instance.sequenceEnded || (this.instance.sequence == -1) || (this.deathTime <= 0)) {
				this.instance.detach();
				return true;
			}
			return false;
		}
		final float x = this.projectile.getX();
		final float y = this.projectile.getY();
		final float targetX = this.projectile.getTargetX();
		final float targetY = this.projectile.getTargetY();
		// The target position is read every frame, so the total distance changes if the target
		// moves.
		final float total = (float) Math.hypot(targetX - this.startX, targetY - this.startY);
		final float left = (float) Math.hypot(targetX - x, targetY - y);
		// The fraction flown is clamped to 0 through 1, and a total of 0 counts as fully flown.
		// For example, with a launch at (0,0), a target at (100,0) and the projectile at (25,0),
		// left is 75 and flown is 0.25.
		final float flown = Math.max(0, Math.min(1, total > 0 ? 1 - (left / total) : 1));
		final float targetZ = viewer.terrain.getGroundHeight(targetX, targetY) + this.impactZ;
		// The height is a straight line from the start height to the target height, plus a
		// parabola that is zero at both ends. For example, with a start height of 60, a target
		// height of 20, an arc of 0.15, a total of 100 and flown of 0.5, the height is 40 plus
		// 3.75, which is 43.75.
		final float z = this.startZ + ((targetZ - this.startZ) * flown) + (this.arc * total * flown * (1 - flown));
		this.instance.setLocation(x, y, z);
		// atan2 gives no real direction at zero distance, so the last facing is kept.
		if (left > 0) {
			this.instance.setLocalRotation(facing.setFromAxisRad(0, 0, 1, (float) Math.atan2(targetY - y, targetX - x)));
		}
		// Dying starts only when the projectile sits exactly on the target.
		if (left == 0) {
			this.dying = true;
			if (this.deathTime < 0) {
				// With no death time set, only the death sequence's end removes the model.
				this.deathTime = Float.MAX_VALUE;
			}
			if (SequenceUtils.randomSequence(this.instance, PrimaryTag.DEATH, SequenceUtils.EMPTY, true) == null) {
				// With no death sequence, the time is zeroed so the next update detaches the
				// model.
				this.deathTime = 0;
			}
		}
		// The model stays on the frame it starts dying; removal happens on a later update.
		return false;
	}
}
