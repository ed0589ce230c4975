/*
 * Checks and starts a worker's build order. The order id names a structure type taken from the
 * worker's type in onAdd. checkCanUse tests the player's gold and lumber, and checkCanTarget snaps
 * the point to the structure grid and tests the footprint for blocked ground or units. begin snaps
 * the point again and hands it to the race's build behavior made in onAdd, so onAdd must run
 * before begin. The static roundTargetPoint and isBuildLocationObstructed need no ability
 * instance.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build;

import java.util.ArrayList;
import java.util.List;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.ArgbImage;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.AbstractGenericAliasedAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpell;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.build.AbstractCBehaviorBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.BuildOnBuildingIntersector;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityActivationReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;

/**
 * A worker's build ability: the order id of a build is the id of the unit type to build, one of
 * those that the worker's type lists as the structures it builds, and its target is the point
 * where the structure goes. Each race builds in its own way, through its own build behavior.
 */
public abstract class AbstractCAbilityBuild extends AbstractGenericAliasedAbility implements CAbilitySpell {
	/**
	 * Side of one pathing cell in world units; one pixel of a pathing map stands for one cell.
	 */
	private static final float CELL = 32;
	/**
	 * Filled from the unit type on each onAdd; an order id outside this list counts as no build of
	 * this ability.
	 */
	private final List<War3ID> structuresBuilt = new ArrayList<>();
	/**
	 * Made in onAdd and reused for every build; begin hands it each new site.
	 */
	private AbstractCBehaviorBuild behaviorBuild;

