/*
 * Keeps three plain lists (units, destructables and items) and answers area and range queries by
 * scanning them in entry order. Units also get a collision square, stored on their placement:
 * addUnit creates it, translate moves it and removeUnit clears it. collectFootprintCandidates
 * reads that stored square, while the other unit queries rebuild a square or circle from the
 * unit's current position and collision size. Every blocking query goes through blocks, which
 * decides which units stop which movement types. The enum methods stop at the first call of the
 * function that returns true, and scan copies so that function may add or remove entries
 * meanwhile.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.util.ArrayList;
import java.util.List;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;

/**
 * The units standing on the map, and its destructables and items on the ground, for finding those
 * near a point or in an area. A query gives each that may lie in the area once, in the order they
 * entered the game; callers refine it (with {@link CUnit#canReach}, for example).
 */
public class CWorldCollision {
	/**
	 * The intersects and collect queries iterate this list itself, not a copy, so nothing they
	 * call may add or remove units during the scan.
	 */
	private final List<CUnit> units = new ArrayList<>();
	private final List<CDestructable> destructables = new ArrayList<>();
	private final List<CItem> items = new ArrayList<>();
	/** Counts the units added, removed and moved, for indexes built from the units' places. */
	private int unitChanges;

	/** The unit enters with its collision square: its collision size about its place. */
	public void addUnit(final CUnit unit) {
		this.units.add(unit);
		final float collisionSize = unit.getUnitType().getCollisionSize();
		// Example: collision size 16 at (100, 200) gives the square from (84, 184), 32 wide and 32
		// high.
		unit.placement.collisionRectangle = new Rectangle(unit.getX() - collisionSize, unit.getY() - collisionSize,
				collisionSize * 2, collisionSize * 2);
		// Each add, removal or move bumps the count, so a holder of an earlier value can tell that
		// an index built then is stale when the values differ.
		this.unitChanges++;
	}

	/** The unit leaves, and has no collision square while it is out. */
	public void removeUnit(final CUnit unit) {
		// List.remove drops the first equal entry and does nothing when the unit is absent; the
		// square is cleared and the count bumped either way.
		this.units.remove(unit);
		unit.placement.collisionRectangle = null;
		this.unitChanges++;
	}

	/**
	 * The unit moved by the offset: its collision square follows it. The units are kept in a plain
	 * list that every query scans at their current positions.
	 */
	public void translate(final CUnit unit, final float xShift, final float yShift) {
		final Rectangle collisionRectangle = unit.placement.collisionRectangle;
		if (collisionRectangle != null) {
			// Centres the square on the unit's current position, not on the offsets, so the unit
			// must already stand at its new place when this is called; a removed unit, with no
			// square, gets none back.
			collisionRectangle.setCenter(unit.getX(), unit.getY());
		}
		this.unitChanges++;
	}

	public int getUnitChanges() {
		return this.unitChanges;
	}

	/**
	 * How far from the point of a footprint of that many cells the collision square of a unit
	 * whose footprint meets it can lie at most: the footprint reaches less than (cells + 1) / 2 + 1
	 * cells from the point, and a unit's footprint at most 48 past its collision square.
	 */
	public float footprintCandidateReach(final int footprintCells) {
		// Integer division rounds (cells + 1) / 2 down before cells become world units of 32 each.
		// Example: 3 cells give (4 / 2 + 1) * 32 + 48 = 144; 2 cells give (3 / 2 + 1) * 32 + 48 =
		// 112.
		return ((((footprintCells + 1) / 2) + 1) * 32f) + 48f;
	}

	/**
	 * Adds to the list the units that block ground units (amphibious ones, or the others) on the
	 * turn and whose collision square meets the area.
	 */
	public void collectFootprintCandidates(final Rectangle area, final boolean amphibious, final int gameTurnTick,
			final List<CUnit> out) {
		// Only the two ground types are asked for here; blocks then leaves out fliers and units
		// without collision.
		final PathingGrid.MovementType movementType = amphibious ? PathingGrid.MovementType.AMPHIBIOUS
				: PathingGrid.MovementType.FOOT;
		for (final CUnit unit : this.units) {
			// Uses the square stored by addUnit and translate, so a unit is tested where translate
			// last put it; a null square marks a removed unit.
			final Rectangle collisionRectangle = unit.placement.collisionRectangle;
			if ((collisionRectangle != null) && blocks(unit, movementType, gameTurnTick)
					&& collisionRectangle.overlaps(area)) {
				out.add(unit);
			}
		}
	}

	/**
	 * Calls the function for each unit whose collision circle reaches within the radius of the
	 * point, until it returns true.
	 */
	public void enumUnitsInRange(final float x, final float y, final float radius, final CUnitEnumFunction function) {
		// A copy, as the function may add or remove units.
		for (final CUnit unit : new ArrayList<>(this.units)) {
			// The test adds the unit's collision size to the radius: with radius 100, a unit of
			// size 32 whose centre lies 130 away is still passed.
			if ((unit.distance(x, y) <= (radius + unit.getUnitType().getCollisionSize())) && function.call(unit)) {
				return;
			}
		}
	}

