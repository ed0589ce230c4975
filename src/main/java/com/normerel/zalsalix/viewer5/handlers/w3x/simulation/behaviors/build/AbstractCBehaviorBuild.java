/*
 * reset stores the unit type to build and forgets any structure from an earlier order, then hands
 * the site to the ranged base, which walks the worker there until isWithinRange holds.
 * startStructure, for subclasses, checks the cost and the site, charges the player and creates the
 * structure. It then calls assignWorker and onStructureStarted in that order, before the
 * construct-start event. stepAside then moves the worker clear of the footprint. The target never
 * goes invalid, so the walk ends only when it arrives, is interrupted, or a subclass ends it.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.build;

import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.AbstractCAbilityBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityBuildInProgress;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CAbstractRangedBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.BuildOnBuildingIntersector;

/**
 * A worker walking to a build site and placing the structure there, once it arrives: the player
 * pays for it then, and it starts at a tenth of its life, under construction. What the worker does
 * with it next is its race's way of building.
 */
public abstract class AbstractCBehaviorBuild extends CAbstractRangedBehavior {
	/** The facing of a placed structure. */
	private static final float STRUCTURE_FACING = 270;
	/**
	 * Holds the id of the unit type to build, not an order; reset makes it from the int it is
	 * given.
	 */
	private War3ID orderId;
	private int highlightOrderId;

	public AbstractCBehaviorBuild(final CUnit unit) {
		super(unit);
	}

	/**
	 * @param orderId the id of the unit type to build
	 */
	public CBehavior reset(final AbilityPointTarget target, final int orderId, final int highlightOrderId) {
		this.orderId = new War3ID(orderId);
		this.highlightOrderId = highlightOrderId;
		resetStructure();
		return innerReset(target);
	}

	/** The structure is given to the worker that placed it, as its race builds. */
	public abstract void assignWorker(CUnit target);

	/** Called once the structure stands, under construction, with its build-in-progress ability. */
	public abstract void onStructureStarted(CSimulation simulation, CUnit building, CUnitType unitType,
			CAbilityBuildInProgress buildInProgress);

	/** Forgets the structure of an earlier order: the next update places a new one. */
	public abstract void resetStructure();

	/** The worker must stand within the structure's footprint to place it. */
	@Override
	public boolean isWithinRange(final CSimulation game) {
		final CUnitType unitType = game.getUnitData().getUnitType(this.orderId);
		// An unknown unit type gives range 0. Otherwise the range is the structure's collision
		// size: 64 lets the worker stop once it can reach within 64 of the site.
		return this.unit.canReach(this.target, unitType == null ? 0 : unitType.getCollisionSize());
	}

	@Override
	protected boolean checkTargetStillValid(final CSimulation game) {
		// A point target never goes invalid; the cost and the site's obstruction are checked only
		// when the structure is placed.
		return true;
	}

	/**
	 * Places the structure at the site: it needs the player to have its cost and the site to be
	 * free; the player pays it then, and the player's triggers for a construction's start run.
	 *
	 * @return the structure under construction, or null when it could not be placed
	 */
	protected CUnit startStructure(final CSimulation simulation) {
		final CUnitType unitType = simulation.getUnitData().getUnitType(this.orderId);
		// An unknown unit type places nothing and charges nothing.
		if (unitType == null) {
			return null;
		}
		final CPlayer player = simulation.getPlayer(this.unit.getPlayerIndex());
		final float x = this.target.getX();
		final float y = this.target.getY();
		// Everything is checked before any charge, so a failed placement costs the player nothing.
		if ((player.getGold() < unitType.getGoldCost()) || (player.getLumber() < unitType.getLumberCost())
				|| AbstractCAbilityBuild.isBuildLocationObstructed(simulation, unitType,
						unitType.getBuildingPathingPixelMap(), unitType.isCanBeBuiltOnThem(), x, y, this.unit,
						BuildOnBuildingIntersector.INSTANCE.reset(x, y))) {
			return null;
		}
		// The charge comes only after every check has passed, so the player pays once for each
		// structure placed.
		player.charge(unitType.getGoldCost(), unitType.getLumberCost());
		// It makes its food once it is built.
		final CUnit building = simulation.createUnitSimple(this.orderId, this.unit.getPlayerIndex(), x, y,
				STRUCTURE_FACING, false);
		// Construction starts at progress 0 and life at a tenth of the maximum: 1500 maximum life
		// gives 150.
		building.setConstructing(true);
		building.setConstructionProgress(0);
		building.setLife(simulation, building.getMaximumLife() * 0.1f);
		player.addTechtreeInProgress(simulation, this.orderId);
		final CAbilityBuildInProgress buildInProgress = new CAbilityBuildInProgress(
				simulation.getHandleIdAllocator().createId());
		building.add(simulation, buildInProgress);
		// This order matters: onStructureStarted runs with the worker already assigned, and the
		// trigger event fires only once the structure is fully set up.
		assignWorker(building);
		onStructureStarted(simulation, building, unitType, buildInProgress);
		player.firePlayerUnitEvents(building, CommonTriggerExecutionScope::unitScope,
				JassGameEventsWar3.EVENT_PLAYER_UNIT_CONSTRUCT_START);
		return building;
	}

	/**
	 * The worker steps out of the footprint of the structure it placed, on the side where it
	 * stands (below the structure when it stands at its centre).
	 */
	protected void stepAside(final CSimulation simulation, final CUnitType unitType) {
		// The worker must end at least both collision sizes from the site: sizes of 64 and 16 give
		// 80.
		final float distance = unitType.getCollisionSize() + this.unit.getUnitType().getCollisionSize();
		final float dx = this.unit.getX() - this.target.getX();
		final float dy = this.unit.getY() - this.target.getY();
		final float length = (float) StrictMath.hypot(dx, dy);
		// A worker already that far away is not moved.
		if (length >= distance) {
			return;
		}
		if (length == 0) {
			// Standing exactly at the centre gives no direction, so the worker goes straight
			// below, to y minus the distance.
			this.unit.setPointAndCheckUnstuck(this.target.getX(), this.target.getY() - distance, simulation);
		}
		else {
			// Otherwise the worker is pushed out along its own direction from the centre to
			// exactly the distance: standing 30 to the right with a distance of 80 puts it 80 to
			// the right.
			this.unit.setPointAndCheckUnstuck(this.target.getX() + ((dx / length) * distance),
					this.target.getY() + ((dy / length) * distance), simulation);
		}
	}

	@Override
	public void begin(final CSimulation game) {
	}

	@Override
	public void end(final CSimulation game, final boolean interrupted) {
	}

	@Override
	public int getHighlightOrderId() {
		return this.highlightOrderId;
	}

	@Override
	public CBehaviorCategory getBehaviorCategory() {
		return CBehaviorCategory.BUILD;
	}
}
