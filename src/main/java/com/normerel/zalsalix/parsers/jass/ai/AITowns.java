package com.normerel.zalsalix.parsers.jass.ai;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitClassification;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * The towns the AI holds, and the gold mine accounting that goes with them:
 * which mine belongs to which town, which are free to expand on, and how much
 * gold the owned mines still hold.
 */
final class AITowns {
	/**
	 * How close a point has to be to a town to belong to it.
	 */
	private static final float TOWN_RADIUS = 1500;

	private AITowns() {
	}

	/**
	 * The nearest gold mine to the given point, or {@code null} when there is none
	 * within reach.
	 */
	private static CUnit findGoldMineNear(final AIController controller, final float x, final float y,
			final float radius) {
		CUnit best = null;
		// Starting at the radius makes it an exclusive limit: a mine at exactly that distance is
		// not found.
		float bestDistance = radius;
		for (final CUnit unit : controller.simulation.getUnits()) {
			// Dead units are skipped, and so are units carrying overlay data, so only bare mines
			// are returned.
			if (unit.isDead() || (unit.getGoldMineData() == null) || (unit.getOverlayedGoldMineData() != null)) {
				continue;
			}
			final float distance = AIUnits.distance(x, y, unit.getX(), unit.getY());
			if (distance < bestDistance) {
				bestDistance = distance;
				best = unit;
			}
		}
		return best;
	}

	/**
	 * The nearest of our own town halls to the given town, or {@code null} when
	 * there is none within reach.
	 */
	private static CUnit findHallNear(final AIController controller, final AITown town) {
		CUnit best = null;
		// Only halls closer than 1100 are attached, and ownership and class are all that is
		// checked. townHasHall checks isGone afterwards.
		float bestDistance = 1100.0f;
		for (final CUnit unit : controller.simulation.getUnits()) {
			if (!controller.isOurs(unit) || !unit.getClassifications().contains(CUnitClassification.TOWNHALL)) {
				continue;
			}
			final float distance = AIUnits.distance(town.getX(), town.getY(), unit.getX(), unit.getY());
			if (distance < bestDistance) {
				bestDistance = distance;
				best = unit;
			}
		}
		return best;
	}

	/**
	 * The building overlaid on the given mine, or {@code null} when there is none.
	 */
	private static CUnit findOverlayOn(final AIController controller, final CUnit mine) {
		if (mine == null) {
			return null;
		}
		for (final CUnit overlay : controller.simulation.getUnits()) {
			if (overlay.isDead() || (overlay.getOverlayedGoldMineData() == null)) {
				continue;
			}
			// The overlay matches by its parent mine link, or else by standing within 64 of the
			// mine.
			if ((overlay.getOverlayedGoldMineData().getParentGoldMineUnit() == mine) || (AIUnits
					.distance(overlay.getX(), overlay.getY(), mine.getX(), mine.getY()) < 64.0f)) {
				return overlay;
			}
		}
		return null;
	}

	/**
	 * The nearest living town hall of our own to the given point.
	 */
	private static CUnit findOwnHallNear(final AIController controller, final float x, final float y) {
		CUnit best = null;
		// There is no distance limit, so if we have any living hall, one is returned.
		float bestDistance = Float.MAX_VALUE;
		for (final CUnit unit : controller.simulation.getUnits()) {
			if (!controller.isOurs(unit) || !unit.isBuilding() || unit.isDead()
					|| !unit.getClassifications().contains(CUnitClassification.TOWNHALL)) {
				continue;
			}
			final float distance = AIUnits.distance(x, y, unit.getX(), unit.getY());
			if (distance < bestDistance) {
				bestDistance = distance;
				best = unit;
			}
		}
		return best;
	}

	/**
	 * The strongest enemy near {@link AIController#pendingExpansion}, or
	 * {@code null} when there is no pending expansion or no enemy near it.
	 */
	public static CUnit getExpansionFoe(final AIController controller) {
		if (controller.pendingExpansion == null) {
			return null;
		}
		return strongestEnemyNear(controller, controller.pendingExpansion.getX(), controller.pendingExpansion.getY(),
				1000.0f);
	}

	/**
	 * A builder for {@link AIController#pendingExpansion}, {@code null} when there
	 * is no pending expansion.
	 */
	public static CUnit getExpansionPeon(final AIController controller) {
		if (controller.pendingExpansion == null) {
			return null;
		}
		return AIConstruction.findBuilder(controller, null, controller.pendingExpansion.getX(),
				controller.pendingExpansion.getY(), -1, true);
	}