	/**
	 * Calls the function for each unit, living or dead (the corpses lie where they fell), whose
	 * collision circle reaches within the radius of the point, until it returns true.
	 */
	public void enumUnitsOrCorpsesInRange(final float x, final float y, final float radius,
			final CUnitEnumFunction function) {
		// The range scan does not filter on death, so it passes corpses and living units alike.
		enumUnitsInRange(x, y, radius, function);
	}

	public void addDestructable(final CDestructable destructable) {
		this.destructables.add(destructable);
	}

	public void removeDestructable(final CDestructable destructable) {
		this.destructables.remove(destructable);
	}

	/** Calls the function for each destructable standing in the rectangle, until it returns true. */
	public void enumDestructablesInRect(final Rectangle rect, final CDestructableEnumFunction function) {
		for (final CDestructable destructable : new ArrayList<>(this.destructables)) {
			// Only the destructable's own position is tested, not its size, so one whose centre
			// lies outside the rectangle is skipped.
			if (rect.contains(destructable.getX(), destructable.getY()) && function.call(destructable)) {
				return;
			}
		}
	}

	public void addItem(final CItem item) {
		this.items.add(item);
	}

	public void removeItem(final CItem item) {
		this.items.remove(item);
	}

	/** Calls the function for each item on the ground in the rectangle, until it returns true. */
	public void enumItemsInRect(final Rectangle rect, final CItemEnumFunction function) {
		for (final CItem item : new ArrayList<>(this.items)) {
			// Items carried in an inventory stay in the list; a non-null inventory marks them and
			// keeps them out.
			if ((item.getContainedInventory() == null) && rect.contains(item.getX(), item.getY())
					&& function.call(item)) {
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
			// The comparisons are inclusive, so a square that only touches the rectangle counts:
			// size 16 at x = 100 against rect.x = 116 passes here but not in overlaps.
			if ((unit.getX() + collisionSize >= rect.x) && (unit.getX() - collisionSize <= rect.x + rect.width)
					&& (unit.getY() + collisionSize >= rect.y) && (unit.getY() - collisionSize <= rect.y + rect.height)
					&& function.call(unit)) {
				return;
			}
		}
	}

	/**
	 * Whether a standing unit other than the two given holds a pathing cell of the footprint of
	 * {@code footprintCells} cells at (x, y), as a ground unit of the movement type sees it. Cell
	 * ranges are half-open: footprints that only touch do not meet.
	 */
	public boolean intersectsFootprintOtherThan(final PathingGrid grid, final float x, final float y,
			final int footprintCells, final CUnit unit, final CUnit secondUnit,
			final PathingGrid.MovementType movementType, final int gameTurnTick) {
		// The footprint's lowest cell on each axis; the footprint covers footprintCells cells from
		// there.
		final int minCellX = grid.getFootprintCellX(x, footprintCells);
		final int minCellY = grid.getFootprintCellY(y, footprintCells);
		for (final CUnit other : this.units) {
			if ((other == unit) || (other == secondUnit) || !blocks(other, movementType, gameTurnTick)) {
				continue;
			}
			// Each other unit's footprint comes from its collision size and current position, not
			// from its stored square.
			final int otherCells = PathingGrid.getFootprintCells(other.getUnitType().getCollisionSize());
			final int otherX = grid.getFootprintCellX(other.getX(), otherCells);
			final int otherY = grid.getFootprintCellY(other.getY(), otherCells);
			// Half-open overlap on both axes. Example: start 10 with size 2 covers cells 10 and
			// 11, and start 12 with size 2 covers 12 and 13; 12 < 12 is false, so they do not
			// meet.
			if ((otherX < (minCellX + footprintCells)) && (minCellX < (otherX + otherCells))
					&& (otherY < (minCellY + footprintCells)) && (minCellY < (otherY + otherCells))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether a unit other than the one given holds a pathing cell of the footprint, walking or
	 * standing: a place to put a unit must be free of both.
	 */
	public boolean intersectsFootprintOtherThan(final PathingGrid grid, final float x, final float y,
			final int footprintCells, final CUnit unit, final PathingGrid.MovementType movementType) {
		// Passes no second unit and the last possible tick, the same tick that
		// intersectsAnythingOtherThan uses.
		return intersectsFootprintOtherThan(grid, x, y, footprintCells, unit, null, movementType, Integer.MAX_VALUE);
	}

	/**
	 * Whether the collision square of a unit other than the one given overlaps the rectangle, as a
	 * unit of the movement type sees it: with standingOnly, units on a move do not count.
	 */
	public boolean intersectsAnythingOtherThan(final Rectangle rect, final CUnit unit,
			final PathingGrid.MovementType movementType, final boolean standingOnly) {
		for (final CUnit other : this.units) {
			// The null check is needed: without it, a unit with neither a move behavior nor a
			// current behavior would compare null to null and be skipped.
			if (standingOnly && (other.getMoveBehavior() != null)
					&& (other.getCurrentBehavior() == other.getMoveBehavior())) {
				continue;
			}
			// No unit walks on or after the last turn, so every unit is taken as standing at it.
			if ((other != unit) && blocks(other, movementType, Integer.MAX_VALUE) && overlaps(other, rect)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the collision square of a standing unit other than the two given overlaps the
	 * rectangle, as a unit of the movement type sees it; squares that only touch it do not count.
	 */
	public boolean intersectsStandingUnitOtherThan(final Rectangle rect, final CUnit unit, final CUnit secondUnit,
			final PathingGrid.MovementType movementType, final int gameTurnTick) {
		for (final CUnit other : this.units) {
			if ((other == unit) || (other == secondUnit) || !blocks(other, movementType, gameTurnTick)) {
				continue;
			}
			if (overlaps(other, rect)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the unit's collision square overlaps the rectangle more than at its edge. */
	private static boolean overlaps(final CUnit other, final Rectangle rect) {
		final float collisionSize = other.getUnitType().getCollisionSize();
		// Strict comparisons, unlike enumUnitsInRect: edges that only touch do not overlap.
		return ((other.getX() + collisionSize) > rect.x) && ((other.getX() - collisionSize) < (rect.x + rect.width))
				&& ((other.getY() + collisionSize) > rect.y)
				&& ((other.getY() - collisionSize) < (rect.y + rect.height));
	}

	/**
	 * A living unit with a collision size that stands still blocks the units of its layer: fliers
	 * block fliers, the others those on the ground and water. Units without unit collision neither
	 * block nor are blocked.
	 */
	private static boolean blocks(final CUnit other, final PathingGrid.MovementType movementType,
			final int gameTurnTick) {
		final PathingGrid.MovementType otherType = other.getMovementType();
		// The other unit must be alive, shown, with unit collision, not walking at the tick and of
		// positive size. FOOT_NO_COLLISION on either side stops blocking. The last test holds only
		// when both are fliers or neither is, so a flier never blocks a ground unit, nor the
		// reverse.
		return !other.isDead() && !other.isHidden() && !other.isNoUnitCollision() && !other.isWalking(gameTurnTick)
				&& (other.getUnitType().getCollisionSize() > 0)
				&& (movementType != PathingGrid.MovementType.FOOT_NO_COLLISION)
				&& (otherType != PathingGrid.MovementType.FOOT_NO_COLLISION)
				&& ((otherType == PathingGrid.MovementType.FLY) == (movementType == PathingGrid.MovementType.FLY));
	}

	/**
	 * Like {@link #enumUnitsInRect}, for a function that changes no unit, and passing over the units
	 * of the players whose bits the mask holds (1 for player 0, 2 for player 1...).
	 */
	public void enumUnitsInRectReadOnly(final Rectangle rect, final CUnitEnumFunction function,
			final int excludedPlayers) {
		// Only players 0 to 30 can be excluded; an index of 31 or more always passes, which also
		// keeps the shift count below 32. Example: mask 5 skips players 0 and 2, since 5 >>> 2 =
		// 1.
		enumUnitsInRect(rect, unit -> ((unit.getPlayerIndex() >= 31)
				|| (((excludedPlayers >>> unit.getPlayerIndex()) & 1) == 0)) && function.call(unit));
	}

	/** Calls the function for each corpse lying in the rectangle, until it returns true. */
	public void enumCorpsesInRect(final Rectangle rect, final CUnitEnumFunction function) {
		// Units that are not usable corpses yield false and so never end the scan early.
		enumUnitsInRect(rect, unit -> unit.isUsableCorpse() && function.call(unit));
	}

	/** Whether a unit within the range of the point matches: the quick test first, then the exact one. */
	public boolean anyUnitInRange(final float x, final float y, final float range, final UnitMatcher matcher) {
		final boolean[] found = { false };
		enumUnitsInRange(x, y, range, unit -> {
			// The && skips exact when quick fails. found is overwritten on each call, but the scan
			// stops at the first true, so it ends true only on a match.
			found[0] = matcher.quick(unit) && matcher.exact(unit);
			return found[0];
		});
		return found[0];
	}

	/** A test of units in two steps: a cheap one that rules most out, then the full one. */
	public interface UnitMatcher {
		/**
		 * A false here rules the unit out without calling exact.
		 */
		boolean quick(CUnit unit);

		/**
		 * Asked only for units that quick accepted.
		 */
		boolean exact(CUnit unit);
	}

	/** Calls the function for each destructable within the range of the point, until it returns true. */
	public void enumDestructablesInRange(final float x, final float y, final float range,
			final CDestructableEnumFunction function) {
		// The square around the point bounds the circle, and the distance test then drops its
		// corners. Example: range 50 at (0, 0) gives the square from (-50, -50), 100 wide; a
		// destructable at (40, 40) lies in it but 56.6 away, so it is skipped.
		enumDestructablesInRect(new Rectangle(x - range, y - range, range * 2, range * 2),
				destructable -> (destructable.distance(x, y) <= range) && function.call(destructable));
	}
}
