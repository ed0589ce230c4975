package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest.CAbilityHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest.CAbilityWispHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.mine.CAbilityGoldMine;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.COrder;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;

import java.util.List;

/**
 * Gives peons handed to computer players something to do: gold harvesters are
 * sent to a nearby gold mine, tree harvesters to the nearest living tree.
 */
public final class CComputerWorkers {
	/**
	 * Once this many workers are counted at a mine, it becomes a fallback instead of a first
	 * choice.
	 */
	private static final int FULL_MINE_WORKERS = 5;
	private static final float HALL_MINE_RANGE = 2400;
	private static final float NEAR_TARGET = 128;
	private static final float FAR_TARGET = 1700;
	private static final float MINE_REACH = 192;
	private static final float TREE_REACH = 96;

	private CComputerWorkers() {
	}

	private static boolean canReach(final CSimulation simulation, final CUnit worker, final float x, final float y,
			final float tolerance) {
		final double distance = worker.distance(x, y);
		// Targets closer than 128 or farther than 1700 are ordered without a walk check. Only the
		// middle range is tested with canWalkNear.
		return (distance < NEAR_TARGET) || (distance > FAR_TARGET)
				|| simulation.canWalkNear(worker, x, y, tolerance);
	}

	private static CUnit findMine(final CSimulation simulation, final List<CUnit> units, final CUnit worker,
			final CPlayer player) {
		// Anchor to the player's town hall nearest to the worker, if there is one.
		CUnit hall = null;
		double hallDistance = Double.MAX_VALUE;
		for (final CUnit unit : units) {
			if ((unit.getPlayerIndex() == player.getId()) && !unit.isDead() && !unit.isConstructing()
					&& unit.getClassifications().contains(CUnitClassification.TOWNHALL)) {
				// Squared distances are compared here. Their order matches the order of the true
				// distances.
				final double distance = unit.distanceSquaredNoCollision(worker);
				if (distance < hallDistance) {
					hall = unit;
					hallDistance = distance;
				}
			}
		}
		final float[] start = player.getStartLocation();
		// Two candidates: the nearest mine with a free slot, and the nearest full one
		// to fall back to when every mine is saturated.
		CUnit freeMine = null;
		double freeDistance = Double.MAX_VALUE;
		CUnit fullMine = null;
		double fullDistance = Double.MAX_VALUE;
		for (final CUnit unit : units) {
			if (unit.isDead() || (unit.getFirstAbilityOfType(CAbilityGoldMine.class) == null)) {
				continue;
			}
			final double distance;
			if (hall != null) {
				// Compared squared: mines more than 2400 from the hall, that is more than
				// 5,760,000 squared, are ignored.
				if (unit.distanceSquaredNoCollision(hall) > (HALL_MINE_RANGE * HALL_MINE_RANGE)) {
					continue;
				}
				distance = unit.distanceSquaredNoCollision(worker);
			}
			else if (start != null) {
				final double dx = unit.getX() - start[0];
				final double dy = unit.getY() - start[1];
				distance = (dx * dx) + (dy * dy);
			}
			else {
				distance = unit.distanceSquaredNoCollision(worker);
			}
			// With a hall, mines that already have the full worker count are only a
			// fallback; without one, the nearest mine is taken outright.
			if ((hall == null) || (workersAt(units, player, unit) < FULL_MINE_WORKERS)) {
				if (distance < freeDistance) {
					freeMine = unit;
					freeDistance = distance;
				}
				continue;
			}
			if (distance < fullDistance) {
				fullMine = unit;
				fullDistance = distance;
			}
		}
		// Null if no living gold mine qualifies.
		return (freeMine != null) ? freeMine : fullMine;
	}

	/**
	 * The nearest living tree the worker can target.
	 */
	private static CDestructable findTree(final CSimulation simulation, final CUnit worker) {
		CDestructable best = null;
		double bestDistance = Double.MAX_VALUE;
		for (final CDestructable destructable : simulation.getDestructables()) {
			if (destructable.isDead() || !destructable.canBeTargetedBy(simulation, worker,
					CAbilityWispHarvest.TREE_ALIVE_TYPE_ONLY)) {
				continue;
			}
			final double distance = destructable.distanceSquaredNoCollision(worker);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = destructable;
			}
		}
		return best;
	}

	/**
	 * Only living, visible peons of computer-controlled players are handled. Gold harvesting takes
	 * precedence over wisp harvesting, and units with neither are left idle.
	 */
	public static void onScriptUnitGiven(final CSimulation simulation, final CUnit unit) {
		if ((unit == null) || unit.isDead() || unit.isHidden()
				|| !unit.getClassifications().contains(CUnitClassification.PEON)) {
			return;
		}
		final CPlayer player = simulation.getPlayer(unit.getPlayerIndex());
		if (player.getController() != CMapControl.COMPUTER) {
			return;
		}
		final CAbilityHarvest harvest = unit.getFirstAbilityOfType(CAbilityHarvest.class);
		CWidget target;
		float tolerance;
		int orderId;
		if ((harvest != null) && (harvest.getGoldCapacity() > 0)) {
			target = findMine(simulation, simulation.getUnitsIncludingNew(), unit, player);
			tolerance = MINE_REACH;
			// The same order id is one of those counted as working a mine in workersAt.
			orderId = CAbilityHarvest.ORDER_HARVEST;
		}
		else if (unit.getFirstAbilityOfType(CAbilityWispHarvest.class) != null) {
			target = findTree(simulation, unit);
			tolerance = TREE_REACH;
			orderId = CAbilityHarvest.ORDER_SMART;
		}
		else {
			return;
		}
		// If no target is found or it cannot be reached, the unit is given no order.
		if ((target != null) && canReach(simulation, unit, target.getX(), target.getY(), tolerance)) {
			unit.order(simulation, orderId, target);
		}
	}

	/**
	 * Counts the player's living workers whose last harvest target is the mine
	 * and whose current order still counts as working it.
	 */
	private static int workersAt(final List<CUnit> units, final CPlayer player, final CUnit mine) {
		int count = 0;
		for (final CUnit unit : units) {
			if ((unit.getPlayerIndex() != player.getId()) || unit.isDead()) {
				continue;
			}
			final CAbilityHarvest harvest = unit.getFirstAbilityOfType(CAbilityHarvest.class);
			if ((harvest == null) || (harvest.getLastHarvestTarget() != mine)) {
				continue;
			}
			final COrder order = unit.getCurrentOrder();
			// A unit with no current order is treated as id 0, so an idle worker whose last target
			// was this mine still counts.
			final int orderId = (order == null) ? 0 : order.getOrderId();
			if ((orderId == CAbilityHarvest.ORDER_HARVEST) || (orderId == CAbilityHarvest.ORDER_RESUME_HARVESTING)
					|| (orderId == CAbilityHarvest.ORDER_RETURN_RESOURCES) || (orderId == 851972)
					|| (orderId == 0)) {
				count++;
			}
		}
		return count;
	}
}