	/**
	 * The gold left in the mines we hold.
	 */
	public static int getGoldOwned(final AIController controller) {
		int gold = 0;
		for (final AITown town : controller.towns) {
			if (isMineOwned(controller, town)) {
				gold += town.getGold();
			}
		}
		return gold;
	}

	/**
	 * How many of the mines we know about are held by us right now.
	 */
	public static int getMinesOwned(final AIController controller) {
		int minesOwned = 0;
		for (final AITown town : controller.towns) {
			if (isMineOwned(controller, town)) {
				minesOwned++;
			}
		}
		return minesOwned;
	}

	/**
	 * The town id of the next place to expand to, or -1 when there is nowhere left.
	 * It is remembered in {@link AIController#pendingExpansion}, so it is kept
	 * while it stays available.
	 */
	public static int getNextExpansion(final AIController controller) {
		CUnit mine = null;
		ExpansionScan scan = null;
		// A pending expansion is kept as long as its mine is still available. If it is not, it is
		// dropped before the search, so a -1 result leaves no pending expansion. The scan built
		// here is reused below.
		if (controller.pendingExpansion != null) {
			scan = new ExpansionScan(controller);
			if (isExpansionAvailable(controller, controller.pendingExpansion.getMine(), scan)) {
				return controller.pendingExpansion.getId();
			}
		}
		controller.pendingExpansion = null;

		// Candidates are ranked by distance from town 0, the starting town. Without it there is
		// nothing to measure from, so there is no expansion.
		final AITown townHall = getTown(controller, 0);
		if (townHall == null) {
			return -1;
		}
		if (scan == null) {
			scan = new ExpansionScan(controller);
		}
		float bestDistance = Float.MAX_VALUE;
		for (final CUnit candidate : scan.mines) {
			if (!isExpansionAvailable(controller, candidate, scan)) {
				continue;
			}
			final float distance = AIUnits.distance(townHall.getX(), townHall.getY(), candidate.getX(), candidate.getY());
			if (distance < bestDistance) {
				bestDistance = distance;
				mine = candidate;
			}
		}
		if (mine == null) {
			return -1;
		}
		// The pending town gets an id now but is not added to the towns. refreshTowns adds it
		// under this same id once our hall or overlay appears on its mine.
		controller.pendingExpansion = new AITown(nextTownId(controller), mine.getX(), mine.getY(), mine);
		return controller.pendingExpansion.getId();
	}

	/**
	 * The town with the given id, {@code null} when there is none.
	 */
	public static AITown getTown(final AIController controller, final int id) {
		for (final AITown town : controller.towns) {
			if (town.getId() == id) {
				return town;
			}
		}
		return null;
	}

	/**
	 * Creates the starting town at our own town hall near the start location, or at
	 * the start location itself when there is no hall, with the mine nearest to it.
	 */
	public static void initTowns(final AIController controller) {
		float[] startLocation = controller.player.getStartLocation();
		// Our nearest hall replaces the start location as the town's position.
		final CUnit ownHall = findOwnHallNear(controller, startLocation[0], startLocation[1]);
		if (ownHall != null) {
			startLocation = new float[] { ownHall.getX(), ownHall.getY() };
		}
		CUnit mine = findGoldMineNear(controller, startLocation[0], startLocation[1], 1600.0f);
		controller.towns.add(new AITown(0, startLocation[0], startLocation[1], mine));
		// This fills in town 0's overlay and hall, and adds towns for halls and overlays of ours
		// already standing elsewhere.
		refreshTowns(controller);
		if (!controller.attackCaptain.isHomeSet()) {
			AIAttack.resetCaptainLocations(controller);
		}
	}

