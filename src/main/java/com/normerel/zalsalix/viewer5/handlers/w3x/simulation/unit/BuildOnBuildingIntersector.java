/*
 * A caller resets the shared instance with the build point, hands it to a unit enumeration over
 * the site, and then reads getUnitToBuildOn. The one instance carries the state between these
 * calls, so two searches must not overlap.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitEnumFunction;

/**
 * Looks, among the units that a build site touches, for the one that a structure built on others
 * (a mine over a gold mine) goes on top of: a living unit that may be built on. The shared instance
 * is reset before each search.
 */
public final class BuildOnBuildingIntersector implements CUnitEnumFunction {
	public static final BuildOnBuildingIntersector INSTANCE = new BuildOnBuildingIntersector();
	/**
	 * Kept for getX and getY; call does not read them.
	 */
	private float x;
	private float y;
	private CUnit unitToBuildOn;

	public BuildOnBuildingIntersector reset(final float x, final float y) {
		this.x = x;
		this.y = y;
		this.unitToBuildOn = null;
		return this;
	}

	@Override
	public boolean call(final CUnit unit) {
		if (!unit.isDead() && unit.getUnitType().isCanBuildOnMe()) {
			this.unitToBuildOn = unit;
			return true;
		}
		return false;
	}

	public float getX() {
		return this.x;
	}

	public float getY() {
		return this.y;
	}

	/** The unit found to build on, or null. */
	public CUnit getUnitToBuildOn() {
		return this.unitToBuildOn;
	}
}
