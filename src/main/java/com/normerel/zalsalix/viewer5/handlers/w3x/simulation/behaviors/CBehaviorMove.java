package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.pathing.CPathPoint;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;

/**
 * Walks the unit toward a point or a widget at its speed, one game turn at a time. A move on behalf
 * of a ranged behavior hands back to it as soon as the target is in range. The move stops where the
 * map's pathing bars the way, and does not start toward a point that the unit cannot stand on.
 */
public class CBehaviorMove implements CBehavior {
	private final CUnit unit;
	private int highlightOrderId;
	private AbilityTarget target;
	private CRangedBehavior rangedBehavior;
	private boolean disableCollision;
	/** The turns of the path found for the move, walked through before the target; null without one. */
	private List<CPathPoint> path;
	private boolean pathReachesGoal;
	private boolean searched;

	public CBehaviorMove(final CUnit unit) {
		this.unit = unit;
	}

	/** A move of its own, to the target, shown as the order given. */
	public CBehavior reset(final int highlightOrderId, final AbilityTarget target) {
		return reset(highlightOrderId, target, null, false);
	}

	/** A move on behalf of a ranged behavior, which takes over once its target is in range. */
	public CBehavior reset(final AbilityTarget target, final CRangedBehavior rangedBehavior,
			final boolean disableCollision) {
		return reset(rangedBehavior.getHighlightOrderId(), target, rangedBehavior, disableCollision);
	}

	private CBehavior reset(final int highlightOrderId, final AbilityTarget target,
			final CRangedBehavior rangedBehavior, final boolean disableCollision) {
		this.highlightOrderId = highlightOrderId;
		this.target = target;
		this.rangedBehavior = rangedBehavior;
		this.disableCollision = disableCollision;
		this.path = null;
		this.pathReachesGoal = false;
		this.searched = false;
		return this;
	}

	@Override
	public CBehavior update(final CSimulation game) {
		if ((this.rangedBehavior != null) && this.rangedBehavior.isWithinRange(game)) {
			return this.rangedBehavior;
		}
		// A path found around the walls leads through its turns first.
		final CPathPoint turn = ((this.path == null) || this.path.isEmpty()) ? null : this.path.get(0);
		final float goalX = (turn == null) ? this.target.getX() : turn.x;
		final float goalY = (turn == null) ? this.target.getY() : turn.y;
		final float dx = goalX - this.unit.getX();
		final float dy = goalY - this.unit.getY();
		final float distance = (float) StrictMath.hypot(dx, dy);
		final float step = this.unit.getSpeed() * CTimer.STEP_TIME;
		if (distance <= step) {
			if (!pathable(game, goalX, goalY)) {
				return arrived(game);
			}
			this.unit.setPointAndCheckUnstuck(goalX, goalY, game);
			this.unit.setWalkTick(game.getGameTurnTick());
			if (turn != null) {
				this.path.remove(0);
				// A path that does not reach the goal ends at its last turn.
				return (this.path.isEmpty() && !this.pathReachesGoal) ? arrived(game) : this;
			}
			if (this.rangedBehavior != null) {
				// The target was reached but is not in range yet (it stands inside a wall, or a
				// unit target moved): let the ranged behavior decide on its next turn.
				return this.rangedBehavior;
			}
			return arrived(game);
		}
		final float nextX = this.unit.getX() + ((dx / distance) * step);
		final float nextY = this.unit.getY() + ((dy / distance) * step);
		this.unit.setFacing((float) StrictMath.toDegrees(StrictMath.atan2(dy, dx)));
		if (!pathable(game, nextX, nextY)) {
			return arrived(game);
		}
		this.unit.setPointAndCheckUnstuck(nextX, nextY, game);
		this.unit.setWalkTick(game.getGameTurnTick());
		return this;
	}

	private boolean pathable(final CSimulation game, final float x, final float y) {
		final PathingGrid pathingGrid = game.getPathingGrid();
		return this.disableCollision || (pathingGrid == null)
				|| pathingGrid.isPathable(x, y, this.unit.getMovementType());
	}

	private CBehavior arrived(final CSimulation game) {
		if (this.rangedBehavior != null) {
			this.rangedBehavior.endMove(game, false);
		}
		return this.unit.pollNextOrderBehavior(game);
	}

	@Override
	public void begin(final CSimulation game) {
		final PathingGrid pathingGrid = game.getPathingGrid();
		if ((this.rangedBehavior == null) && !this.disableCollision && (pathingGrid != null)
				&& !pathingGrid.isPathable(this.target.getX(), this.target.getY(), this.unit.getMovementType())) {
			// No path ends on a point the unit cannot stand on: the move ends where the unit is.
			this.target = new AbilityPointTarget(this.unit.getX(), this.unit.getY());
		}
	}

	@Override
	public void end(final CSimulation game, final boolean interrupted) {
		if (interrupted && (this.rangedBehavior != null)) {
			this.rangedBehavior.endMove(game, true);
		}
	}

	/**
	 * The answer of a path search for the move: the turns to walk through, and whether they end at
	 * the goal (else the move ends at the last turn).
	 */
	public void pathFound(final CPathPoint goal, final List<CPathPoint> path, final boolean reachesGoal,
			final CSimulation game) {
		this.path = new ArrayList<>(path);
		this.pathReachesGoal = reachesGoal;
		this.searched = true;
	}

	/** The answer of a search that found the approach cell in clear view: the move walks there. */
	public void pathFoundToApproachCell(final CPathPoint goal, final CPathPoint approachCell, final CSimulation game) {
		pathFound(goal, Collections.singletonList(approachCell), true, game);
	}

	/**
	 * Whether pathfinding steers the move: it walks the turns of a path that a search found. A move
	 * without one walks straight at its target and stops where the way is barred.
	 */
	public boolean isPathfindingActive() {
		return (this.path != null) && !this.path.isEmpty();
	}

	/** Whether no search has answered yet for the current target. */
	public boolean isFirstSearch() {
		return !this.searched;
	}

	/**
	 * A cell from which the target is reached without a search; a move, of its own or for a
	 * ranged behavior, has none.
	 */
	public CPathPoint approachCell(final CSimulation game, final float startX, final float startY) {
		return null;
	}

	/**
	 * Whether the search runs on cell centres toward a standing target whatever the unit's size;
	 * a move searches on the grid that suits its size.
	 */
	public boolean walksRowsToStandingTarget(final CSimulation game) {
		return false;
	}

	/** A move ordered to a point, not a walk into range for a ranged behavior. */
	public boolean isOrderedPointMove() {
		return (this.rangedBehavior == null) && (this.target instanceof AbilityPointTarget);
	}

	/** Whether the move is shown as the move order (851986), not as an attack's or a spell's walk. */
	public boolean isMoveOrder() {
		return this.highlightOrderId == 851986;
	}

	/** The behavior that the move walks into range for; null for a move of its own. */
	public CRangedBehavior getRangedBehavior() {
		return this.rangedBehavior;
	}

	/** The goal of the move, as x,y, for the movement trace. */
	public String traceSummary() {
		return this.target.getX() + "," + this.target.getY();
	}

	@Override
	public int getHighlightOrderId() {
		return this.highlightOrderId;
	}

	@Override
	public boolean interruptable() {
		return true;
	}

	@Override
	public CBehaviorCategory getBehaviorCategory() {
		return CBehaviorCategory.MOVEMENT;
	}

	@Override
	public <T> T visit(final CBehaviorVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