	/**
	 * Whether the given mine is free to expand on: it still has gold, nothing is
	 * overlaid on it, no town of ours uses it, and no foreign town hall stands near
	 * it.
	 */
	private static boolean isExpansionAvailable(final AIController controller, final CUnit mine,
			final ExpansionScan scan) {
		// Mines with no gold left, including those at zero, are never offered.
		if ((mine == null) || controller.isGone(mine) || (mine.getGold() <= 0)) {
			return false;
		}
		for (final CUnit overlay : scan.overlays) {
			if ((overlay.getOverlayedGoldMineData().getParentGoldMineUnit() == mine)
					|| (AIUnits.distance(overlay.getX(), overlay.getY(), mine.getX(), mine.getY()) < 64.0f)) {
				return false;
			}
		}
		for (final AITown town : controller.towns) {
			if (town.getMine() == mine) {
				return false;
			}
		}
		for (final CUnit hall : scan.foreignHalls) {
			// Any town hall of another player within 1200 rules out the mine, whatever that
			// player's alliance.
			if (AIUnits.distance(hall.getX(), hall.getY(), mine.getX(), mine.getY()) < 1200.0f) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether the town stands on a mine with gold left that we hold: it has our hall
	 * or our overlay, and any overlay on it is ours.
	 */
	private static boolean isMineOwned(final AIController controller, final AITown town) {
		// A town with our hall but a foreign overlay on its mine does not count as ours. Neither
		// does a town with gold but neither our hall nor our overlay.
		return (town.getMine() != null) && (town.getGold() > 0)
				&& ((townHasHall(controller, town.getId())) || (ownsOverlay(controller, town)))
				&& ((town.getOverlay() == null) || (ownsOverlay(controller, town)));
	}

	/**
	 * The next town id not in use.
	 */
	private static int nextTownId(final AIController controller) {
		// This is one above the highest id in use, including the pending expansion, so freed ids
		// are not reused. For example, towns 0 and 3 with pending 5 give 6.
		int id = 0;
		for (final AITown town : controller.towns) {
			id = Math.max(id, town.getId() + 1);
		}
		if (controller.pendingExpansion != null) {
			id = Math.max(id, controller.pendingExpansion.getId() + 1);
		}
		return id;
	}

	/**
	 * Whether the town's mine has an overlay that belongs to us.
	 */
	public static boolean ownsOverlay(final AIController controller, final AITown town) {
		return (town.getOverlay() != null) && (town.getOverlay().getPlayerIndex() == controller.playerIndex);
	}

	/**
	 * Refreshes every town's mine, hall and overlay, then adds towns for our own
	 * town halls and overlays that lie outside every known town.
	 */
	public static void refreshTowns(final AIController controller) {
		for (final AITown town : controller.towns) {
			CUnit mine = town.getMine();
			if ((mine == null) || controller.isGone(mine)) {
				mine = findGoldMineNear(controller, town.getX(), town.getY(),
						town.getId() == 0 ? 1600.0f : 400.0f);
				town.setMine(mine);
			}
			// The overlay and hall are looked up again on every refresh, so one that is lost
			// becomes null.
			town.setOverlay(findOverlayOn(controller, mine));
			town.setHall(findHallNear(controller, town));
		}
		for (final CUnit building : controller.simulation.getUnits()) {
			if (!controller.isOurs(building) || !building.isBuilding()) {
				continue;
			}
			final boolean isHall = building.getClassifications().contains(CUnitClassification.TOWNHALL);
			final boolean isOverlay = building.getOverlayedGoldMineData() != null;
			if (!isHall && !isOverlay) {
				continue;
			}
			// Each town is added to the towns as soon as it is made. A second hall or overlay by
			// the same mine then falls within TOWN_RADIUS and joins that town instead of founding
			// another.
			if (townOf(controller, building.getX(), building.getY()) != -1) {
				continue;
			}
			// An overlay names its own mine. A hall takes the nearest free mine within 1000.
			final CUnit mine = isOverlay ? building.getOverlayedGoldMineData().getParentGoldMineUnit()
					: findGoldMineNear(controller, building.getX(), building.getY(), 1000.0f);
			if (mine == null) {
				continue;
			}
			final int id;
			// The id already handed out for the pending expansion carries over to the real town.
			if ((controller.pendingExpansion != null) && (controller.pendingExpansion.getMine() == mine)) {
				id = controller.pendingExpansion.getId();
				controller.pendingExpansion = null;
			} else {
				id = nextTownId(controller);
			}
			final AITown town = new AITown(id, mine.getX(), mine.getY(), mine);
			town.setOverlay(findOverlayOn(controller, mine));
			town.setHall(findHallNear(controller, town));
			controller.towns.add(town);
		}
	}

	/**
	 * Orders the builder to build the given unit type at
	 * {@link AIController#pendingExpansion}.
	 */
	public static boolean setExpansion(final AIController controller, final CUnit callingUnit,
			final int unitTypeId) {
		final CUnitType unitType = controller.simulation.getUnitData().getUnitType(new War3ID(unitTypeId));
		if ((controller.pendingExpansion == null) || (callingUnit == null) || (unitType == null)
				|| !controller.isOurs(callingUnit)) {
			return false;
		}
		final AbilityPointTarget waypoint = AIConstruction.findTownStructureLocation(controller, unitType,
				callingUnit, controller.pendingExpansion);
		if (waypoint == null) {
			return false;
		}
		return AIConstruction.orderBuild(controller, callingUnit, unitType, waypoint,
				controller.pendingExpansion.getId());
	}

	/**
	 * The strongest of the enemies standing within range, by level and then by how
	 * close they are.
	 */
	private static CUnit strongestEnemyNear(final AIController controller, final float x, final float y,
			final float range) {
		CUnit best = null;
		for (final CUnit unit : controller.simulation.getUnits()) {
			if (!controller.isEnemy(unit) || (AIUnits.distance(x, y, unit.getX(), unit.getY()) >= range)) {
				continue;
			}
			final int level = unit.getUnitType().getLevel();
			// Higher level wins, and on equal level the nearer unit wins.
			if ((best == null) || (level > best.getUnitType().getLevel())
					|| ((level == best.getUnitType().getLevel())
							&& (AIUnits.distance(x, y, unit.getX(), unit.getY()) < AIUnits.distance(x, y,
									best.getX(), best.getY())))) {
				best = unit;
			}
		}
		return best;
	}

	/**
	 * Whether the town has a hall that is not gone.
	 */
	public static boolean townHasHall(final AIController controller, final int townId) {
		final AITown town = getTown(controller, townId);
		return (town != null) && (town.getHall() != null) && !controller.isGone(town.getHall());
	}

	/**
	 * Whether the town stands over a mine with gold left whose overlay, if any, is
	 * ours.
	 */
	public static boolean townHasMine(final AIController controller, final int townId) {
		final AITown town = getTown(controller, townId);
		return (town != null) && (town.getMine() != null) && (town.getGold() > 0)
				&& ((town.getOverlay() == null) || ownsOverlay(controller, town));
	}

	/**
	 * A town standing on a mine with gold left and no overlay on it.
	 */
	public static AITown townNeedingOverlay(final AIController controller) {
		for (final AITown town : controller.towns) {
			// The first matching town in list order is returned.
			if ((town.getMine() != null) && (town.getOverlay() == null) && (town.getGold() > 0)) {
				return town;
			}
		}
		return null;
	}

	/**
	 * The id of the nearest town to the point, -1 when none is within
	 * {@link #TOWN_RADIUS}.
	 */
	public static int townOf(final AIController controller, final float x, final float y) {
		int town = -1;
		float best = TOWN_RADIUS;
		for (final AITown candidate : controller.towns) {
			// The distance is to whichever of the town's position and its center is closer.
			final float distance = Math.min(AIUnits.distance(x, y, candidate.getX(), candidate.getY()),
					AIUnits.distance(x, y, candidate.getCenterX(), candidate.getCenterY()));
			if (distance < best) {
				best = distance;
				town = candidate.getId();
			}
		}
		return town;
	}

	/**
	 * The lowest id of a town whose mine we hold, -1 when there is none.
	 */
	public static int townWithMine(final AIController controller) {
		int best = -1;
		for (final AITown town : controller.towns) {
			// The lowest id is returned, not the first town in list order.
			if (isMineOwned(controller, town) && ((best == -1) || (town.getId() < best))) {
				best = town.getId();
			}
		}
		return best;
	}

	/**
	 * What one pass over the units knows about the mines, taken once per expansion
	 * rather than once per mine.
	 */
	private static final class ExpansionScan {
		final List<CUnit> mines = new ArrayList<>();
		final List<CUnit> overlays = new ArrayList<>();
		final List<CUnit> foreignHalls = new ArrayList<>();

		/**
		 * Dead units are excluded from all three lists. A unit with overlay data goes to the
		 * overlays and never to the mines.
		 */
		public ExpansionScan(final AIController controller) {
			for (final CUnit unit : controller.simulation.getUnits()) {
				if (unit.isDead()) {
					continue;
				}
				if ((unit.getGoldMineData() != null) && (unit.getOverlayedGoldMineData() == null)) {
					this.mines.add(unit);
				}
				if (unit.getOverlayedGoldMineData() != null) {
					this.overlays.add(unit);
				}
				if ((unit.getPlayerIndex() != controller.playerIndex)
						&& unit.getClassifications().contains(CUnitClassification.TOWNHALL)) {
					this.foreignHalls.add(unit);
				}
			}
		}
	}
}
