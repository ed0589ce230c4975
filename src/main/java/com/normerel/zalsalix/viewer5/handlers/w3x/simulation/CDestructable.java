package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.util.EnumSet;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CTargetType;

/**
 * A destructable of the map (a tree, a gate, a crate): a widget that stands still and may be
 * attacked.
 */
public class CDestructable extends CWidget {
	private final CDestructableType destType;
	/** The turn of its pathing image in degrees, a multiple of 90, as the map placed it. */
	private int pathingRotation;
	/** Set when the simulation takes the destructable out of the game for good. */
	private boolean removedFromGame;

	public CDestructable(final float x, final float y, final float life) {
		this(null, x, y, life);
	}

	public CDestructable(final CDestructableType destType, final float x, final float y, final float life) {
		super(x, y, life);
		this.destType = destType;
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
