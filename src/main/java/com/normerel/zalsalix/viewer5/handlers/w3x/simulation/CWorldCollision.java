package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.util.ArrayList;
import java.util.List;

import com.badlogic.gdx.math.Rectangle;

/**
 * The units standing on the map, for finding those near a point or in an area. A query gives each
 * unit that may lie in the area once, in the order the units entered the game; callers refine it
 * (with {@link CUnit#canReach}, for example).
 */
public class CWorldCollision {
	private final List<CUnit> units = new ArrayList<>();

	public void addUnit(final CUnit unit) {
		this.units.add(unit);
	}

	public void removeUnit(final CUnit unit) {
		this.units.remove(unit);
	}

	/**
	 * Calls the function for each unit whose collision circle reaches within the radius of the
	 * point, until it returns true.
	 */
	public void enumUnitsInRange(final float x, final float y, final float radius, final CUnitEnumFunction function) {
		// A copy, as the function may add or remove units.
		for (final CUnit unit : new ArrayList<>(this.units)) {
			if ((unit.distance(x, y) <= (radius + unit.getUnitType().getCollisionSize())) && function.call(unit)) {
				return;
			}
		}
	}

	/**
	 * Calls the function for each unit whose collision square meets the rectangle, until it
	 * returns true.
	 */
	public void enumUnitsInRect(final Rectangle rect, final CUnitEnumFunction function) {
		for (final CUnit unit : new ArrayList<>(this.units)) {
			final float collisionSize = unit.getUnitType().getCollisionSize();
			if ((unit.getX() + collisionSize >= rect.x) && (unit.getX() - collisionSize <= rect.x + rect.width)
					&& (unit.getY() + collisionSize >= rect.y) && (unit.getY() - collisionSize <= rect.y + rect.height)
					&& function.call(unit)) {
				return;
			}
		}
	}
}
