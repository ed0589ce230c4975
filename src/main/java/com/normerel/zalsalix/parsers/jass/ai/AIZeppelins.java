package com.normerel.zalsalix.parsers.jass.ai;

import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.cargohold.CAbilityCargoHold;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.cargohold.CAbilityLoad;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Ferries ground members of the attack captain in our own flying transports to a target point.
 */
final class AIZeppelins {

	/** How far from the home hall an emptied zeppelin is sent. */
	private static final float ZEPPELIN_HOME_DISTANCE = 260;

	private AIZeppelins() {
	}

	public static boolean isAboard(AIController controller, CUnit unit) {
		for (AIController.AIZepWave wave : controller.zepWaves) {
			if (wave.cargo.contains(unit)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Ours, able to carry cargo, not hidden and flying.
	 */
	private static boolean isOwnZeppelin(AIController controller, CUnit unit) {
		return controller.isOurs(unit) && (unit.getCargoData() != null) && !unit.isHidden()
				&& (unit.getUnitType().getMovementType() == PathingGrid.MovementType.FLY);
	}

	private static boolean isZeppelinBusy(AIController controller, CUnit unit) {
		for (AIController.AIZepWave wave : controller.zepWaves) {
			if (wave.zeppelin == unit) {
				return true;
			}
		}
		return false;
	}

	public static void loadZepWave(AIController controller, int x, int y) {
		// Visible, non-flying attack members that are not already assigned to a wave.
		final List<CUnit> cargo = new ArrayList<>();
		// Cargo keeps the captain's member order, so earlier members fill the first zeppelins.
		for (CUnit unit : controller.attackCaptain.getMembers()) {
			if (!unit.isHidden() && !isAboard(controller, unit)
					&& (unit.getUnitType().getMovementType() != PathingGrid.MovementType.FLY)) {
				cargo.add(unit);
			}
		}
		for (CUnit unit : controller.simulation.getUnits()) {
			// Scanning stops once every passenger has a zeppelin.
			if (cargo.isEmpty()) {
				break;
			}
			// A zeppelin already in a wave is skipped, so each zeppelin belongs to at most one
			// wave.
			if (!isOwnZeppelin(controller, unit) || isZeppelinBusy(controller, unit)) {
				continue;
			}
			final AIController.AIZepWave wave = new AIController.AIZepWave(unit, x, y);
			// Only free slots are filled. With capacity 8 and 2 already carried, up to 6
			// passengers are taken.
			for (int space = unit.getCargoData().getCargoCapacity()
					- unit.getCargoData().getCargoCount(); (space > 0) && !cargo.isEmpty(); space--) {
				wave.cargo.add(cargo.remove(0));
			}
			// A zeppelin with no free space yields an empty wave, which is not kept.
			if (!wave.cargo.isEmpty()) {
				controller.zepWaves.add(wave);
			}
		}
	}

	private static void sendZeppelinHome(AIController controller, CUnit zeppelin) {
		final AITown home = AITowns.getTown(controller, 0);
		if ((home == null) || (home.getHall() == null)) {
			return;
		}
		final float homeX = home.getHall().getX();
		final float homeY = home.getHall().getY();
		// The floor of 1 avoids a division by zero when the zeppelin sits on the hall. A zeppelin
		// 520 away is sent to the point halfway, 260 from the hall.
		final float length = Math.max(1f, AIUnits.distance(homeX, homeY, zeppelin.getX(), zeppelin.getY()));
		// Move to a point at ZEPPELIN_HOME_DISTANCE from the home hall, on the zeppelin's side.
		zeppelin.order(controller.simulation, 851986, new AbilityPointTarget(
				homeX + ((((zeppelin.getX() - homeX) * ZEPPELIN_HOME_DISTANCE) / length)),
				homeY + ((((zeppelin.getY() - homeY) * ZEPPELIN_HOME_DISTANCE) / length))));
	}

	public static void updateZepWaves(AIController controller) {
		for (Iterator<AIController.AIZepWave> it = controller.zepWaves.iterator(); it.hasNext();) {
			final AIController.AIZepWave wave = it.next();
			final CUnit zeppelin = wave.zeppelin;
			// Drop dead passengers, and once in flight those no longer inside the zeppelin.
			wave.cargo.removeIf(u -> u.isDead()
					|| (wave.flying && !zeppelin.isDead() && !zeppelin.getCargoData().contains(u)));
			// A dead zeppelin ends its wave, and its remaining passengers are no longer counted as
			// aboard.
			if (zeppelin.isDead()) {
				it.remove();
				continue;
			}
			if (wave.flying) {
				if (wave.cargo.isEmpty()) {
					// Everyone has been unloaded: send the zeppelin home and end the wave.
					sendZeppelinHome(controller, zeppelin);
					it.remove();
				}
				else if (AIUnits.isIdle(zeppelin)) {
					zeppelin.order(controller.simulation, CAbilityCargoHold.ORDER_UNLOAD_ALL,
							new AbilityPointTarget(wave.x, wave.y));
				}
			}
			else {
				// Boarding: load the first passenger not yet aboard; once all are aboard, fly out.
				CUnit boarding = null;
				for (CUnit unit : wave.cargo) {
					if (!zeppelin.getCargoData().contains(unit)) {
						boarding = unit;
						break;
					}
				}
				if (boarding == null) {
					wave.flying = true;
					zeppelin.order(controller.simulation, CAbilityCargoHold.ORDER_UNLOAD_ALL, new AbilityPointTarget(wave.x, wave.y));
				}
				else if (AIUnits.isIdle(zeppelin)) {
					// One passenger is loaded per order, and only while the zeppelin is idle.
					zeppelin.order(controller.simulation, CAbilityLoad.ORDER_LOAD, boarding);
				}
			}
		}
	}
}
