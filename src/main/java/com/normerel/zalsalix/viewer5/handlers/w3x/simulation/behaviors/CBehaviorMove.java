/*
 * reset clears all search state, and begin, or the first update after a reset, asks for a path.
 * The pathfinding later answers through pathFound, and only an answer to the current search goal
 * is kept. Each update first hands back to the ranged behavior when it is in range. It then
 * searches again if needed, waits for a pending answer, and steps toward the first remaining turn
 * of the path or the target. Turns that are reached are dropped. arrived tells the ranged behavior
 * and polls the next order. end withdraws any pending search.
 */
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
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.pathing.CPathfindingProcessor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;

/**
 * Walks the unit toward a point or a widget at its speed, one game turn at a time. A move on behalf
 * of a ranged behavior hands back to it as soon as the target is in range. On a map with pathing,
 * the move asks its player's pathfinding for a path when it begins and when its target has moved,
 * waits for the first answer, and walks through the turns of the path found; it stops where the
 * map's pathing bars the way.
 */
public class CBehaviorMove implements CBehavior {
	/** How far a target unit may move from the goal of the last search before the move searches anew. */
	private static final float REPATH_DISTANCE = 64f;

	private final CUnit unit;
	private int highlightOrderId;
	private AbilityTarget target;
	private CRangedBehavior rangedBehavior;
	private boolean disableCollision;
	/** The turns of the path found for the move, walked through before the target; null without one. */
	private List<CPathPoint> path;
	/**
	 * False means the move ends at the path's last turn instead of walking on to the target.
	 */
	private boolean pathReachesGoal;
	/**
	 * Set only when an answer for searchGoal arrives; each reset and each new request clears it.
	 */
	private boolean searched;
	/** The goal of the search asked for the current target; null while none was asked. */
	private CPathPoint searchGoal;
	/**
	 * Grows on every reset and is never cleared.
	 */
	private int resetCount;
	/** Set when a new order took the move over for another ranged behavior: its end tells no one. */
	private boolean takenOver;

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
		// The highlight comes from the ranged behavior, so the interface shows that behavior's
		// order during the walk.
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
		// With the search goal cleared, the next update asks for a path even when begin is not
		// called again.
		this.searchGoal = null;
		this.takenOver = false;
		this.resetCount++;
		return this;
	}

	@Override
	public CBehavior update(final CSimulation game) {
		// This check comes first, so a ranged behavior whose target is already in range gets
		// control back before any search or step.
		if ((this.rangedBehavior != null) && this.rangedBehavior.isWithinRange(game)) {
			return this.rangedBehavior;
		}
		// A move reset while it ran, or whose target unit walked off, asks again.
		if ((this.searchGoal == null) || (this.searched && !(this.target instanceof AbilityPointTarget)
				&& (this.searchGoal.distance(this.target.getX(), this.target.getY()) > REPATH_DISTANCE))) {
			requestPath(game);
		}
		// This is true only while a request is pending. Without a processor the search goal stays
		// null, so the move never waits.
		final boolean waiting = !this.searched && (this.searchGoal != null) && (this.path == null);
		if (waiting) {
			// No turn is taken before the first answer: a search that fails leaves the unit where it stands.
			return this;
		}
		// A path found around the walls leads through its turns first.
		final CPathPoint turn = ((this.path == null) || this.path.isEmpty()) ? null : this.path.get(0);
		final float goalX = (turn == null) ? this.target.getX() : turn.x;
		final float goalY = (turn == null) ? this.target.getY() : turn.y;
		final float dx = goalX - this.unit.getX();
		final float dy = goalY - this.unit.getY();
		final float distance = (float) StrictMath.hypot(dx, dy);
		// The step is the distance covered in one turn. A goal no farther than that is reached
		// this turn.
		final float step = this.unit.getSpeed() * CTimer.STEP_TIME;
		if (distance <= step) {
			// A goal that cannot be walked on ends the move before the unit steps onto it.
			if (!pathable(game, goalX, goalY)) {
				return arrived(game);
			}
			// The unit lands exactly on the goal, not on a point short of it.
			this.unit.setPoint(goalX, goalY, game.getWorldCollision(), game.getRegionManager());
			this.unit.setWalkTick(game.getGameTurnTick());
			if (turn != null) {
				this.path.remove(0);
				if (!this.path.isEmpty()) {
					return this;
				}
				// A path that does not reach the goal ends at its last turn; one whose last turn
				// is not the target's place walks on straight to the target.
				if (!this.pathReachesGoal) {
					return arrived(game);
				}
				// The comparison is exact. A last turn that differs from the target's place
				// returns this, and with the path now empty, the next turn walks straight to the
				// target.
				if ((goalX != this.target.getX()) || (goalY != this.target.getY())) {
					return this;
				}
			}
			if (this.rangedBehavior != null) {
				// The target was reached but is not in range yet (it stands inside a wall, or a
				// unit target moved): let the ranged behavior decide on its next turn.
				return this.rangedBehavior;
			}
			return arrived(game);
		}
		// The direction is normalised and scaled to the step: from (0, 0) toward (30, 40), with
		// distance 50 and step 10, the unit goes to (6, 8).
		final float nextX = this.unit.getX() + ((dx / distance) * step);
		final float nextY = this.unit.getY() + ((dy / distance) * step);
		// Facing is set before the check, so a blocked unit still turns toward its goal.
		this.unit.setFacing((float) StrictMath.toDegrees(StrictMath.atan2(dy, dx)));
		// A blocked next point ends the move where the unit stands.
		if (!pathable(game, nextX, nextY)) {
			return arrived(game);
		}
		this.unit.setPoint(nextX, nextY, game.getWorldCollision(), game.getRegionManager());
		this.unit.setWalkTick(game.getGameTurnTick());
		return this;
	}

	private boolean pathable(final CSimulation game, final float x, final float y) {
		final PathingGrid pathingGrid = game.getPathingGrid();
		// Without collision, or without a pathing grid, every point counts as pathable.
		return this.disableCollision || (pathingGrid == null)
				|| pathingGrid.isPathable(x, y, this.unit.getMovementType());
	}

	private CBehavior arrived(final CSimulation game) {
		if (this.rangedBehavior != null) {
			// The ranged behavior is told that the walk ended without interruption.
			this.rangedBehavior.endMove(game, false);
		}
		final CBehavior next = this.unit.pollNextOrderBehavior(game);
		// The check is by identity: the same object is returned when a queued move order has
		// already reset it.
		if (next == this) {
			// A queued move goes on as this one, which is not begun again: it asks now.
			requestPath(game);
		}
		return next;
	}

	@Override
	public void begin(final CSimulation game) {
		requestPath(game);
	}

	/**
	 * Asks the pathfinding of the unit's owner for a path to the target, withdrawing the search
	 * asked before. A move without collision, or on a map without pathing, walks straight.
	 */
	private void requestPath(final CSimulation game) {
		final CPathfindingProcessor processor = processor(game);
		// A null search goal means each update calls this again, finds nothing to do, and walks
		// straight without waiting.
		if ((processor == null) || this.disableCollision) {
			this.searchGoal = null;
			return;
		}
		// The earlier request for this move is withdrawn first, so only one search is pending per
		// move.
		processor.removeFromPathfindingQueue(this);
		// The new goal object's identity is what pathFound matches answers against, so every
		// request makes a fresh one.
		this.searchGoal = new CPathPoint(this.target.getX(), this.target.getY());
		this.searched = false;
		// A unit target is passed to the search; a point or other target passes null.
		final CUnit targetUnit = (this.target instanceof CUnit) ? (CUnit) this.target : null;
		final int playerIndex = this.unit.getPlayerIndex();
		processor.findNaiveSlowPath(this.unit, targetUnit, this.unit.getX(), this.unit.getY(), this.searchGoal,
				this.unit.getMovementType(), this.unit.getUnitType().getCollisionSize(), true, this,
				game.getPlayer(playerIndex).getController() == CMapControl.USER);
	}

	private CPathfindingProcessor processor(final CSimulation game) {
		final CPathfindingProcessor[] processors = game.getPathfindingProcessors();
		final int playerIndex = this.unit.getPlayerIndex();
		// When there are no processors, or the owner's index falls outside the array, no processor
		// is found and the move walks straight.
		return ((processors == null) || (playerIndex < 0) || (playerIndex >= processors.length)) ? null
				: processors[playerIndex];
	}

	@Override
	public void end(final CSimulation game, final boolean interrupted) {
		final CPathfindingProcessor processor = processor(game);
		if (processor != null) {
			// Withdrawing the search keeps a late answer from arriving for a move that has ended.
			processor.removeFromPathfindingQueue(this);
		}
		// The ranged behavior hears of an interrupted move only when no new order took the move
		// over. The flag is then cleared for the move's next use.
		if (interrupted && (this.rangedBehavior != null) && !this.takenOver) {
			this.rangedBehavior.endMove(game, true);
		}
		this.takenOver = false;
	}

	/** How often the move was reset: a new count shows that an order restarted it. */
	public int getResetCount() {
		return this.resetCount;
	}

	/**
	 * A new order reset the move for another behavior than the one it ran for, which was told
	 * already: the end of the move tells it nothing more.
	 */
	public void takenOver() {
		this.takenOver = true;
	}

	/**
	 * The answer of a path search for the move: the turns to walk through, and whether they end at
	 * the goal (else the move ends at the last turn).
	 */
	public void pathFound(final CPathPoint goal, final List<CPathPoint> path, final boolean reachesGoal,
			final CSimulation game) {
		// Goals are compared by identity, so an answer with an equal but older goal object is
		// ignored too.
		if (goal != this.searchGoal) {
			// The answer to a search for an earlier target.
			return;
		}
		// A copy is kept because reached turns are removed from it. That also lets a caller pass
		// an immutable list, such as the one pathFoundToApproachCell builds.
		this.path = new ArrayList<>(path);
		this.pathReachesGoal = reachesGoal;
		this.searched = true;
	}

	/** The answer of a search that found the approach cell in clear view: the move walks there. */
	public void pathFoundToApproachCell(final CPathPoint goal, final CPathPoint approachCell, final CSimulation game) {
		// The approach cell becomes a single-turn path that counts as reaching the goal.
		pathFound(goal, Collections.singletonList(approachCell), true, game);
	}

	/**
	 * Whether pathfinding steers the move: it walks the turns of a path that a search found. A move
	 * without one walks straight at its target and stops where the way is barred.
	 */
	public boolean isPathfindingActive() {
		// This is false before an answer arrives and once every turn has been walked.
		return (this.path != null) && !this.path.isEmpty();
	}

	/** Whether no search has answered yet for the current target. */
	public boolean isFirstSearch() {
		// This is true again after each reset or new request, so it also holds while a repath is
		// pending.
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
		// A move for a ranged behavior is never an ordered point move, even when its target is a
		// point.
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
		// Java's float formatting is used, so a goal at x 12.5, y 40 gives "12.5,40.0".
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
