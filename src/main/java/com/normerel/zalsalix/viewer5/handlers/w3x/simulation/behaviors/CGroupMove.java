/*
 * order is the entry point. It picks the units that take a slot: the order uses formation, the
 * group has more than one unit, and the unit can move and is not a building. slots then lays out a
 * block for just those units, and order gives each picked unit its slot and every other unit the
 * bare point, through the action. slots sizes the grid from the unit count, then hands out slots
 * greedily in list order, each unit taking the free slot nearest its offset from the group centre,
 * so earlier units get first choice.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors;

import java.util.ArrayList;
import java.util.List;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

/**
 * A point order to a group in formation: the units that can take a place in it go each to its own
 * slot around the point, so that they do not pile up on it, and keep their places relative to one
 * another. The slots form a square-ish block of rows, spaced by the largest unit of the group.
 */
public final class CGroupMove {
	private static final int ORDER_SMART = 851971;
	private static final int ORDER_ATTACK = 851983;
	private static final int ORDER_MOVE = 851986;
	private static final int ORDER_PATROL = 851990;
	/** Room left between two units of the formation, besides their own sizes. */
	private static final float SLOT_GAP = 16;

	private CGroupMove() {
	}

	/** Carries out the point order for one unit at its slot; whether the unit took it. */
	public interface PointOrderAction {
		boolean order(CUnit unit, float x, float y);
	}

	/** Whether the order, given to a group, is carried out in formation: move, smart, attack-move, patrol. */
	public static boolean usesFormation(final int orderId) {
		return (orderId == ORDER_MOVE) || (orderId == ORDER_SMART) || (orderId == ORDER_ATTACK)
				|| (orderId == ORDER_PATROL);
	}

	/** Whether the unit takes a place in a formation: it can move and is no building. */
	public static boolean canTakeSlot(final CUnit unit) {
		return !unit.isMovementDisabled() && !unit.isBuilding();
	}

	/**
	 * The slots of the units around the point, as x, y pairs in the order of the units. Each unit
	 * in turn takes the free slot nearest to where it stands in the group, measured from the
	 * group's centre.
	 */
	public static float[] slots(final CSimulation simulation, final List<CUnit> units, final float x, final float y) {
		final int count = units.size();
		final float[] result = new float[count * 2];
		if (count == 0) {
			return result;
		}
		float spacing = 0;
		float centreX = 0;
		float centreY = 0;
		for (final CUnit unit : units) {
			// The spacing follows the largest collision size in the group, so two of the largest
			// units side by side still leave SLOT_GAP between them.
			spacing = Math.max(spacing, unit.getUnitType().getCollisionSize());
			centreX += unit.getX();
			centreY += unit.getY();
		}
		// Centre to centre this is two collision sizes plus the gap; for example, a largest
		// collision size of 32 gives 32*2+16 = 80.
		spacing = (spacing * 2) + SLOT_GAP;
		centreX /= count;
		centreY /= count;
		// Columns are ceil(sqrt(count)) and rows are just enough to hold count: 5 units give 3
		// columns and 2 rows, so 6 slots with one left free.
		final int columns = (int) Math.ceil(StrictMath.sqrt(count));
		final int rows = (count + columns - 1) / columns;
		final List<float[]> freeSlots = new ArrayList<>();
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				// The grid is centred on the point: with 3 columns the offsets are -1, 0 and 1
				// times the spacing, and with 2 rows they are -0.5 and 0.5.
				freeSlots.add(new float[] { x + ((column - ((columns - 1) / 2f)) * spacing),
						y + ((row - ((rows - 1) / 2f)) * spacing) });
			}
		}
		for (int i = 0; i < count; i++) {
			final CUnit unit = units.get(i);
			// This is where the unit would stand if the whole group moved as it is, keeping the
			// unit's offset from the group centre.
			final float wantedX = x + (unit.getX() - centreX);
			final float wantedY = y + (unit.getY() - centreY);
			int best = 0;
			// Only a strictly smaller distance replaces the best, so on a tie the slot earlier in
			// row-major order wins.
			double bestDistance = Double.MAX_VALUE;
			for (int slot = 0; slot < freeSlots.size(); slot++) {
				final float[] point = freeSlots.get(slot);
				final double distance = StrictMath.hypot(point[0] - wantedX, point[1] - wantedY);
				if (distance < bestDistance) {
					bestDistance = distance;
					best = slot;
				}
			}
			// Removing the slot means no two units share one; freeSlots is never empty here,
			// because rows*columns is at least count.
			final float[] taken = freeSlots.remove(best);
			result[i * 2] = taken[0];
			result[(i * 2) + 1] = taken[1];
		}
		return result;
	}

	/**
	 * Gives the point order to each unit of the group through the action: at its formation slot
	 * when the order uses formation and the unit can take a slot, else at the point itself.
	 *
	 * @return whether any unit took the order
	 */
	public static boolean order(final CSimulation simulation, final List<CUnit> units, final int orderId,
			final float targetX, final float targetY, final PointOrderAction action) {
		final List<CUnit> formation = new ArrayList<>();
		for (final CUnit unit : units) {
			// A lone unit goes to the point itself rather than to a slot; the order and size
			// checks give the same answer for every unit.
			if (usesFormation(orderId) && (units.size() > 1) && canTakeSlot(unit)) {
				formation.add(unit);
			}
		}
		final float[] slots = slots(simulation, formation, targetX, targetY);
		boolean ordered = false;
		for (final CUnit unit : units) {
			// Slot pairs are stored in the order of the formation list, so the unit's index there
			// picks its pair; -1 means it took no slot.
			final int slot = formation.indexOf(unit);
			if (slot >= 0) {
				// The |= does not stop at a refusal: every unit is ordered, and the result is true
				// if any unit took the order.
				ordered |= action.order(unit, slots[slot * 2], slots[(slot * 2) + 1]);
			}
			else {
				ordered |= action.order(unit, targetX, targetY);
			}
		}
		return ordered;
	}
}