	public AbstractCAbilityBuild(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);
	}

	@Override
	public void populate(final GameObject worldEditorAbility, final int level) {
	}

	/** The behavior through which the worker builds. */
	protected abstract AbstractCBehaviorBuild createBehavior(CUnit unit);

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
		// Cleared first, so adding the ability again does not list the structures twice.
		this.structuresBuilt.clear();
		this.structuresBuilt.addAll(unit.getUnitType().getStructuresBuilt());
		this.behaviorBuild = createBehavior(unit);
	}

	@Override
	public void onRemove(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onDeath(final CSimulation game, final CUnit unit) {
	}

	@Override
	public CAbilityCategory getAbilityCategory() {
		return CAbilityCategory.CORE;
	}

	/** The unit types that the worker builds. */
	public List<War3ID> getStructuresBuilt() {
		return this.structuresBuilt;
	}

	/** A build needs the gold and lumber that the structure costs. */
	@Override
	public void checkCanUse(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityActivationReceiver receiver) {
		// The order id and the structure's type id are the same integer.
		final War3ID typeId = new War3ID(orderId);
		final CUnitType unitType = this.structuresBuilt.contains(typeId) ? game.getUnitData().getUnitType(typeId)
				: null;
		// An order id that names none of its structures passes here; checkCanTarget then answers
		// orderIdNotAccepted.
		if (unitType == null) {
			receiver.useOk();
			return;
		}
		final CPlayer player = game.getPlayer(playerIndex);
		// Gold is checked first, so a player short of both gets Nogold; having exactly the cost is
		// enough.
		if (player.getGold() < unitType.getGoldCost()) {
			receiver.activationCheckFailed("Nogold");
		}
		else if (player.getLumber() < unitType.getLumberCost()) {
			receiver.activationCheckFailed("Nolumber");
		}
		else {
			receiver.useOk();
		}
	}

	/** The point of a build must be one where the structure can stand. */
	@Override
	public void checkCanTarget(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityPointTarget target,
			final AbilityTargetCheckReceiver<AbilityPointTarget> receiver) {
		final War3ID typeId = new War3ID(orderId);
		final CUnitType unitType = this.structuresBuilt.contains(typeId) ? game.getUnitData().getUnitType(typeId)
				: null;
		if (unitType == null) {
			receiver.orderIdNotAccepted();
			return;
		}
		// Works on a copy so the caller's target is not moved; the receiver gets the snapped copy.
		final AbilityPointTarget point = new AbilityPointTarget(target.x, target.y);
		roundTargetPoint(point, unitType);
		if (isBuildLocationObstructed(game, unitType, unitType.getBuildingPathingPixelMap(),
				unitType.isCanBeBuiltOnThem(), point.x, point.y, unit,
				BuildOnBuildingIntersector.INSTANCE.reset(point.x, point.y))) {
			receiver.targetCheckFailed("Cantplace");
		}
		else {
			receiver.targetOk(point);
		}
	}

	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityPointTarget point) {
		final AbilityPointTarget site = new AbilityPointTarget(point.x, point.y);
		// Snapping an already snapped point leaves it unchanged and puts any other point on the
		// grid. Here the type is looked up without checking the structures list.
		roundTargetPoint(site, game.getUnitData().getUnitType(new War3ID(orderId)));
		return this.behaviorBuild.reset(site, orderId, orderId);
	}

	/**
	 * Moves the point onto the grid that structures of the type stand on: the 64 grid, or 32 off
	 * it on an axis where the structure's half size (of its pathing map, else of a square as wide
	 * as its collision) is an odd number of cells.
	 */
	public static void roundTargetPoint(final Vector2 point, final CUnitType unitType) {
		final ArgbImage pathingPixelMap = unitType.getBuildingPathingPixelMap();
		final int cells = PathingGrid.getFootprintCells(unitType.getCollisionSize());
		final int width = pathingPixelMap == null ? cells : pathingPixelMap.getWidth();
		final int height = pathingPixelMap == null ? cells : pathingPixelMap.getHeight();
		// Math.floor rounds toward negative infinity, so x = 100 gives 64 and x = -10 gives -64.
		point.x = (float) Math.floor(point.x / 64f) * 64f;
		point.y = (float) Math.floor(point.y / 64f) * 64f;
		// This puts the footprint's edges on the 64 grid. A 6-cell footprint (192 wide) has a half
		// size of 3, which is odd, so its centre moves to 96 and its edges fall at 0 and 192. A
		// 4-cell footprint stays centred at 64, with its edges at 0 and 128.
		if (((width / 2) % 2) == 1) {
			point.x += 32f;
		}
		if (((height / 2) % 2) == 1) {
			point.y += 32f;
		}
	}

	/**
	 * Whether the structure cannot stand at the point: ground that is not buildable under its
	 * footprint, or a unit other than the worker standing on it. A structure built on others needs
	 * one of those beneath it, which the intersector finds, and only that one may stand there.
	 *
	 * @param buildingPathingPixelMap the structure's footprint, one pixel a cell; null for a square
	 *                                as wide as the structure's collision
	 */
	public static boolean isBuildLocationObstructed(final CSimulation simulation, final CUnitType unitType,
			final ArgbImage buildingPathingPixelMap, final boolean canBeBuiltOnThem, final float x, final float y,
			final CUnit worker, final BuildOnBuildingIntersector buildOnBuildingIntersector) {
		// Checks both the ground and the units.
		return isBuildLocationObstructed(simulation, unitType, buildingPathingPixelMap, canBeBuiltOnThem, x, y, worker,
				buildOnBuildingIntersector, false);
	}

	/**
	 * @param unitsOnly whether only units count, and not the ground
	 */
	public static boolean isBuildLocationObstructed(final CSimulation simulation, final CUnitType unitType,
			final ArgbImage buildingPathingPixelMap, final boolean canBeBuiltOnThem, final float x, final float y,
			final CUnit worker, final BuildOnBuildingIntersector buildOnBuildingIntersector, final boolean unitsOnly) {
		final float width;
		final float height;
		if (buildingPathingPixelMap != null) {
			width = buildingPathingPixelMap.getWidth() * CELL;
			height = buildingPathingPixelMap.getHeight() * CELL;
		}
		else {
			width = PathingGrid.getFootprintCells(unitType.getCollisionSize()) * CELL;
			height = width;
		}
		// The rectangle is centred on the point; a libGDX Rectangle takes its lower-left corner
		// first.
		final Rectangle footprint = new Rectangle(x - (width / 2), y - (height / 2), width, height);
		final PathingGrid pathingGrid = simulation.getPathingGrid();
		// The ground is skipped when only units count or when the simulation has no pathing grid.
		if (!unitsOnly && (pathingGrid != null)) {
			// Samples the centre of each cell: a 128-wide footprint starting at x = 0 tests x =
			// 16, 48, 80 and 112. A sample that falls off the grid or on an UNBUILDABLE cell ends
			// the search at once.
			for (float cellY = footprint.y + (CELL / 2); cellY < (footprint.y + height); cellY += CELL) {
				for (float cellX = footprint.x + (CELL / 2); cellX < (footprint.x + width); cellX += CELL) {
					if (!pathingGrid.contains(cellX, cellY) || PathingGrid.PathingFlags.isPathingFlag(
							pathingGrid.getCellPathing(pathingGrid.getCellX(cellX), pathingGrid.getCellY(cellY)),
							PathingGrid.PathingFlags.UNBUILDABLE)) {
						return true;
					}
				}
			}
		}
		CUnit builtOn = null;
		// When the structure must stand on another, a footprint with no such unit beneath it
		// counts as obstructed before any units are checked.
		if (canBeBuiltOnThem) {
			simulation.getWorldCollision().enumUnitsInRect(footprint, buildOnBuildingIntersector);
			builtOn = buildOnBuildingIntersector.getUnitToBuildOn();
			if (builtOn == null) {
				return true;
			}
		}
		// The worker, and the unit built on if there is one, do not block; any other unit that the
		// collision check finds in the footprint does.
		return simulation.getWorldCollision().intersectsStandingUnitOtherThan(footprint, worker, builtOn,
				PathingGrid.MovementType.FOOT, simulation.getGameTurnTick());
	}
}
