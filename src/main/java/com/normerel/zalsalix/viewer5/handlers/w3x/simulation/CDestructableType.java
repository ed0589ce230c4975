package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.util.EnumSet;

import com.normerel.zalsalix.util.ArgbImage;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CTargetType;

/**
 * A type of destructable of the object data: its id, its name, its life and what it is targeted as
 * (a tree, a wall...).
 */
public class CDestructableType {
	private final War3ID typeId;
	private final String name;
	private final float maxLife;
	private final EnumSet<CTargetType> targetedAs;
	/**
	 * The pathing images of the living and of the dead destructable, which the destructable data
	 * reads with the map viewer's loader; null for none, or without a loader.
	 */
	private ArgbImage pathingPixelMap;
	private ArgbImage pathingDeathPixelMap;

	public CDestructableType(final War3ID typeId, final String name, final float maxLife,
			final EnumSet<CTargetType> targetedAs) {
		this.typeId = typeId;
		this.name = name;
		this.maxLife = maxLife;
		this.targetedAs = targetedAs;
	}

	public War3ID getTypeId() {
		return this.typeId;
	}

	public String getName() {
		return this.name;
	}

	public float getMaxLife() {
		return this.maxLife;
	}

	public EnumSet<CTargetType> getTargetedAs() {
		return this.targetedAs;
	}

	public ArgbImage getPathingPixelMap() {
		return this.pathingPixelMap;
	}

	public ArgbImage getPathingDeathPixelMap() {
		return this.pathingDeathPixelMap;
	}

	public void setPathingPixelMaps(final ArgbImage pathingPixelMap, final ArgbImage pathingDeathPixelMap) {
		this.pathingPixelMap = pathingPixelMap;
		this.pathingDeathPixelMap = pathingDeathPixelMap;
	}
}
