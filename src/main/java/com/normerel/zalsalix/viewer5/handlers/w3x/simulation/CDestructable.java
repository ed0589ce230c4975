package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;

import java.util.EnumSet;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CTargetType;

/**
 * A destructable of the map (a tree, a gate, a crate): a widget that stands still and may be
 * attacked.
 */
public class CDestructable extends CWidget {
	private final CDestructableType destType;
	private final PathingGrid.RemovablePathingMapInstance pathing;
	private final PathingGrid.RemovablePathingMapInstance deathPathing;
	/** The turn of its pathing image in degrees, a multiple of 90, as the map placed it. */
	private int pathingRotation;
	/** Set when the simulation takes the destructable out of the game for good. */
	private boolean removedFromGame;

	public CDestructable(final float x, final float y, final float life) {
		this(null, x, y, life);
	}

	public CDestructable(final CDestructableType destType, final float x, final float y, final float life) {
		this(destType, x, y, life, null, null);
	}

	/**
	 * @param pathing      what it blocks while it lives (added by the caller when it does), or null
	 * @param deathPathing what it blocks once dead, or null
	 */
	public CDestructable(final CDestructableType destType, final float x, final float y, final float life,
			final PathingGrid.RemovablePathingMapInstance pathing,
			final PathingGrid.RemovablePathingMapInstance deathPathing) {
		super(x, y, life);
		this.destType = destType;
		this.pathing = pathing;
		this.deathPathing = deathPathing;
	}

	/** Dying or coming back to life, it blocks the ground of its dead or its living image. */
	@Override
	public void setLife(final CSimulation simulation, final float life) {
		final boolean wasDead = isDead();
		super.setLife(simulation, life);
		if (wasDead != isDead()) {
			final PathingGrid.RemovablePathingMapInstance leaving = wasDead ? this.deathPathing : this.pathing;
			final PathingGrid.RemovablePathingMapInstance coming = wasDead ? this.pathing : this.deathPathing;
			if (leaving != null) {
				leaving.remove();
			}
			if (coming != null) {
				coming.add();
			}
		}
	}

	@Override
	public <T> T visit(final AbilityTargetVisitor<T> visitor) {
		return visitor.accept(this);
	}

	/**
	 * Whether something that takes the target types may target the destructable: its type is
	 * targeted as one of them, and it is alive or dead when they ask for that.
	 */
	public boolean canBeTargetedBy(final CSimulation simulation, final CUnit source,
			final EnumSet<CTargetType> targetsAllowed) {
		if ((targetsAllowed.contains(CTargetType.ALIVE) && isDead())
				|| (targetsAllowed.contains(CTargetType.DEAD) && !isDead()) || (this.destType == null)) {
			return false;
		}
		for (final CTargetType targetType : this.destType.getTargetedAs()) {
			if (targetsAllowed.contains(targetType)) {
				return true;
			}
		}
		return false;
	}

	/** The type of the object data that it was made from. */
	/** Whether the simulation has taken the destructable out of the game for good. */
	public boolean isRemovedFromGame() {
		return this.removedFromGame;
	}

	public CDestructableType getDestType() {
		return this.destType;
	}

	public int getPathingRotation() {
		return this.pathingRotation;
	}
}
