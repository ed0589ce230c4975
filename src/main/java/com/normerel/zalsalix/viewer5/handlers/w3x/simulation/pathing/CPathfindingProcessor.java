/*
 * Runs grid-based A* path searches for unit move behaviors and spreads the work over game ticks.
 * findNaiveSlowPath queues a PathfindingJob, and update takes jobs from the front of the queue.
 * For each job it prepares the goal (moving it off blocked ground, beside a standing unit or onto
 * the part of the map the start can reach), seeds an open heap in a shared SearchGrid, and expands
 * nodes until a goal node is polled, a limit is hit or the tick budget runs out; the result goes
 * back through the behavior's pathFound. Processors share one SharedGraph, whose owner and
 * reservedFor fields decide which processor may search, so a human order can take the turn from,
 * or preempt, a non-human job. Reachability tables in the graph label connected parts of the grid,
 * so an unreachable goal can be retargeted before any search runs.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.pathing;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.util.PerfStats;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedTransient;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWorldCollision;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorMove;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Per-processor search state lives here, but the node tables live in the shared graph passed to
 * the constructor, and a processor only searches while that graph has no other owner.
 */
public class CPathfindingProcessor {
	/**
	 * Node expansions allowed in one update for a job that starts this update. A job already
	 * running gets a larger budget, computed as tickBudget in updateJobs.
	 */
	private static final int TICK_ITERATIONS = 1500;
	private static final int TICK_ITERATIONS_MAX = 4000;
	/**
	 * In game ticks. A waiting human order takes the reservation from another processor only if
	 * that processor's head job is missing, or is a non-human job queued fewer than this many
	 * ticks ago.
	 */
	private static final int HUMAN_PRIORITY_MAX_WAIT = 200;

	private final CWorldCollision worldCollision;
	private final PathingGrid pathingGrid;
	/**
	 * Reused rectangle for unit-collision tests. updateJobs and warmSearch size it to twice the
	 * job's collision size on each side before any test centers it on a point, so every dynamic
	 * test depends on that sizing having happened first.
	 */
	private final Rectangle tempRect = new Rectangle();
	/**
	 * Padded bounding box of a segment, used by segmentClear to accept a segment quickly when no
	 * standing unit is near it.
	 */
	private final Rectangle segmentRect = new Rectangle();
	/**
	 * Footprint size in cells of the current job, set from its collision size and passed to
	 * FootprintUnits.prepare.
	 */
	private int footprintCells = 1;
	/**
	 * Scratch list of segment parameters t in (0, 1] gathered by segmentClearOfTerrain;
	 * addCrossing doubles it when full, so it only grows.
	 */
	private float[] crossings = new float[64];
	/**
	 * Pending jobs in turn order. The head is the job being searched, and finishJob polls it off
	 * once it is answered.
	 */
	private final LinkedList<PathfindingJob> moveQueue = new LinkedList<>();
	/**
	 * Recently withdrawn paths, by behavior. Used to restore a behavior's turn number within the queue when it
	 * re-enters the queue.
	 *
	 * Each entry is int[2]: turn (order number) then remaining updates before the entry is forgotten.
	 */
	private final Map<CBehaviorMove, int[]> withdrawnTurns = new IdentityHashMap<>();
	/**
	 * Next turn number for a newly queued job. It only grows; a behavior re-queued soon after
	 * withdrawal reuses its older number instead.
	 */
	private int nextTurn = 0;
	/**
	 * Goal node indexes of the current job, at most nine (the goal's node and its 3x3 neighbours),
	 * with their world positions in goalCellX and goalCellY and the count in goals.
	 */
	private final int[] goalCells = new int[9];
	private final float[] goalCellX = new float[9];
	private final float[] goalCellY = new float[9];
	private int goals = 0;
	/**
	 * Copied from the simulation at the start of each update and passed to the collision tests so
	 * that units are judged as standing or walking at that tick.
	 */
	private int gameTurnTick;
	/**
	 * Id of the current job, taken from SharedGraph.lastJobId. SearchGrid.touch compares it with
	 * the id stored in a node to reset that node's scores and links the first time this job
	 * reaches it.
	 */
	private int pathfindJobId = 0;
	/**
	 * Node expansions of the current job summed over all ticks; drives the iteration limits and
	 * the budget of a resumed job.
	 */
	private int totalIterations = 0;
	/**
	 * Nanoseconds spent in update for the current job; only added to while PerfStats is enabled,
	 * and reset when a job starts.
	 */
	private long jobNanos;
	/**
	 * End point of the last slideTowardGoal call, read by trackBest and the short-search path
	 * building.
	 */
	private float slideX;
	private float slideY;
	/**
	 * Breadth-first queue for enclosedGoalRadius, allocated on first use with
	 * ENCLOSED_POCKET_CELLS entries; running out of room ends the flood as "not enclosed".
	 */
	@SavedTransient
	private int[] enclosedQueue;
	/** The standing units by where they are, for the footprint tests of a job; made on first use. */
	@SavedTransient
	private FootprintUnits footprintUnits;
	/**
	 * Hash set for enclosedGoalRadius, four times the queue's length so the linear probing finds a
	 * free slot quickly; cleared with Arrays.fill before each use.
	 */
	@SavedTransient
	private int[] enclosedSeen;
	/**
	 * World positions of the three neighbour columns (0 to 2) and rows (3 to 5) of the node being
	 * expanded; created with stepCells on first use.
	 */
	@SavedTransient
	private float[] stepPoints;
	/**
	 * Search grid indexes matching stepPoints, or NOT_ON_MAP when that column or row falls off the
	 * pathing grid.
	 */
	@SavedTransient
	private int[] stepCells;

	/**
	 * Floor for a job's iteration limit. The limit is otherwise 4 times the square of the straight
	 * distance in 32-unit cells, capped at the grid's cell count: 20 cells gives 1600, raised to
	 * 4096; 50 cells gives 10000.
	 */
	private static final int MIN_SEARCH_ITERATIONS = 4096;

	/**
	 * Once the search has met scripted terrain it stops after the larger of this and 4 times
	 * straightCells squared expansions, but never later than the iteration limit.
	 */
	private static final int MIN_SCRIPTED_SEARCH_ITERATIONS = 2048;

	/**
	 * Iteration limit for the short searches of wandering neutral passive units.
	 */
	private static final int SHORT_SEARCH_ITERATIONS = 16;
	/**
	 * Marker in stepCells for a neighbour off the pathing grid; expandNeighbors skips any
	 * direction that uses it.
	 */
	private static final int NOT_ON_MAP = Integer.MIN_VALUE;

	/**
	 * Radius in cells passed to isTerrainScripted around the goal; a goal near scripted terrain
	 * skips the reachability check in aimAtReachablePart.
	 */
	private static final int SCRIPTED_GOAL_CELLS = 8;

	/**
	 * Radius in cells passed to isTerrainScripted around a blocked neighbour; a hit sets
	 * metScriptedTerrain and shortens the search.
	 */
	private static final int SCRIPTED_TERRAIN_CELLS = 3;

	/**
	 * Pathability epoch of warmSearch. It is even, so its low bit is free for the cached verdict
	 * that nodePathable compares with record & ~1.
	 */
	private static final int WARM_UP_EPOCH = 2147483646;
	/**
	 * Job id stamped on the nodes warmSearch touches, so the first real job, with an id counted up
	 * from lastJobId, resets them.
	 */
	private static final int WARM_UP_STAMP = Integer.MAX_VALUE;
	/**
	 * Cap on the nodes warmSearch expands.
	 */
	private static final int WARM_UP_ITERATIONS = 6000;

	/**
	 * moveGoalToNearest searches square rings out to this distance: 32 rings at the 32-unit step,
	 * 64 at the 16-unit step.
	 */
	private static final float NEAREST_PATHABLE_RADIUS = 1024.0f;

	/**
	 * Ring spacing for collision sizes above 16.
	 */
	private static final float NEAREST_PATHABLE_STEP = 32.0f;

	/**
	 * Ring spacing for collision sizes of 16 or less.
	 */
	private static final float NEAREST_PATHABLE_FINE_STEP = 16.0f;

	/**
	 * With an enclosed goal, the search stops once a node's g + h exceeds the straight distance
	 * plus this margin.
	 */
	private static final double ENCLOSED_FLOOD_MARGIN = 1024.0;
	/**
	 * Nodes of free ground in one straight direction from the goal that make openAround report the
	 * goal as open, not enclosed.
	 */
	private static final int ENCLOSED_OPEN_REACH = 12;
	/**
	 * Capacity of the enclosed flood; a pocket that fills the queue counts as not enclosed.
	 */
	private static final int ENCLOSED_POCKET_CELLS = 1024;
	/**
	 * The enclosed stop only applies once the best node is within the pocket's radius plus this
	 * distance of the goal.
	 */
	private static final float ENCLOSED_STOP_MARGIN = 192f;

	/**
	 * Goals at least this far from the start get their iteration limit extended once when it runs
	 * out.
	 */
	private static final double DETOUR_MIN_DISTANCE = 1024.0;

	/**
	 * Factor for that one extension: a limit of 4096 becomes 65536, capped at the grid's cell
	 * count.
	 */
	private static final int DETOUR_ITERATION_FACTOR = 16;

	/**
	 * Slides move in steps of this length; with SLIDE_STEPS that is at most 256 world units.
	 */
	private static final float SLIDE_STEP = 4.0f;
	private static final int SLIDE_STEPS = 64;
	/**
	 * buildPath's smoothing does not skip a waypoint when the next point is farther than this from
	 * the current anchor.
	 */
	private static final float MAX_SMOOTHED_SEGMENT = 1536f;
	/**
	 * Grid spacing used when placing a goal beside a standing unit; it is also the minimum gain
	 * NEAR_SIDE_MIN_GAIN.
	 */
	private static final float BESIDE_UNIT_CELL = 32f;
	/** Beyond this distance from the goal, the unit the goal was moved beside no longer counts as ignored. */
	private static final float BESIDE_GOAL_REACH = 48f;

	/**
	 * The near-side stop needs the node closest to the ordered goal to be within sqrt(2) times the
	 * distance the goal was moved. Example: goal moved 100 units, so that node must be within
	 * about 141.
	 */
	private static final double NEAR_SIDE_RATIO = StrictMath.sqrt(2.0);
	private static final float NEAR_SIDE_MIN_GAIN = BESIDE_UNIT_CELL;
	/**
	 * The near-side decision is taken after the larger of this and an eighth of the iteration
	 * limit expansions.
	 */
	private static final int NEAR_SIDE_ITERATIONS = 512;
	/**
	 * Number of Reachability tables kept, one per ground movement class, footprint size and cell
	 * or corner layout.
	 */
	private static final int REACHABILITY_CACHE = 8;
	/** Number of updates a withdrawn path's turn number is kept for. */
	private static final int WITHDRAWN_TURN_UPDATES = 2;

	/**
	 * Width times height of the pathing grid; caps iteration limits and bounds the back-link walks
	 * that guard against cycles.
	 */
	private final int pathingGridCellCount;
	/**
	 * Holds the search grids and reachability tables and decides which processor may search.
	 */
	private final SharedGraph graph;

	public CPathfindingProcessor(final PathingGrid pathingGrid, final CWorldCollision worldCollision,
			final SharedGraph sharedGraph) {
		this.pathingGrid = pathingGrid;
		this.worldCollision = worldCollision;
		this.graph = sharedGraph;
		this.pathingGridCellCount = pathingGrid.getWidth() * pathingGrid.getHeight();
	}

	static final class OpenSet {
	}

	static final class Node {
	}

	/**
	 * Decides, once per job, whether a search toward a goal moved off blocked ground should stop
	 * on the near side. It needs a recorded near-side node whose distance to the ordered goal is
	 * at most NEAR_SIDE_RATIO times the distance the goal was moved. nearSideStays is set when
	 * that node is less than 32 units nearer the ordered goal than the start. It returns true
	 * (finish now) unless the unit would stay put on its first search. Example: goal moved 100,
	 * node 120 from the ordered goal (at most 141), start 140 away: 120 >= 108, so the unit stays.
	 */
	private boolean staysOnNearSide(final PathfindingJob job) {
		job.nearSideDecided = true;
		if ((job.nearSideCell >= 0) && !(job.nearSideDistance > (NEAR_SIDE_RATIO
				* StrictMath.hypot(job.goalX - job.goal.x, job.goalY - job.goal.y)))) {
			job.nearSideStays = job.nearSideDistance >= (StrictMath.hypot(job.startX - job.goal.x,
					job.startY - job.goal.y) - NEAR_SIDE_MIN_GAIN);
			return !(job.nearSideStays && job.queueItem.isFirstSearch());
		}
		return false;
	}

	/**
	 * Answers a near-side decision. A staying unit gets a one-point path at its start; otherwise
	 * the path leads to the near-side node, without the goal appended. Either way the result is
	 * reported as not reaching the goal.
	 */
	private void finishOnNearSide(final PathfindingJob job, final CSimulation simulation) {
		final LinkedList<CPathPoint> path;
		if (job.nearSideStays) {
			path = new LinkedList<>();
			path.add(new CPathPoint(job.startX, job.startY));
		}
		else {
			path = buildPath(job, job.nearSideCell, false);
		}
		// The job is popped before the callback, so the queue head no longer refers to the
		// answered job when the behavior reacts.
		finishJob();
		job.queueItem.pathFound(job.goal, path, false, simulation);
	}

	/**
	 * Removes the finished job from the queue and releases the shared search state.
	 */
	private void finishJob() {
		// Assumes the finished job is the queue head; every caller answers the head job.
		moveQueue.poll();
		// Only clears ownership this processor holds. trimSearchPages does nothing while another
		// processor owns the pages.
		if (graph.owner == this) {
			graph.owner = null;
		}
		graph.trimSearchPages();
	}

	/**
	 * Queues a job that is not a human order.
	 */
	public void findNaiveSlowPath(final CUnit ignoreIntersectionsWithThisUnit,
			final CUnit ignoreIntersectionsWithThisSecondUnit, final float startX, final float startY,
			final CPathPoint goal, final PathingGrid.MovementType movementType, final float collisionSize,
			final boolean allowSmoothing, final CBehaviorMove queueItem) {
		findNaiveSlowPath(ignoreIntersectionsWithThisUnit, ignoreIntersectionsWithThisSecondUnit, startX, startY,
				goal, movementType, collisionSize, allowSmoothing, queueItem, false);
	}

	/**
	 * Builds a job and queues it; nothing is searched until update runs. The first unit is ignored
	 * in collision tests, and so is the second unit unless it is the unit the goal was moved
	 * beside, which only counts near the goal.
	 */
	public void findNaiveSlowPath(final CUnit ignoreIntersectionsWithThisUnit,
			final CUnit ignoreIntersectionsWithThisSecondUnit, final float startX, final float startY,
			final CPathPoint goal, final PathingGrid.MovementType movementType, final float collisionSize,
			final boolean allowSmoothing, final CBehaviorMove queueItem, final boolean humanOrder) {
		final PathfindingJob job = new PathfindingJob(ignoreIntersectionsWithThisUnit,
				ignoreIntersectionsWithThisSecondUnit, startX, startY, goal, movementType, collisionSize,
				allowSmoothing, queueItem);
		job.humanOrder = humanOrder;
		job.queuedTick = this.gameTurnTick;
		// A behavior re-queued shortly after being withdrawn keeps its earlier turn
		// number and is placed before unstarted jobs with later turns.
		final int[] previousTurn = this.withdrawnTurns.remove(queueItem);
		if (previousTurn == null) {
			// Fresh behavior: new turn, appended at the tail.
			job.turn = this.nextTurn++;
			this.moveQueue.offer(job);
		}
		else {
			// Example: queue turns [5 started, 7, 9] and a re-queued turn 6: the scan stops at 7
			// and the job goes between 5 and 7. A started head is never passed over, so the
			// running search stays at the front.
			job.turn = previousTurn[0];
			ListIterator<PathfindingJob> iterator = this.moveQueue.listIterator();
			while (iterator.hasNext()) {
				final PathfindingJob queuedJob = iterator.next();
				if (!queuedJob.jobStarted && (queuedJob.turn > job.turn)) {
					iterator.previous();
					break;
				}
			}
			// When no later unstarted job was found, the iterator is at the end and the job is
			// appended.
			iterator.add(job);
		}
	}

	/**
	 * Read-only view; it still reflects later changes to the queue.
	 */
	public List<PathfindingJob> getMoveQueue() {
		return Collections.unmodifiableList(this.moveQueue);
	}

	public int getNextTurn() {
		return this.nextTurn;
	}

	public int getPathfindJobId() {
		return this.pathfindJobId;
	}

	/**
	 * Drops every queued job of the behavior, a started head included, and remembers the turn for
	 * WITHDRAWN_TURN_UPDATES updates. Graph ownership held for a removed running search is
	 * released by the next update, which then sees an empty queue or an unstarted head.
	 */
	public void removeFromPathfindingQueue(final CBehaviorMove behaviorMove) {
		Iterator<PathfindingJob> moveQueueIt = this.moveQueue.iterator();
		while (moveQueueIt.hasNext()) {
			PathfindingJob job = moveQueueIt.next();
			if (job.queueItem == behaviorMove) {
				this.withdrawnTurns.put(behaviorMove, new int[] { job.turn, WITHDRAWN_TURN_UPDATES });
				moveQueueIt.remove();
			}
		}
	}

	/**
	 * Tests whether the start point may step straight to a neighbouring node. The node and the two
	 * corner points that mix the start and node coordinates must all be pathable terrain and free
	 * of standing units, so the step cannot cut across a blocked corner.
	 */
	private boolean pathableBetween(final CUnit ignoreIntersectionsWithThisUnit,
			final CUnit ignoreIntersectionsWithThisSecondUnit, final float x0, final float y0,
			final PathingGrid.MovementType movementType, final float collisionSize, final float x1, final float y1) {
		return pathingGrid.isPathable(x1, y1, movementType, collisionSize)
				&& pathingGrid.isPathable(x0, y1, movementType, collisionSize)
				&& pathingGrid.isPathable(x1, y0, movementType, collisionSize) && isPathableDynamically(x1, y1,
						ignoreIntersectionsWithThisUnit, ignoreIntersectionsWithThisSecondUnit, movementType)
				&& isPathableDynamically(x1, y0, ignoreIntersectionsWithThisUnit,
						ignoreIntersectionsWithThisSecondUnit, movementType)
				&& isPathableDynamically(x0, y1, ignoreIntersectionsWithThisUnit,
						ignoreIntersectionsWithThisSecondUnit, movementType);
	}

	/**
	 * Footprint-based ground classes test against FootprintUnits, prepared for the current job id
	 * and tick. Other classes test tempRect, centered on the point, against standing units;
	 * tempRect must already be sized for the job.
	 */
	private boolean isPathableDynamically(final float x, final float y,
			final CUnit ignoreIntersectionsWithThisUnit, final CUnit ignoreIntersectionsWithThisSecondUnit,
			final PathingGrid.MovementType movementType) {
		if (usesFootprint(movementType)) {
			if (this.footprintUnits == null) {
				// Created on first use and kept; prepare is called on every test with the current
				// job id and tick.
				this.footprintUnits = new FootprintUnits();
			}
			this.footprintUnits.prepare(this.pathingGrid, this.worldCollision, this.pathfindJobId, this.gameTurnTick,
					this.footprintCells, movementType);
			return !this.footprintUnits.intersects(x, y, ignoreIntersectionsWithThisUnit,
					ignoreIntersectionsWithThisSecondUnit);
		}
		tempRect.setCenter(x, y);
		return !this.worldCollision.intersectsStandingUnitOtherThan(tempRect, ignoreIntersectionsWithThisUnit,
				ignoreIntersectionsWithThisSecondUnit, movementType, this.gameTurnTick);
	}

	/**
	 * Ground classes whose unit blocking is tested cell by cell through FootprintUnits rather than
	 * with a rectangle.
	 */
	private static boolean usesFootprint(final PathingGrid.MovementType movementType) {
		return (movementType == PathingGrid.MovementType.FOOT)
				|| (movementType == PathingGrid.MovementType.HORSE)
				|| (movementType == PathingGrid.MovementType.HOVER)
				|| (movementType == PathingGrid.MovementType.AMPHIBIOUS);
	}

	/**
	 * True for collision sizes whose search runs on cell corners rather than cell centers.
	 */
	public static boolean isCollisionSizeBetterSuitedForCorners(final float collisionSize) {
		// The integer part of the size, doubled and divided by 32, must be odd. Example: 16 gives
		// 1, so corners; 32 gives 2, so cells; 48 gives 3, so corners; 8 gives 0, so cells.
		return (((int) collisionSize) * 2 / 32) % 2 == 1;
	}

	/**
	 * Whether a search node is pathable, using the result cached in the search grid for the current epoch.
	 */
	private boolean nodePathable(final PathfindingJob job, final SearchGrid grid, final int epoch, final int cell,
			final float x, final float y) {
		// The cache is only used for points at or beyond the grid's first coordinates; a record
		// from an older epoch does not match and is retested.
		if ((x >= grid.xs[0]) && (y >= grid.ys[0])) {
			final int record = grid.pathable(cell);
			// Clearing the low bit leaves the epoch the verdict was stored under; epochs are even,
			// so this compares exactly.
			if ((record & ~1) == epoch) {
				return (record & 1) != 0;
			}
		}
		return testNodePathable(job, grid, epoch, cell, x, y);
	}

	/**
	 * Tests terrain, then standing units, and caches the verdict. The second unit comes from
	 * secondUnitAt, so a unit the goal was moved beside blocks nodes away from the goal.
	 */
	private boolean testNodePathable(final PathfindingJob job, final SearchGrid grid, final int epoch,
			final int cell, final float x, final float y) {
		boolean pathable = this.pathingGrid.isPathable(x, y, job.movementType, job.collisionSize) //
				&& isPathableDynamically(x, y, job.ignoreIntersectionsWithThisUnit, secondUnitAt(job, x, y),
						job.movementType);
		if ((x >= grid.xs[0]) && (y >= grid.ys[0])) {
			// Cache the result with the epoch; the low bit holds the verdict.
			grid.setPathable(cell, epoch | (pathable ? 1 : 0));
		}
		return pathable;
	}

	/**
	 * Sets the node's open flag before pushing it, which expandNeighbors relies on to choose
	 * between add and decreaseKey.
	 */
	private static void openAdd(SearchGrid grid, final int cell) {
		grid.setOpen(cell, true);
		grid.add(cell);
	}

	/**
	 * Linear scan of at most nine goal nodes.
	 */
	private boolean isGoal(final int cell) {
		for (int i = 0; i < this.goals; i++) {
			if (cell == this.goalCells[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Computed in double; callers cast down where they store floats.
	 */
	private static double distance(final float ax, final float ay, final float bx, final float by) {
		final double dx = (double) bx - ax;
		final double dy = (double) by - ay;
		return Math.sqrt((dx * dx) + (dy * dy));
	}

	/**
	 * Heuristic: the distance to the farthest goal cell.
	 */
	private float h(final float x, final float y) {
		// Zero when no goal cells are set.
		float heuristic = 0;
		for (int i = 0; i < this.goals; i++) {
			final double dx = (double) this.goalCellX[i] - x;
			final double dy = (double) this.goalCellY[i] - y;
			final float candidate = (float) Math.sqrt((dx * dx) + (dy * dy));
			if (candidate > heuristic) {
				heuristic = candidate;
			}
		}
		return heuristic;
	}

	/**
	 * Timing wrapper around updateJobs; the measured time is added to the current job's total only
	 * when PerfStats is enabled.
	 */
	public void update(CSimulation simulation) {
		if (!PerfStats.ENABLED) {
			updateJobs(simulation);
			return;
		}
		final long start = System.nanoTime();
		updateJobs(simulation);
		this.jobNanos += (System.nanoTime() - start);
	}

	/**
	 * Runs queued jobs for one game tick. It first settles which processor may use the shared
	 * grids, then either resumes the head job or starts it. Starting means preparing the goal,
	 * choosing a grid and seeding the open heap. Nodes are then expanded until the job is answered
	 * or the tick budget runs out. A returned search keeps its state in the job and grid and
	 * resumes on the next call. Several jobs can be answered in one tick while budget remains.
	 */
	private void updateJobs(CSimulation simulation) {
		this.gameTurnTick = simulation.getGameTurnTick();
		// Ages withdrawn turns so that a behavior re-queued more than a couple of updates later
		// gets a fresh turn.
		if (!this.withdrawnTurns.isEmpty()) {
			Iterator<int[]> turnIt = this.withdrawnTurns.values().iterator();
			while (turnIt.hasNext()) {
				if (--turnIt.next()[1] <= 0) {
					turnIt.remove();
				}
			}
		}
		SharedGraph graph = this.graph;
		// Ownership is released when the head job is no longer a running search (answered,
		// withdrawn or preempted), so other processors may start.
		if ((graph.owner == this) && (this.moveQueue.isEmpty() || !this.moveQueue.peek().jobStarted)) {
			graph.owner = null;
			graph.trimSearchPages();
		}
		// Nothing left to search, so the reservation is given up.
		if ((graph.reservedFor == this) && this.moveQueue.isEmpty()) {
			graph.reservedFor = null;
		}
		final PathfindingJob topJob = this.moveQueue.peek();
		// Human-order priority: an unstarted human order at the head may take the reservation and
		// may preempt another processor's running non-human search.
		if ((topJob != null) && topJob.humanOrder && !topJob.jobStarted) {
			if ((graph.reservedFor != null) && (graph.reservedFor != this)) {
				final PathfindingJob reservedJob = graph.reservedFor.moveQueue.peek();
				if ((reservedJob == null) || (!reservedJob.humanOrder
						&& (this.gameTurnTick - reservedJob.queuedTick) < HUMAN_PRIORITY_MAX_WAIT)) {
					graph.reservedFor = this;
				}
			}
			// Preemption discards the other job's grid. That job restarts from scratch later; the
			// preempted flag keeps it from being preempted again.
			if ((graph.owner != null) && (graph.owner != this)) {
				final PathfindingJob currentJob = graph.owner.moveQueue.peek();
				if ((currentJob != null) && currentJob.jobStarted && !currentJob.humanOrder && !currentJob.preempted) {
					currentJob.preempted = true;
					if (PerfStats.ENABLED) {
						PerfStats.pathDiscarded(graph.owner.totalIterations, graph.owner.jobNanos);
					}
					currentJob.jobStarted = false;
					currentJob.searchGrid = null;
					graph.owner = null;
					graph.reservedFor = this;
				}
			}
		}
		// Another processor is searching. This one reserves the next start if no one holds the
		// reservation, then waits.
		if ((graph.owner != null) && (graph.owner != this)) {
			if (!this.moveQueue.isEmpty() && (graph.reservedFor == null)) {
				graph.reservedFor = this;
			}
			return;
		}
		// Counts expansions of every job run this tick, plus 5 for each setup, against the budget.
		int iterationsThisTick = 0;
		while (!this.moveQueue.isEmpty()) {
			final PathfindingJob job = this.moveQueue.peek();
			// A new job gets TICK_ITERATIONS. A resumed job gets TICK_ITERATIONS_MAX when others
			// wait behind it; alone, it gets its total so far clamped to 1500..4000. Example:
			// alone after 2500 expansions gives 2500; after 500 gives 1500; after 6000 gives 4000.
			final int tickBudget = job.jobStarted
					? ((this.moveQueue.size() > 1) ? TICK_ITERATIONS_MAX : Math.min(TICK_ITERATIONS_MAX, Math.max(TICK_ITERATIONS, this.totalIterations)))
					: TICK_ITERATIONS;
			// A preempted job lost its search grid and must start over.
			if (job.jobStarted && (job.searchGrid == null)) {
				job.jobStarted = false;
			}

			// Sizes the collision rectangle before any dynamic test of this job.
			tempRect.set(0, 0, job.collisionSize * 2, job.collisionSize * 2);
			this.footprintCells = PathingGrid.getFootprintCells(job.collisionSize);

			if (!job.jobStarted) {
				// Another processor holds the reservation, so this one waits before starting a
				// job.
				if ((graph.reservedFor != null) && (graph.reservedFor != this)) {
					return;
				}
				graph.owner = this;
				graph.reservedFor = null;
				// A new job id resets every node lazily through touch, so the grid is never
				// cleared between searches.
				this.pathfindJobId = ++graph.lastJobId;
				this.totalIterations = 0;
				this.jobNanos = 0L;
				job.jobStarted = true;
				PerfStats.pathJob();
				// Job setup is charged as 5 expansions against the tick budget.
				iterationsThisTick += 5;
				job.goalX = job.goal.x;
				job.goalY = job.goal.y;
				job.goalMoved = false;
				job.goalBesideUnit = false;
				job.besideBlocker = null;
				job.goalOutOfReach = false;
				job.goalOnBlockedGround = false;
				// The huge wall weight makes blocked steps effectively impassable. It is lowered
				// to 500 below when the goal itself stays blocked, so the search can cross blocked
				// ground to end near it. Later checks read >= 1e9 as "the goal is free".
				job.weightForHittingWalls = 1_000_000_000.0f;
				job.bestCell = -1;
				job.bestDistance = Float.MAX_VALUE;
				job.bestGLimit = Double.MAX_VALUE;
				job.limitExtended = false;
				job.metScriptedTerrain = false;
				job.nearSideCell = -1;
				job.nearSideDistance = Float.MAX_VALUE;
				job.shortSearch = searchesShort(simulation, job.ignoreIntersectionsWithThisUnit);
				if (!job.shortSearch) {
					// Goal on blocked terrain: first the nearest pathable point free of units,
					// then the nearest pathable point ignoring units.
					if (!this.pathingGrid.isPathable(job.goalX, job.goalY, job.movementType, job.collisionSize)) {
						if (!moveGoalToNearest(job, true)) {
							moveGoalToNearest(job, false);
						}
						// Set only when a point was actually found.
						job.goalOnBlockedGround = job.goalMoved;
					}
					else if (!isPathableDynamically(job.goalX, job.goalY, job.ignoreIntersectionsWithThisUnit,
							job.ignoreIntersectionsWithThisSecondUnit, job.movementType)) {
						// Occupied by a standing unit: stand beside it, else take the nearest free spot.
						if (!moveGoalBesideStandingUnit(job)) {
							moveGoalToNearest(job, true);
						}
					}
				}
				// The goal is still blocked after any move, so walls are softened to let the
				// search get close.
				if (!job.shortSearch
						&& (!this.pathingGrid.isPathable(job.goalX, job.goalY, job.movementType, job.collisionSize)
						|| !isPathableDynamically(job.goalX, job.goalY, job.ignoreIntersectionsWithThisUnit,
								job.ignoreIntersectionsWithThisSecondUnit, job.movementType))) {
					job.weightForHittingWalls = 500f;
				}
				// Start equals goal: answered with an empty path. It counts as success unless the
				// goal was moved somewhere other than beside a unit.
				if ((job.startX == job.goalX) && (job.startY == job.goalY)) {
					finishJob();
					job.queueItem.pathFound(job.goal, new LinkedList<CPathPoint>(),
							!job.goalMoved || job.goalBesideUnit, simulation);
					continue;
				}
				// The behavior may offer an approach cell. If it is pathable and the straight
				// segment to it is clear, that cell is the answer and no search runs.
				if (!job.shortSearch && job.queueItem != null && !job.goalMoved) {
					final CPathPoint approachCell = job.queueItem.approachCell(simulation, job.startX, job.startY);
					if (approachCell != null
							&& this.pathingGrid.isPathable(approachCell.x, approachCell.y, job.movementType,
							job.collisionSize)
							&& segmentClear(job, job.startX, job.startY, approachCell.x, approachCell.y)) {
						finishJob();
						job.queueItem.pathFoundToApproachCell(job.goal, approachCell, simulation);
						continue;
					}
				}

				// Collision sizes suited to corners search the corner grid, unless the behavior
				// walks rows to a standing target.
				if (isCollisionSizeBetterSuitedForCorners(job.collisionSize)
						&& (job.queueItem == null || !job.queueItem.walksRowsToStandingTarget(simulation))) {
					job.searchGrid = graph.searchGrid(this.pathingGrid, true);
					job.gridMapping = GridMapping.CORNERS;
				}
				else {
					job.searchGrid = graph.searchGrid(this.pathingGrid, false);
					job.gridMapping = GridMapping.CELLS;
				}
				// With a free goal not near scripted terrain, aimAtReachablePart may retarget the
				// goal; a false result means nothing reachable is nearer, so the unit stays at its
				// start.
				if ((job.weightForHittingWalls >= 1_000_000_000.0f) && !job.shortSearch
						&& !this.pathingGrid.isTerrainScripted(job.goalX, job.goalY,
								SCRIPTED_GOAL_CELLS) && !aimAtReachablePart(job)) {
					final LinkedList<CPathPoint> unreachablePath = new LinkedList<>();
					unreachablePath.add(new CPathPoint(job.startX, job.startY));
					finishJob();
					job.queueItem.pathFound(job.goal, unreachablePath, false, simulation);
					continue;
				}
				// Straight distance in 32-unit cells, used for the iteration limits and the
				// enclosed stop.
				job.straightCells = StrictMath.hypot(job.goalX - job.startX, job.goalY - job.startY) / 32.0;
				// A near-side decision is only needed for ordered point moves whose goal was moved
				// off blocked ground in a full search.
				job.nearSideDecided = job.shortSearch || !job.goalOnBlockedGround || job.queueItem == null
						|| !job.queueItem.isOrderedPointMove();
				// Example: 30 cells gives 4 * 900 = 3600, raised to 4096; 100 cells gives 40000,
				// unless the grid has fewer cells.
				job.iterationLimit = job.shortSearch ? SHORT_SEARCH_ITERATIONS
						: (int) Math.min(this.pathingGridCellCount,
								Math.max(MIN_SEARCH_ITERATIONS,
										job.straightCells * 4.0 * job.straightCells));
				SearchGrid grid = job.searchGrid;
				// Goal node clamped into the search grid.
				int goalGridY = Math.min(Math.max(0, job.gridMapping.getY(this.pathingGrid, job.goalY)),
						grid.height - 1);
				int goalGridX = Math.min(Math.max(0, job.gridMapping.getX(this.pathingGrid, job.goalX)),
						grid.width - 1);
				int goalPoint = grid.width * goalGridY + goalGridX;
				grid.touch(goalPoint, this.pathfindJobId);
				double bestGoalDistance = distance(grid.xs[goalGridX], grid.ys[goalGridY], job.goalX, job.goalY);
				// The goal's own node qualifies, since its distance equals the best, so at least
				// one goal cell is set.
				this.goals = 0;
				// Every node around the goal that is at least as close to it as the goal's own node is a goal.
				for (int xOffset = -1; xOffset <= 1; xOffset++) {
					for (int yOffset = -1; yOffset <= 1; yOffset++) {
						final int y = goalGridY + yOffset;
						final int x = goalGridX + xOffset;
						if ((y < 0) || (y >= grid.height) || (x < 0) || (x >= grid.width)) {
							continue;
						}
						final int candidateGoal = (grid.width * y) + x;
						grid.touch(candidateGoal, this.pathfindJobId);
						final double candidateDistance = distance(grid.xs[x], grid.ys[y], job.goalX, job.goalY);
						if (candidateDistance <= bestGoalDistance) {
							this.goalCells[this.goals] = candidateGoal;
							this.goalCellX[this.goals] = grid.xs[x];
							this.goalCellY[this.goals] = grid.ys[y];
							this.goals++;
						}
					}
				}
				// Only checked with hard walls: true when every goal node is blocked, which later
				// stops the iteration limit from being extended.
				job.goalNodesBlocked = false;
				if (job.weightForHittingWalls >= 1_000_000_000.0f) {
					// The epoch is tied to the job id and tick, so cached verdicts from earlier
					// jobs or ticks are retested.
					int flag = graph.pathableEpoch(this.pathfindJobId, simulation.getGameTurnTick());
					job.goalNodesBlocked = true;
					for (int i = 0; i < this.goals; i++) {
						if (nodePathable(job, grid, flag, this.goalCells[i], this.goalCellX[i], this.goalCellY[i])) {
							job.goalNodesBlocked = false;
							break;
						}
					}
				}
				int startGridY = Math.min(Math.max(0, job.gridMapping.getY(this.pathingGrid, job.startY)),
						grid.height - 1);
				int startGridX = Math.min(Math.max(0, job.gridMapping.getX(this.pathingGrid, job.startX)),
						grid.width - 1);
				// Zero unless the goal sits in a small pocket closed off by units that does not
				// contain the start.
				job.enclosedGoalRadius = 0f;
				if ((job.weightForHittingWalls >= 1_000_000_000.0f) && !job.goalNodesBlocked && !job.shortSearch) {
					final int enclosedEpoch = graph.pathableEpoch(this.pathfindJobId, simulation.getGameTurnTick());
					job.enclosedGoalRadius = enclosedGoalRadius(job, grid, enclosedEpoch,
							(grid.width * startGridY) + startGridX);
				}
				// Only the heap is emptied; node state is reset lazily by touch.
				grid.clearOpen();
				grid.touch((grid.width * startGridY) + startGridX, this.pathfindJobId);
				float startGridX2 = grid.xs[startGridX];
				float startGridY2 = grid.ys[startGridY];
				// Seeds are the nodes on either side of the start along each axis, or only the
				// start's node on an axis where it sits exactly on it: one to four nodes. Example:
				// start x just right of node x gives columns startGridX and startGridX + 1.
				if (job.startX > startGridX2) {
					job.startGridMinX = startGridX;
					job.startGridMaxX = startGridX + 1;
				}
				else if (job.startX < startGridX2) {
					job.startGridMinX = startGridX - 1;
					job.startGridMaxX = startGridX;
				}
				else {
					job.startGridMinX = startGridX;
					job.startGridMaxX = startGridX;
				}
				if (job.startY > startGridY2) {
					job.startGridMinY = startGridY;
					job.startGridMaxY = startGridY + 1;
				}
				else if (job.startY < startGridY2) {
					job.startGridMinY = startGridY - 1;
					job.startGridMaxY = startGridY;
				}
				else {
					job.startGridMinY = startGridY;
					job.startGridMaxY = startGridY;
				}
				// Seed the open set with the nodes surrounding the start point.
				for (int x1 = job.startGridMinX; x1 <= job.startGridMaxX; x1++) {
					for (int y1 = job.startGridMinY; y1 <= job.startGridMaxY; y1++) {
						// Seeds off the pathing grid are skipped.
						if ((x1 < 0) || (x1 >= this.pathingGrid.getWidth()) || (y1 < 0)
								|| (y1 >= this.pathingGrid.getHeight())) {
							continue;
						}
						int index = (grid.width * y1) + x1;
						grid.touch(index, this.pathfindJobId);
						float x2 = grid.xs[x1];
						float y2 = grid.ys[y1];
						// A reachable seed costs its straight distance; a blocked one costs the
						// wall weight. bestGLimit becomes the cheapest seed cost plus one wall
						// weight, so trackBest ignores nodes reached only by paying a wall
						// penalty.
						if (pathableBetween(job.ignoreIntersectionsWithThisUnit,
								job.ignoreIntersectionsWithThisSecondUnit, job.startX, job.startY, job.movementType,
								job.collisionSize, x2, y2)) {
							final double weight = distance(x2, y2, job.startX, job.startY);
							job.bestGLimit = Math.min(job.bestGLimit, weight + job.weightForHittingWalls);
							grid.setScores(index, weight, weight + h(x2, y2));
							openAdd(grid, index);
						}
						else {
							final double weight = job.weightForHittingWalls;
							job.bestGLimit = Math.min(job.bestGLimit, weight + job.weightForHittingWalls);
							grid.setScores(index, weight, weight + h(x2, y2));
							openAdd(grid, index);
						}
					}
				}
			}

			final SearchGrid grid = job.searchGrid;
			// A fresh epoch each tick makes unit blocking cached in earlier ticks be retested.
			final int flag = graph.pathableEpoch(this.pathfindJobId, simulation.getGameTurnTick());
			boolean answered = false;
			while (!grid.isEmpty()) {
				final int leastF = grid.poll();
				// Touched before any score or link is read.
				grid.touch(leastF, this.pathfindJobId);
				grid.setOpen(leastF, false);
				if (isGoal(leastF)) {
					// A goal reached only across statically blocked ground is rejected, and the
					// best partial path is used instead.
					if (crossesBlockedGround(job, leastF)) {
						// Reached only across blocked ground: settle for the best partial path.
						break;
					}
					final LinkedList<CPathPoint> path = buildPath(job, leastF, true);
					finishJob();
					// Success needs the goal unmoved or moved beside a unit, and not retargeted as
					// out of reach.
					job.queueItem.pathFound(job.goal, path,
							(!job.goalMoved || job.goalBesideUnit) && !job.goalOutOfReach, simulation);
					answered = true;
					break;
				}
				// Node index to column and row, then to world coordinates.
				int leastFx = leastF % grid.width;
				int leastFy = leastF / grid.width;
				float leastFx2 = grid.xs[leastFx];
				float leastFy2 = grid.ys[leastFy];
				double leastFg = grid.g(leastF);
				trackBest(job, leastF, leastFx2, leastFy2, leastFg);
				expandNeighbors(job, grid, flag, leastF, leastFx2, leastFy2, leastFg);
				iterationsThisTick++;
				this.totalIterations++;
				PerfStats.pathIteration();
				// The near-side check starts once enough nodes were expanded to have found the
				// nearest node to the ordered goal.
				if (!job.nearSideDecided && (this.totalIterations >= Math.max(NEAR_SIDE_ITERATIONS, job.iterationLimit / 8))
						&& staysOnNearSide(job)) {
					finishOnNearSide(job, simulation);
					answered = true;
					break;
				}
				// Near scripted terrain the search ends early and falls back to the best partial
				// path.
				if (job.metScriptedTerrain && (this.totalIterations > Math.min(job.iterationLimit,
						Math.max(MIN_SCRIPTED_SEARCH_ITERATIONS, job.straightCells * 4.0 * job.straightCells)))) {
					break;
				}
				// Enclosed goal already approached as near as it gets and the search is only widening.
				if ((job.enclosedGoalRadius > 0) && (job.bestDistance <= job.enclosedGoalRadius + ENCLOSED_STOP_MARGIN)
						&& (leastFg + h(leastFx2, leastFy2) > job.straightCells * 32.0 + ENCLOSED_FLOOD_MARGIN)) {
					break;
				}
				// Out of iterations: give up, or extend the limit once for far or blocked goals.
				if (this.totalIterations > job.iterationLimit) {
					if (job.limitExtended || job.shortSearch || job.metScriptedTerrain || job.goalNodesBlocked
							|| (!(StrictMath.hypot(job.goalX - job.startX, job.goalY - job.startY) >= DETOUR_MIN_DISTANCE)
									&& !job.goalOnBlockedGround && nearerThanStart(job))) {
						break;
					}
					job.limitExtended = true;
					job.iterationLimit = (int) Math.min(this.pathingGridCellCount,
							job.iterationLimit * (long) DETOUR_ITERATION_FACTOR);
				}
				// Budget spent: return and resume next update with the open heap and scores kept.
				if (iterationsThisTick >= tickBudget) {
					return;
				}
			}
			// Answered inside the loop, so the next queued job is taken.
			if (answered) {
				continue;
			}
			final LinkedList<CPathPoint> path;
			// Fallback to the best node reached when it is more than 16 units nearer the goal than
			// the start; otherwise the unit stays at its start.
			if (nearerThanStart(job)) {
				path = buildPath(job, job.bestCell, false);
				float fromX = job.searchGrid.xs[job.bestCell % job.searchGrid.width];
				float fromY = job.searchGrid.ys[job.bestCell / job.searchGrid.width];
				// For a short search, the best node was judged by where a slide from it ends. The
				// slide's turns and end point are appended while each leg is clear of terrain.
				if (job.shortSearch && ((job.bestEndX != fromX) || (job.bestEndY != fromY))) {
					final List<CPathPoint> slideTurns = new ArrayList<>();
					slideTowardGoal(job, fromX, fromY, slideTurns);
					slideTurns.add(new CPathPoint(job.bestEndX, job.bestEndY));
					for (final CPathPoint pathPoint : slideTurns) {
						if (!segmentClearOfTerrain(job, fromX, fromY, pathPoint.x - fromX, pathPoint.y - fromY)) {
							break;
						}
						path.add(pathPoint);
						fromX = pathPoint.x;
						fromY = pathPoint.y;
					}
					// Drops a waypoint whenever the next point can be reached in a clear straight
					// line from the last kept point, starting from the unit's current position.
					if (job.allowSmoothing) {
						float anchorX = (job.ignoreIntersectionsWithThisUnit == null) ? job.startX
								: job.ignoreIntersectionsWithThisUnit.getX();
						float anchorY = (job.ignoreIntersectionsWithThisUnit == null) ? job.startY
								: job.ignoreIntersectionsWithThisUnit.getY();
						final ListIterator<CPathPoint> pathPointIterator = path.listIterator();
						while (pathPointIterator.hasNext()) {
							final CPathPoint pathPoint = pathPointIterator.next();
							if (pathPointIterator.hasNext()) {
								final CPathPoint nextPathPoint = path.get(pathPointIterator.nextIndex());
								if (segmentClear(job, anchorX, anchorY, nextPathPoint.x, nextPathPoint.y)) {
									pathPointIterator.remove();
									continue;
								}
							}
							anchorX = pathPoint.x;
							anchorY = pathPoint.y;
						}
					}
				}
			}
			else {
				// No useful progress: a one-point path at the start, reported as not reaching the
				// goal.
				path = new LinkedList<>();
				path.add(new CPathPoint(job.startX, job.startY));
			}
			finishJob();
			job.queueItem.pathFound(job.goal, path, false, simulation);
		}
	}

	/**
	 * Runs one throwaway search across the middle of the grid so that its storage is allocated before play.
	 */
	private void warmSearch(final SearchGrid grid, final PathingGrid.MovementType movementType,
			final float collisionSize, final boolean corner) {
		// Start at the grid's centre; goal 70 columns right and 50 rows up, clamped to the grid.
		final int startCellX = grid.width / 2;
		final int startCellY = grid.height / 2;
		final int goalX = Math.min(grid.width - 1, startCellX + 70);
		final int goalY = Math.min(grid.height - 1, startCellY + 50);
		final PathfindingJob job = new PathfindingJob(null, null, grid.xs[startCellX], grid.ys[startCellY],
				new CPathPoint(grid.xs[goalX], grid.ys[goalY]), movementType, collisionSize, true, null);
		job.searchGrid = grid;
		job.gridMapping = corner ? GridMapping.CORNERS : GridMapping.CELLS;
		job.goalX = job.goal.x;
		job.goalY = job.goal.y;
		// Walls cost 500 here, so blocked nodes are expanded too and the walk touches more
		// storage.
		job.weightForHittingWalls = 500f;
		job.bestGLimit = Double.MAX_VALUE;
		job.bestDistance = Float.MAX_VALUE;
		job.nearSideDecided = true;
		// Sets the stamp on this processor, which prewarm creates only for this warm-up.
		this.pathfindJobId = WARM_UP_STAMP;
		this.footprintCells = PathingGrid.getFootprintCells(collisionSize);
		tempRect.set(0, 0, collisionSize * 2, 2 * collisionSize);
		final int goalCell = (grid.width * goalY) + goalX;
		this.goals = 1;
		this.goalCells[0] = goalCell;
		this.goalCellX[0] = grid.xs[goalX];
		this.goalCellY[0] = grid.ys[goalY];
		grid.clearOpen();
		final int startCell = (grid.width * startCellY) + startCellX;
		grid.touch(startCell, WARM_UP_STAMP);
		grid.setScores(startCell, 0.0, h(grid.xs[startCellX], grid.ys[startCellY]));
		openAdd(grid, startCell);
		// Plain A* loop without tick budgets or limits, stopped by the goal, an empty heap or
		// WARM_UP_ITERATIONS.
		for (int i = 0; (i < WARM_UP_ITERATIONS) && !grid.isEmpty(); i++) {
			final int current = grid.poll();
			grid.touch(current, WARM_UP_STAMP);
			grid.setOpen(current, false);
			if (isGoal(current)) {
				break;
			}
			final int currentRow = current / grid.width;
			final float currentX = grid.xs[current - (grid.width * currentRow)];
			final float currentY = grid.ys[currentRow];
			final double currentG = grid.g(current);
			trackBest(job, current, currentX, currentY, currentG);
			expandNeighbors(job, grid, WARM_UP_EPOCH, current, currentX, currentY, currentG);
		}
		// Leaves the heap empty for the first real job.
		grid.clearOpen();
	}

	/**
	 * Wandering neutral passive units only run a short search.
	 */
	private static boolean searchesShort(final CSimulation simulation, final CUnit targetingUnit) {
		return (targetingUnit != null) && simulation.isNeutralPassive(targetingUnit.getPlayerIndex())
				&& targetingUnit.isWanderer();
	}

	/**
	 * Records the node nearest the goal, used for partial paths. Nodes whose g reaches bestGLimit
	 * (reached only through a wall penalty) are not recorded.
	 */
	private void trackBest(final PathfindingJob job, final int cell, final float x, final float y,
			final double currentG) {
		if (currentG >= job.bestGLimit) {
			return;
		}
		if (job.shortSearch) {
			// Short searches judge a node by where sliding from it toward the goal ends.
			slideTowardGoal(job, x, y, null);
			final float distance = (float) StrictMath.hypot(job.goalX - this.slideX, job.goalY - this.slideY);
			if (distance < (job.bestDistance - 1f)) {
				job.bestDistance = distance;
				job.bestCell = cell;
				job.bestEndX = this.slideX;
				job.bestEndY = this.slideY;
			}
			return;
		}
		// Near-side tracking measures to the ordered goal, while the best node measures to the
		// working goal, which may have moved.
		if (!job.nearSideDecided) {
			final float crow = (float) distance(x, y, job.goal.x, job.goal.y);
			if (crow < job.nearSideDistance) {
				job.nearSideDistance = crow;
				job.nearSideCell = cell;
			}
		}
		final float candidateDistance = (float) distance(x, y, job.goalX, job.goalY);
		if (candidateDistance < job.bestDistance) {
			job.bestDistance = candidateDistance;
			job.bestCell = cell;
		}
	}

	/**
	 * Relaxes the eight neighbours of a polled node. A neighbour whose node or either mixed corner
	 * point is blocked still gets a cost, raised by the wall weight times the step length, so
	 * walls act as expensive rather than absent. Scores and back links are updated, and the node
	 * is opened or moved up in the heap.
	 */
	private void expandNeighbors(final PathfindingJob job, final SearchGrid grid, final int flag,
			final int cell, final float x, final float y, final double currentG) {
		// 0 for nodes with no back link yet (the seeds), otherwise the Direction ordinal plus one
		// of the step that reached the node.
		final int incomingDirection = grid.direction(cell);

		final PathingGrid pathingGrid = this.pathingGrid;
		final GridMapping gridMapping = job.gridMapping;
		// Grid indexes of the current node, used for the two corner checks.
		final int pointX = gridMapping.getX(pathingGrid, x);
		final int pointY = gridMapping.getY(pathingGrid, y);

		// World coordinates and grid indices of the neighbouring columns (0-2) and rows (3-5).
		if (this.stepPoints == null) {
			this.stepPoints = new float[6];
			this.stepCells = new int[6];
		}
		final float[] bandPoints = this.stepPoints;
		final int[] bandCells = this.stepCells;
		final int width = pathingGrid.getWidth();
		final int height = pathingGrid.getHeight();
		// Neighbours lie 32 world units away on each axis; a column or row off the pathing grid is
		// marked NOT_ON_MAP.
		for (int k = 0; k < 3; k++) {
			final float px = x + (k - 1) * 32;
			final int cellX = pathingGrid.getCellX(px);
			bandPoints[k] = px;
			bandCells[k] = ((cellX < 0) || (cellX >= width)) ? NOT_ON_MAP : gridMapping.getX(pathingGrid, px);
			final float py = (k - 1) * 32 + y;
			final int cellY = pathingGrid.getCellY(py);
			bandPoints[k + 3] = py;
			bandCells[k + 3] = ((cellY < 0) || (cellY >= height)) ? NOT_ON_MAP : gridMapping.getY(pathingGrid, py);
		}

		for (final Direction direction : Direction.VALUES) {
			final int xBand = direction.xOffset + 1;
			final int yBand = direction.yOffset + 4;
			final int neighborCellX = bandCells[xBand];
			final int neighborCellY = bandCells[yBand];

			if ((neighborCellX == NOT_ON_MAP) || (neighborCellY == NOT_ON_MAP)) {
				continue;
			}

			final float neighborX = bandPoints[xBand];
			final float neighborY = bandPoints[yBand];

			// Turning costs a little extra.
			final double directionBias = ((incomingDirection == 0) || (direction.ordinal() + 1 == incomingDirection)) ? 0.0 : 0.25;
			double tentativeG = currentG + ((direction.length + directionBias) * 32);
			final int neighborIndex = (grid.width * neighborCellY) + neighborCellX;
			// The neighbour node and both mixed corner points must be pathable; otherwise the wall
			// penalty applies.
			if (!nodePathable(job, grid, flag, neighborIndex, neighborX, neighborY) || !nodePathable(job, grid, flag,
					(grid.width * neighborCellY) + pointX, x, neighborY) || !nodePathable(job, grid, flag,
					(grid.width * pointY) + neighborCellX, neighborX, y)) {
				tentativeG += job.weightForHittingWalls * direction.length;
				if (!job.metScriptedTerrain
						&& pathingGrid.isTerrainScripted(neighborX, neighborY, SCRIPTED_TERRAIN_CELLS)) {
					job.metScriptedTerrain = true;
				}
			}

			grid.touch(neighborIndex, this.pathfindJobId);

			// Relax only when strictly cheaper; the back link and direction are stored with the
			// new scores.
			if (tentativeG < grid.g(neighborIndex)) {
				grid.setCameFrom(neighborIndex, cell, direction.ordinal() + 1);
				grid.setScores(neighborIndex, tentativeG, tentativeG + h(grid.xs[neighborCellX], grid.ys[neighborCellY]));

				if (!grid.isOpen(neighborIndex)) {
					openAdd(grid, neighborIndex);
				}
				else {
					grid.decreaseKey(neighborIndex);
				}
			}
		}
	}

	/**
	 * Whether free ground stretches {@link #ENCLOSED_OPEN_REACH} nodes away from {@code goal} in some direction.
	 */
	private boolean openAround(final PathfindingJob job, final SearchGrid grid, final int goal) {
		final int goalX = goal % grid.width;
		final int goalY = goal / grid.width;
		for (final Direction direction : Direction.VALUES) {
			int span = 1;
			while (span <= ENCLOSED_OPEN_REACH) {
				final int x = (direction.xOffset * span) + goalX;
				final int y = (direction.yOffset * span) + goalY;
				if ((x < 0) || (y < 0) || (x >= grid.width) || (y >= grid.height)
						|| !this.pathingGrid.isPathable(grid.xs[x], grid.ys[y], job.movementType,
								job.collisionSize)
						|| !isPathableDynamically(grid.xs[x], grid.ys[y], job.ignoreIntersectionsWithThisUnit,
								secondUnitAt(job, grid.xs[x], grid.ys[y]), job.movementType)) {
					break;
				}
				span++;
			}
			if (span > ENCLOSED_OPEN_REACH) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Floods the free ground around the goal. When the pocket is bounded by units and does not contain the start,
	 * returns the distance from the goal to the farthest cell of the pocket; otherwise 0.
	 */
	private float enclosedGoalRadius(final PathfindingJob job, final SearchGrid grid, final int flag,
			final int startCell) {
		// Uses the first goal node that is pathable; none means 0.
		int goalCell = -1;
		for (int i = 0; i < this.goals; i++) {
			if (nodePathable(job, grid, flag, this.goalCells[i], this.goalCellX[i], this.goalCellY[i])) {
				goalCell = this.goalCells[i];
				break;
			}
		}
		if (goalCell < 0) {
			return 0f;
		}
		if (openAround(job, grid, goalCell)) {
			return 0f;
		}
		// Allocated once, then cleared before each use.
		if (this.enclosedSeen == null) {
			this.enclosedSeen = new int[ENCLOSED_POCKET_CELLS * 4];
			this.enclosedQueue = new int[ENCLOSED_POCKET_CELLS];
		}
		else {
			Arrays.fill(this.enclosedSeen, 0);
		}
		// enclosedSeen is an open-addressed hash set of cell + 1.
		final int[] seen = this.enclosedSeen;
		final int[] queue = this.enclosedQueue;
		int queueTail = 0;
		queue[queueTail++] = goalCell;
		// Slot is cell * 31 modulo the table length; cell + 1 is stored so that 0 marks an empty
		// slot.
		seen[(goalCell * 31) % seen.length] = goalCell + 1;
		float farthest = 0f;
		boolean hitTree = false;
		int head = 0;
		while (head < queueTail) {
			final int cell = queue[head++];
			// The start lies in the pocket, so the goal is reachable without crossing units.
			if (cell == startCell) {
				return 0f;
			}
			final int x = cell % grid.width;
			final int y = cell / grid.width;
			farthest = Math.max(farthest, (float) distance(grid.xs[x], grid.ys[y], job.goalX, job.goalY));
			for (final Direction direction : Direction.VALUES) {
				final int nx = x + direction.xOffset;
				final int ny = y + direction.yOffset;
				if ((nx < 0) || (ny < 0) || (nx >= grid.width) || (ny >= grid.height)) {
					continue;
				}
				final int neighbor = (grid.width * ny) + nx;
				if (!this.pathingGrid.isPathable(grid.xs[nx], grid.ys[ny], job.movementType,
						job.collisionSize)) {
					continue;
				}
				if (!isPathableDynamically(grid.xs[nx], grid.ys[ny], job.ignoreIntersectionsWithThisUnit,
						secondUnitAt(job, grid.xs[nx], grid.ys[ny]), job.movementType)) {
					// Open terrain blocked only by units borders the pocket.
					hitTree = true;
					continue;
				}
				boolean alreadySeen = false;
				int slot = (neighbor * 31) % seen.length;
				while (seen[slot] != 0) {
					if (seen[slot] == neighbor + 1) {
						alreadySeen = true;
						break;
					}
					// Linear probing: the next slot, wrapping at the end.
					slot = (slot + 1) % seen.length;
				}
				if (alreadySeen) {
					continue;
				}
				// Pocket larger than the queue holds.
				if (queueTail >= queue.length) {
					return 0f;
				}
				seen[slot] = neighbor + 1;
				queue[queueTail++] = neighbor;
			}
		}
		// Example: a pocket whose farthest cell is 96 units from the goal and which touches a unit
		// gives 96, so the enclosed stop applies once the best node is within 288 of the goal.
		return hitTree ? farthest : 0f;
	}

	/**
	 * True when the path that reached {@code cell} paid the wall penalty for stepping onto statically blocked ground.
	 */
	private boolean crossesBlockedGround(final PathfindingJob job, final int cell) {
		final SearchGrid grid = job.searchGrid;
		if (job.weightForHittingWalls < 1_000_000_000.0f) {
			return false;
		}
		if (grid.g(cell) < job.weightForHittingWalls) {
			return false;
		}
		int guard = 0;
		int node = cell;
		while ((grid.cameFrom(node) >= 0) && (guard <= this.pathingGridCellCount)) {
			guard++;
			final int previous = grid.cameFrom(node);
			final float nodeX = grid.xs[node % grid.width];
			final float nodeY = grid.ys[node / grid.width];
			final float previousX = grid.xs[previous % grid.width];
			final float previousY = grid.ys[previous / grid.width];
			if (((grid.g(node) - grid.g(previous)) >= job.weightForHittingWalls)
					&& (!this.pathingGrid.isPathable(nodeX, nodeY, job.movementType, job.collisionSize)
							|| !this.pathingGrid.isPathable(previousX, nodeY, job.movementType, job.collisionSize)
							|| !this.pathingGrid.isPathable(nodeX, previousY, job.movementType, job.collisionSize))) {
				return true;
			}
			node = previous;
		}
		return false;
	}

	/**
	 * Moves the goal to the nearest point of a reachability part that the start belongs to. Returns false when no
	 * such point is nearer to the goal than the start is.
	 */
	private boolean aimAtReachablePart(final PathfindingJob job) {
		final Reachability reach = this.graph.reachability(this.pathingGrid, job.movementType, job.collisionSize,
				job.searchGrid == this.graph.corners);
		final int startX = job.gridMapping.getX(this.pathingGrid, job.startX);
		final int startY = job.gridMapping.getY(this.pathingGrid, job.startY);
		final int[] startParts = new int[9];
		int startPartCount = 0;
		for (int x = startX - 1; x <= (startX + 1); x++) {
			for (int y = startY - 1; y <= (startY + 1); y++) {
				final float cellX = reach.worldX(pathingGrid, x);
				final float cellY = reach.worldY(pathingGrid, y);
				if ((Math.abs(cellX - job.startX) >= 32f) || (Math.abs(cellY - job.startY) >= 32f)) {
					continue;
				}
				final int part = reach.part(this.graph, this.pathingGrid, x, y);
				if ((part != 0) && this.pathingGrid.isPathable(cellX, job.startY, job.movementType,
						job.collisionSize)
						&& this.pathingGrid.isPathable(job.startX, cellY, job.movementType,
								job.collisionSize)) {
					startParts[startPartCount++] = part;
				}
			}
		}
		if (startPartCount == 0) {
			return true;
		}
		final int goalX = job.gridMapping.getX(this.pathingGrid, job.goalX);
		final int goalY = job.gridMapping.getY(this.pathingGrid, job.goalY);
		for (int x = goalX - 1; x <= (goalX + 1); x++) {
			for (int y = goalY - 1; y <= (goalY + 1); y++) {
				// label reads without flood filling, so goal nodes whose part was never labelled
				// do not match.
				if (contains(startParts, startPartCount, reach.label(x, y))) {
					return true;
				}
			}
		}
		// Search rings around the goal for the nearest point in one of the start's parts.
		int bestX = -1;
		int bestY = -1;
		double bestDistance = Double.MAX_VALUE;
		final int maximumRing = Math.max(reach.width, reach.height);
		// Rings stop once their inner edge, (ring - 1) * 32, is farther than the best distance
		// found.
		for (int ring = 0; (ring <= maximumRing) && (((ring - 1) * 32.0) <= bestDistance); ring++) {
			for (int xOffset = -ring; xOffset <= ring; xOffset++) {
				// Only ring perimeters are visited: full columns at x = +-ring, otherwise just y =
				// -ring and y = +ring. Example: ring 2 at xOffset 0 visits yOffset -2 and +2.
				for (int yOffset = -ring; yOffset <= ring; yOffset += (Math.abs(xOffset) == ring) ? 1 : Math.max(1, ring * 2)) {
					final int x = goalX + xOffset;
					final int y = goalY + yOffset;
					if ((x < 0) || (y < 0) || (x >= reach.width) || (y >= reach.height)) {
						continue;
					}
					final float deltaX = reach.worldX(pathingGrid, x) - job.goalX;
					final float deltaY = reach.worldY(pathingGrid, y) - job.goalY;
					// Skips points farther than the best before computing hypot; the tiny factor
					// keeps ties.
					if ((((double) deltaX * deltaX) + ((double) deltaY * deltaY)) > (bestDistance * bestDistance
							* 1.0000001)) {
						continue;
					}
					final double distance = StrictMath.hypot(deltaX, deltaY);
					if ((distance < bestDistance) && contains(startParts, startPartCount, reach.label(x, y))) {
						bestDistance = distance;
						bestX = x;
						bestY = y;
					}
				}
			}
		}
		// No start part anywhere on the grid near the goal: answered true with the goal unchanged.
		if (bestX < 0) {
			return true;
		}
		// A point not at least 16 units nearer than the start is no gain, so the caller keeps the
		// unit in place.
		if (bestDistance >= (StrictMath.hypot(job.goalX - job.startX, job.goalY - job.startY) - 16.0)) {
			return false;
		}
		job.goalX = reach.worldX(pathingGrid, bestX);
		job.goalY = reach.worldY(pathingGrid, bestY);
		job.goalMoved = true;
		// Marks the result as partial, so the final path is reported as not reaching the ordered
		// goal.
		job.goalOutOfReach = true;
		return true;
	}

	/**
	 * Slides from the given point toward the goal in steps of {@link #SLIDE_STEP}, falling back to a single axis
	 * when the direct step is blocked. The end point is left in {@link #slideX}/{@link #slideY}; when {@code turns}
	 * is given, the points where the kind of step changed are added to it.
	 */
	private void slideTowardGoal(final PathfindingJob job, final float fromX, final float fromY,
			final List<CPathPoint> turns) {
		float x = fromX;
		float y = fromY;
		int lastMove = 0;
		for (int i = 0; i < SLIDE_STEPS; i++) {
			final float dx = job.goalX - x;
			final float dy = job.goalY - y;
			final double distance = StrictMath.hypot(dx, dy);
			// Within one step of the goal the slide ends.
			if (distance <= SLIDE_STEP) {
				break;
			}
			final float stepX = (float) ((dx * SLIDE_STEP) / distance);
			final float stepY = (float) ((SLIDE_STEP * dy) / distance);
			// 1: both axes, 2: x only, 3: y only.
			final int move;
			// Tries the full step, then the dominant axis alone, then y alone, then x alone when y
			// dominates; all blocked ends the slide.
			if (slidePathable(job, x + stepX, y + stepY)) {
				move = 1;
			}
			else if ((Math.abs(stepX) >= Math.abs(stepY)) && slidePathable(job, x + stepX, y)) {
				move = 2;
			}
			else if (slidePathable(job, x, y + stepY)) {
				move = 3;
			}
			else if ((Math.abs(stepX) < Math.abs(stepY)) && slidePathable(job, x + stepX, y)) {
				move = 2;
			}
			else {
				break;
			}
			// A turn is recorded at the point where the kind of step changes, before taking the
			// new step.
			if ((turns != null) && (lastMove != 0) && (move != lastMove)) {
				turns.add(new CPathPoint(x, y));
			}
			lastMove = move;
			if (move != 3) {
				x += stepX;
			}
			if (move != 2) {
				y += stepY;
			}
		}
		this.slideX = x;
		this.slideY = y;
	}

	/**
	 * Terrain first, then standing units with the job's second unit always ignored.
	 */
	private boolean slidePathable(final PathfindingJob job, final float x, final float y) {
		return this.pathingGrid.isPathable(x, y, job.movementType, job.collisionSize)
				&& isPathableDynamically(x, y, job.ignoreIntersectionsWithThisUnit,
						job.ignoreIntersectionsWithThisSecondUnit, job.movementType);
	}

	private static boolean contains(final int[] values, final int count, final int value) {
		// Label 0 means blocked or unlabelled and never matches.
		if (value == 0) {
			return false;
		}
		for (int i = 0; i < count; i++) {
			if (values[i] == value) {
				return true;
			}
		}
		return false;
	}

	private static boolean nearerThanStart(final PathfindingJob job) {
		// Needs a best node more than 16 units nearer the working goal than the start. Example:
		// start 200 from the goal, best at 190: 190 < 184 fails, so no progress.
		return (job.bestCell >= 0)
				&& (job.bestDistance < (StrictMath.hypot(job.goalX - job.startX, job.goalY - job.startY) - 16.0));
	}

	/**
	 * Follows the search links back from {@code endNode} and turns them into waypoints, smoothing or merging
	 * straight runs.
	 */
	private LinkedList<CPathPoint> buildPath(final PathfindingJob job, final int endNode,
			final boolean reachedGoal) {
		final SearchGrid grid = job.searchGrid;
		final ArrayList<CPathPoint> chain = new ArrayList<>();
		int node = endNode;
		// Seeds and untouched nodes have back link -1, which ends the walk.
		while (node >= 0) {
			chain.add(new CPathPoint(grid.xs[node % grid.width], grid.ys[node / grid.width]));
			node = grid.cameFrom(node);
			// A chain longer than the grid's cell count means a loop in the links; it is logged
			// and an empty path returned.
			if (chain.size() > this.pathingGridCellCount) {
				Log.error(new IllegalStateException("PATHING SYSTEM ERROR: cycle in the path near "
						+ String.valueOf(chain.get(0)) + ", unit "
						+ CUnit.maybeMeaningfulName(job.ignoreIntersectionsWithThisUnit)));
				return new LinkedList<>();
			}
		}
		Collections.reverse(chain);
		// The exact ordered goal, or the working goal when it was moved, is appended after the
		// last node.
		if (reachedGoal) {
			if (!job.goalMoved) {
				chain.add(job.goal);
			}
			else {
				chain.add(new CPathPoint(job.goalX, job.goalY));
			}
		}
		final LinkedList<CPathPoint> path = new LinkedList<>();
		float anchorX = job.startX;
		float anchorY = job.startY;
		final CUnit unit = job.ignoreIntersectionsWithThisUnit;
		// The unit has moved since the job was queued. It anchors at the unit when the first node
		// is in clear view, else inserts the start as a waypoint when the start is in view.
		if (job.allowSmoothing && (unit != null) && ((unit.getX() != job.startX) || (unit.getY() != job.startY))
				&& !chain.isEmpty()) {
			if (segmentClear(job, unit.getX(), unit.getY(), chain.get(0).x, chain.get(0).y)) {
				anchorX = unit.getX();
				anchorY = unit.getY();
			}
			else if (segmentClear(job, unit.getX(), unit.getY(), job.startX, job.startY)) {
				path.add(new CPathPoint(job.startX, job.startY));
			}
		}
		Direction lastDirection = null;
		// The last point is always kept. With smoothing, a point is dropped when the next is in
		// clear view of the anchor and within MAX_SMOOTHED_SEGMENT. Without smoothing, straight
		// runs merge: for points A, B, C going east, A is kept, B is dropped and C is kept.
		for (int i = 0; i < chain.size(); i++) {
			final CPathPoint point = chain.get(i);
			if (i < (chain.size() - 1)) {
				final CPathPoint next = chain.get(i + 1);
				if (job.allowSmoothing) {
					if ((next.distance(anchorX, anchorY) <= MAX_SMOOTHED_SEGMENT)
							&& segmentClear(job, anchorX, anchorY, next.x, next.y)) {
						continue;
					}
				}
				else {
					final Direction direction = Direction.of(next.x - point.x, next.y - point.y);
					if ((direction != null) && (direction == lastDirection)) {
						lastDirection = direction;
						continue;
					}
					lastDirection = direction;
				}
			}
			path.add(point);
			anchorX = point.x;
			anchorY = point.y;
		}
		return path;
	}

	/**
	 * Terrain first, then units sampled every 8 units. Example: a 100-unit segment gives 13
	 * samples.
	 */
	private boolean segmentClear(final PathfindingJob job, final float x0, final float y0, final float x1,
			final float y1) {
		final float dx = x1 - x0;
		final float dy = y1 - y0;
		if (!segmentClearOfTerrain(job, x0, y0, dx, dy)) {
			return false;
		}
		final int steps = Math.max(1, (int) Math.ceil(StrictMath.hypot(dx, dy) / 8.0));
		// For segments over 16 units, a box padded by the collision size (plus 32 for footprint
		// classes) that touches no standing unit accepts at once. The box test does not ignore a
		// beside-goal blocker, so it can only reject the shortcut, not the segment.
		if (steps > 2) {
			// Quick accept: no standing unit anywhere near the segment's bounding box.
			final float half = job.collisionSize + (usesFootprint(job.movementType) ? 32.0f : 0.0f);
			this.segmentRect.set(Math.min(x0, x1) - half, Math.min(y0, y1) - half, Math.abs(dx) + (half * 2.0f),
					Math.abs(dy) + (2.0f * half));
			if (!this.worldCollision.intersectsStandingUnitOtherThan(this.segmentRect,
					job.ignoreIntersectionsWithThisUnit,
					(job.besideBlocker != null) ? null : job.ignoreIntersectionsWithThisSecondUnit, job.movementType,
					this.gameTurnTick)) {
				return true;
			}
		}
		for (int step = 1; step <= steps; step++) {
			final float x = x0 + ((dx * step) / steps);
			final float y = y0 + ((dy * step) / steps);
			if (!isPathableDynamically(x, y, job.ignoreIntersectionsWithThisUnit, secondUnitAt(job, x, y),
					job.movementType)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The second unit to ignore at a point: the unit the goal was moved beside only counts near the goal.
	 */
	private static CUnit secondUnitAt(final PathfindingJob job, final float x, final float y) {
		// Example: a unit placed beside blocker B, sampled 60 units from the goal, returns null,
		// so B blocks there.
		if ((job.besideBlocker != null) && (job.ignoreIntersectionsWithThisSecondUnit == job.besideBlocker)
				&& (StrictMath.hypot(x - job.goalX, y - job.goalY) > BESIDE_GOAL_REACH)) {
			return null;
		}
		return job.ignoreIntersectionsWithThisSecondUnit;
	}

	/**
	 * Tests the segment against terrain at every cell edge it crosses and midway between crossings.
	 */
	private boolean segmentClearOfTerrain(final PathfindingJob job, final float x0, final float y0, final float dx,
			final float dy) {
		int count = 0;
		final float collisionSize = job.collisionSize;
		count = addCellEdgeCrossings(count, x0, dx, true);
		count = addCellEdgeCrossings(count, y0, dy, false);
		// t = 1 is added so the end point is tested even when no edge is crossed.
		count = addCrossing(count, 1.0f);
		Arrays.sort(this.crossings, 0, count);
		float previous = 0.0f;
		for (int k = 0; k < count; k++) {
			final float t = this.crossings[k];
			// Repeated t values are skipped. Example: one x edge at t = 0.4 tests t = 0.2, 0.4,
			// 0.7 and 1.0.
			if (!(t <= previous)) {
				final float middle = (previous + t) / 2.0f;
				if (!this.pathingGrid.isPathable((dx * middle) + x0, (dy * middle) + y0, job.movementType,
						collisionSize)
						|| !this.pathingGrid.isPathable((dx * t) + x0, (dy * t) + y0, job.movementType,
								collisionSize)) {
					return false;
				}
				previous = t;
			}
		}
		return true;
	}

	/**
	 * Adds the parameter t of every cell edge along one axis strictly inside the segment; a zero
	 * delta adds nothing.
	 */
	private int addCellEdgeCrossings(int count, final float from, final float delta, final boolean xAxis) {
		if (delta == 0.0f) {
			return count;
		}
		final float to = from + delta;
		final int first = xAxis ? this.pathingGrid.getCornerX(Math.min(from, to))
				: this.pathingGrid.getCornerY(Math.min(from, to));
		final int last = xAxis ? this.pathingGrid.getCornerX(Math.max(from, to))
				: this.pathingGrid.getCornerY(Math.max(from, to));
		for (int corner = first; corner <= last; corner++) {
			final float edge = xAxis ? this.pathingGrid.getWorldXFromCorner(corner)
					: this.pathingGrid.getWorldYFromCorner(corner);
			final float t = (edge - from) / delta;
			if ((t > 0.0f) && (t < 1.0f)) {
				count = addCrossing(count, t);
			}
		}
		return count;
	}

	/**
	 * Doubles the scratch array when it is full.
	 */
	private int addCrossing(final int count, final float t) {
		if (count == this.crossings.length) {
			this.crossings = Arrays.copyOf(this.crossings, count * 2);
		}
		this.crossings[count] = t;
		return count + 1;
	}

	/**
	 * Moves the goal to the nearest pathable point on rings around it, optionally also free of standing units.
	 */
	private boolean moveGoalToNearest(final PathfindingJob job, final boolean freeOfUnits) {
		float bestX = 0.0f;
		float bestY = 0.0f;
		double bestDistance = Double.MAX_VALUE;
		double bestStartDistance = Double.MAX_VALUE;
		int foundRing = -1;
		// Toward a building the distance is measured square (Chebyshev), matching its footprint.
		final boolean toBuilding = (job.ignoreIntersectionsWithThisSecondUnit != null)
				&& job.ignoreIntersectionsWithThisSecondUnit.isBuilding();
		final float collisionSize = job.collisionSize;
		// Example: collision size 16 uses the 16-unit step and 64 rings; size 24 uses the 32-unit
		// step and 32 rings.
		float step = NEAREST_PATHABLE_FINE_STEP;
		if (collisionSize > 16.0f) {
			step = NEAREST_PATHABLE_STEP;
		}
		final int rings = (int) (NEAREST_PATHABLE_RADIUS / step);
		// After the first hit, two more rings are searched, since points on a square ring are not
		// ordered by true distance.
		for (int ring = 1; (ring <= rings) && ((foundRing == -1) || (ring <= (foundRing + 2))); ring++) {
			for (int i = -ring; i <= ring; i++) {
				for (int j = -ring; j <= ring; j++) {
					// Only the perimeter of each ring is visited.
					if ((Math.abs(i) != ring) && (Math.abs(j) != ring)) {
						continue;
					}
					final float x = job.goalX + (i * step);
					final float y = job.goalY + (j * step);
					// Distance is measured from the candidate's footprint centre to the goal.
					final double distanceX = this.pathingGrid.getFootprintCenterX(x, job.collisionSize) - job.goalX;
					final double distanceY = this.pathingGrid.getFootprintCenterY(y, job.collisionSize) - job.goalY;
					// Toward a building, distance is measured square to match its footprint.
					final double distance = toBuilding ? Math.max(Math.abs(distanceX), Math.abs(distanceY))
							: StrictMath.hypot(distanceX, distanceY);
					if (distance > bestDistance) {
						continue;
					}
					final double startDistance = StrictMath.hypot(x - job.startX, y - job.startY);
					// Accepts a strictly nearer point, or an equally near one closer to the start.
					if (((distance != bestDistance) || !(startDistance >= bestStartDistance))
							&& this.pathingGrid.contains(x, y)
							&& this.pathingGrid.isPathable(x, y, job.movementType, job.collisionSize)) {
						// Footprint ground units going to a building use the footprint test;
						// others use the rectangle test against standing units.
						if (freeOfUnits) {
							if (toBuilding && usesFootprint(job.movementType)) {
								if (!isPathableDynamically(x, y, job.ignoreIntersectionsWithThisUnit,
										job.ignoreIntersectionsWithThisSecondUnit, job.movementType)) {
									continue;
								}
							}
							else if (this.worldCollision.intersectsStandingUnitOtherThan(tempRect.setCenter(x, y),
									job.ignoreIntersectionsWithThisUnit, job.ignoreIntersectionsWithThisSecondUnit,
									job.movementType, this.gameTurnTick)) {
								continue;
							}
						}
						bestDistance = distance;
						bestStartDistance = startDistance;
						bestX = x;
						bestY = y;
						if (foundRing == -1) {
							foundRing = ring;
						}
					}
				}
			}
		}
		if (foundRing == -1) {
			return false;
		}
		job.goalX = bestX;
		job.goalY = bestY;
		job.goalMoved = true;
		return true;
	}

	/**
	 * Moves the goal of a ground unit to a free cell beside the standing unit nearest to it, choosing among the four
	 * sides of that unit.
	 */
	private boolean moveGoalBesideStandingUnit(final PathfindingJob job) {
		switch (job.movementType) {
		case HORSE:
		case HOVER:
		case FOOT:
		case AMPHIBIOUS: {
			final CUnit[] blocker = new CUnit[1];
			final float goalX = job.goalX;
			final float goalY = job.goalY;
			// Finds the nearest standing non-building unit that blocks within tempRect around the
			// goal; the callback returns false to keep enumerating.
			this.worldCollision.enumUnitsInRect(tempRect.setCenter(goalX, goalY), unit -> {
				if (blocksBeside(unit, job, null) && !unit.isBuilding() && ((blocker[0] == null)
						|| (StrictMath.hypot(unit.getX() - goalX, unit.getY() - goalY)
								< StrictMath.hypot(blocker[0].getX() - goalX, blocker[0].getY() - goalY)))) {
					blocker[0] = unit;
				}
				return false;
			});
			if (blocker[0] == null) {
				return false;
			}
			// Centre of the blocker's 32-unit cell.
			final float cellX = ((float) Math.floor(blocker[0].getX() / BESIDE_UNIT_CELL) * BESIDE_UNIT_CELL) + 16f;
			final float cellY = ((float) Math.floor(blocker[0].getY() / BESIDE_UNIT_CELL) * BESIDE_UNIT_CELL) + 16f;
			// Ring distance from that centre in whole cells: floor((mover + blocker size) / 32) +
			// 1. Example: 16 + 32 = 48 gives 2 cells, 64 units.
			final float distance = ((float) Math.floor((job.collisionSize
					+ blocker[0].getUnitType().getCollisionSize()) / BESIDE_UNIT_CELL) + 1f) * BESIDE_UNIT_CELL;
			float bestX = 0f;
			float bestY = 0f;
			final int startCellX = (int) Math.floor(job.startX / BESIDE_UNIT_CELL);
			final int startCellY = (int) Math.floor(job.startY / BESIDE_UNIT_CELL);
			final boolean moverAligned = isCellAligned(job.collisionSize);
			final boolean blockerAligned = isCellAligned(blocker[0].getUnitType().getCollisionSize());
			// These flags only reorder the four sides. north-first puts north ahead when the mover
			// is cell-aligned and the blocker is not. no-north-east skips north and east in the
			// first pass. south-first ranks south first for far starts below on odd rings.
			final boolean northFirst = moverAligned && !blockerAligned;
			final boolean oddRing = (((int) (distance / BESIDE_UNIT_CELL)) & 1) == 1;
			final boolean noNorthEast = blockerAligned && !moverAligned && !oddRing
					&& (!blocker[0].isHero() || ((job.queueItem != null) && job.queueItem.isMoveOrder()))
					&& ((job.ignoreIntersectionsWithThisUnit == null)
							|| !job.ignoreIntersectionsWithThisUnit.isHero());
			final int startRing = Math.max(Math.abs(startCellX - (int) Math.floor(cellX / BESIDE_UNIT_CELL)),
					Math.abs(startCellY - (int) Math.floor(cellY / BESIDE_UNIT_CELL)));
			// Start below the blocker's centre within 10 cells.
			final boolean startSouth = (job.startY < cellY) && (startRing <= 10);
			final boolean southFirst = oddRing && (job.startY < cellY) && (startRing > 8);
			final boolean startEast = job.startX > cellX;
			final boolean ignoreRoundTie = oddRing || noNorthEast || startSouth;
			int bestPriority = Integer.MAX_VALUE;
			int bestStartCells = Integer.MAX_VALUE;
			double bestTieDistance = Double.MAX_VALUE;
			int bestRank = Integer.MAX_VALUE;
			// Sides: 0 north, 1 west, 2 east, 3 south.
			for (int pass = 0; (pass < 2) && (bestStartCells == Integer.MAX_VALUE); pass++) {
				for (int side = 0; side < 4; side++) {
					if (noNorthEast && (pass == 0) && ((side == 0) || (side == 2))) {
						continue;
					}
					final float x = cellX + ((side == 1 ? -1 : side == 2 ? 1 : 0) * distance);
					final float y = cellY + ((side == 0 ? 1 : side == 3 ? -1 : 0) * distance);
					final int priority = (northFirst && (side == 0)) ? 0 : 1;
					final int startCells = Math.abs((int) Math.floor(x / BESIDE_UNIT_CELL) - startCellX)
							+ Math.abs((int) Math.floor(y / BESIDE_UNIT_CELL) - startCellY);
					// The candidate must match or beat the best priority and, at equal priority,
					// be no farther from the start in Manhattan cells. It must also be on the map,
					// pathable and free of other blockers.
					if ((priority <= bestPriority) && ((priority != bestPriority) || (startCells <= bestStartCells))
							&& this.pathingGrid.contains(x, y)
							&& this.pathingGrid.isPathable(x, y, job.movementType, job.collisionSize)
							&& isFreeBeside(x, y, job, blocker[0])) {
						double tieDistance;
						if (ignoreRoundTie) {
							tieDistance = 0.0;
						}
						else {
							tieDistance = StrictMath.hypot(x - ((startCellX * BESIDE_UNIT_CELL) + 16f),
									y - ((startCellY * BESIDE_UNIT_CELL) + 16f));
						}
						// A side whose straight line from the start crosses blocked terrain is
						// pushed behind any side with a clear line.
						if (!straightLineWalkable(job, x, y)) {
							tieDistance += 1E06;
						}
						final int rank;
						if (southFirst) {
							rank = (side == 3) ? 0 : (side + 1);
						}
						else {
							rank = besideSideRank(side, oddRing, noNorthEast, startSouth, startEast);
						}
						// At equal priority and start distance, a candidate wins only with a
						// smaller tie distance, or an equal one (within 0.001) and a lower rank.
						if ((priority >= bestPriority) && (startCells >= bestStartCells)
								&& !(tieDistance < (bestTieDistance - 0.001))) {
							if (!(tieDistance <= (bestTieDistance + 0.001))) {
								continue;
							}
							if (rank >= bestRank) {
								continue;
							}
						}
						bestPriority = priority;
						bestStartCells = startCells;
						bestTieDistance = tieDistance;
						bestRank = rank;
						bestX = x;
						bestY = y;
					}
				}
			}
			if (bestStartCells == Integer.MAX_VALUE) {
				return false;
			}
			job.goalX = bestX;
			job.goalY = bestY;
			job.goalMoved = true;
			job.goalBesideUnit = true;
			// The blocker becomes the second ignored unit only when none was set; besideBlocker
			// then limits that to points near the goal.
			if (job.ignoreIntersectionsWithThisSecondUnit == null) {
				job.ignoreIntersectionsWithThisSecondUnit = blocker[0];
				job.besideBlocker = blocker[0];
			}
			return true;
		}
		default:
			return false;
		}
	}

	private static boolean isCellAligned(final float collisionSize) {
		// Positive multiple of 32.
		return (collisionSize > 0.0f) && ((collisionSize % 32.0f) == 0.0f);
	}

	private static int besideSideRank(final int side, final boolean oddRing, final boolean noNorthEast,
			final boolean startSouth, final boolean startEast) {
		// Lower rank wins. With no-north-east, the side facing the start wins: south when the
		// start is east, west otherwise. Normally the side index is the rank. On odd rings or with
		// a south start, north and south drop behind west and east (ranks 4 and 7).
		if (noNorthEast) {
			return (startEast ? side == 3 : side == 1) ? 0 : 1;
		}
		if (!oddRing && !startSouth) {
			return side;
		}
		return ((side != 1) && (side != 2)) ? (side + 4) : side;
	}

	private boolean straightLineWalkable(final PathfindingJob job, final float x, final float y) {
		// Terrain-only samples about every 16 units, excluding both ends.
		final int steps = (int) Math.ceil((float) StrictMath.hypot(x - job.startX, y - job.startY) / 16.0f);
		for (int step = 1; step < steps; step++) {
			final float px = job.startX + (((x - job.startX) * step) / steps);
			final float py = job.startY + (((y - job.startY) * step) / steps);
			if (!this.pathingGrid.contains(px, py)
					|| !this.pathingGrid.isPathable(px, py, job.movementType, job.collisionSize)) {
				return false;
			}
		}
		return true;
	}

	private boolean isFreeBeside(final float x, final float y, final PathfindingJob job, final CUnit blocker) {
		final boolean[] taken = new boolean[1];
		// Enumeration stops at the first blocking unit, because the callback returns true.
		this.worldCollision.enumUnitsInRect(tempRect.setCenter(x, y), unit -> {
			taken[0] = blocksBeside(unit, job, blocker);
			return taken[0];
		});
		return !taken[0];
	}

	private boolean blocksBeside(final CUnit unit, final PathfindingJob job, final CUnit blocker) {
		// A unit blocks unless it is one of the ignored units, is without collision, is walking
		// this tick, or flies or walks without collision.
		return (unit != job.ignoreIntersectionsWithThisUnit) && (unit != job.ignoreIntersectionsWithThisSecondUnit)
				&& (unit != blocker) && !unit.isNoUnitCollision() && !unit.isWalking(this.gameTurnTick)
				&& (unit.getMovementType() != PathingGrid.MovementType.FLY)
				&& (unit.getMovementType() != PathingGrid.MovementType.FOOT_NO_COLLISION);
	}

	/** Search storage and reachability tables shared between pathfinding processors. */
	public static final class SharedGraph {
		/**
		 * Estimated bytes per point for the search arrays in heap checks.
		 */
		private static final long SEARCH_BYTES_PER_POINT = 32L;

		/**
		 * Estimated bytes per point for a reachability table.
		 */
		private static final long REACH_BYTES_PER_POINT = 5L;

		/**
		 * Grids with fewer points than this skip the heap check.
		 */
		private static final long HEAP_CHECK_POINTS = 400_000L;

		private SearchGrid cells;
		private SearchGrid corners;
		private final Reachability[] reachability = new Reachability[REACHABILITY_CACHE];
		/**
		 * Processor whose running search holds the grids; null when none.
		 */
		private CPathfindingProcessor owner;
		/**
		 * Processor allowed to start the next job; others wait while it is set.
		 */
		private CPathfindingProcessor reservedFor;
		/**
		 * Counted up for each started job. It gives job ids and records reachability table
		 * recency.
		 */
		private int lastJobId = 0;
		/**
		 * Set by deferParts; prewarm then skips labelling parts.
		 */
		@SavedTransient
		private boolean partsDeferred;
		private int epochTick;
		/**
		 * Set once the warm-up search has run.
		 */
		@SavedTransient
		private boolean searchWarmed;

		private int epochJobId;

		/**
		 * Validity for the cached node pathability: advances on a new job or game tick, so no clear pass is needed.
		 */
		private int pathableEpoch;
		/**
		 * Reused queue for flood fills.
		 */
		private int[] fillQueue;

		/**
		 * Creates each layout on first request; the second one shares the first one's page store.
		 */
		private SearchGrid searchGrid(PathingGrid pathingGrid, final boolean corner) {
			final SearchGrid grid = corner ? this.corners : this.cells;
			if (grid == null) {
				final SearchGrid grid2 = new SearchGrid(pathingGrid, corner, corner ? this.cells : this.corners);
				if (corner) {
					this.corners = grid2;
				}
				else {
					this.cells = grid2;
				}
				return grid2;
			}
			return grid;
		}

		/**
		 * Trims the shared search pages while no processor owns them.
		 */
		private void trimSearchPages() {
			if (this.owner != null) {
				return;
			}
			// Both layouts share pages, so trimming one trims both.
			final SearchGrid grid = (this.cells != null) ? this.cells : this.corners;
			if (grid != null) {
				grid.trimPages();
			}
		}

		/**
		 * Example: counter 5 returns 10; a cached record of 11 then means pathable in that epoch,
		 * and the next job or tick moves to 12.
		 */
		private int pathableEpoch(final int jobId, final int tick) {
			if ((jobId != this.epochJobId) || (tick != this.epochTick)) {
				this.epochJobId = jobId;
				this.epochTick = tick;
				this.pathableEpoch++;
			}
			return this.pathableEpoch << 1;
		}

		/**
		 * Forgets both search grids unless a search is running; they are rebuilt on the next
		 * request.
		 */
		public void dropStaleNodes() {
			if (this.owner != null) {
				return;
			}
			this.cells = null;
			this.corners = null;
		}

		/**
		 * Whether a cell around the start shares a reachability part with a cell within {@code reach} of the target.
		 * Answers true when either side has no open cell to judge by.
		 */
		public boolean canReach(final PathingGrid pathingGrid, final PathingGrid.MovementType movementType,
				final float collisionSize, final float fromX, final float fromY, final float toX,
				final float toY, final float reach) {
			// Always uses the cell layout.
			final Reachability parts = reachability(pathingGrid, movementType, collisionSize, false);
			final int startCellX = pathingGrid.getCellX(fromX);
			final int startCellY = pathingGrid.getCellY(fromY);
			final int[] categories = new int[9];
			int categoryCount = 0;
			for (int cellX = startCellX - 1; cellX <= startCellX + 1; cellX++) {
				for (int cellY = startCellY - 1; cellY <= startCellY + 1; cellY++) {
					final int category = parts.part(this, pathingGrid, cellX, cellY);
					if (category != 0) {
						categories[categoryCount++] = category;
					}
				}
			}
			if (categoryCount == 0) {
				return true;
			}

			// Target area: every cell within reach of the target on each axis.
			final int minX = pathingGrid.getCellX(toX - reach);
			final int maxX = pathingGrid.getCellX(toX + reach);
			final int minY = pathingGrid.getCellY(toY - reach);
			final int maxY = pathingGrid.getCellY(toY + reach);
			boolean sawTraversableCategory = false;
			for (int cellX = minX; cellX <= maxX; cellX++) {
				for (int cellY = minY; cellY <= maxY; cellY++) {
					final int category = parts.part(this, pathingGrid, cellX, cellY);
					if (contains(categories, categoryCount, category)) {
						return true;
					}
					sawTraversableCategory |= category != 0;
				}
			}
			// A target area with no open cell at all counts as reachable.
			return !sawTraversableCategory;
		}

		/** Warms the shared search grid once and labels the reachability parts for this movement class. */
		public void prewarm(final PathingGrid pathingGrid, final CWorldCollision worldCollision,
				final PathingGrid.MovementType movementType, final float collisionSize) {
			// Flying and disabled classes need neither a search nor reachability.
			if ((movementType == PathingGrid.MovementType.FLY) || (movementType == PathingGrid.MovementType.DISABLED)) {
				return;
			}
			final boolean corner = CPathfindingProcessor.isCollisionSizeBetterSuitedForCorners(collisionSize);
			// Runs the warm-up search once per graph, on a throwaway processor, when no search is
			// running and the arrays fit the heap.
			if (!this.searchWarmed && (this.owner == null) && searchArraysFit(pathingGrid)) {
				this.searchWarmed = true;
				final SearchGrid grid = searchGrid(pathingGrid, corner);
				new CPathfindingProcessor(pathingGrid, worldCollision, this)
						.warmSearch(grid, movementType, collisionSize, corner);
			}
			if (!this.partsDeferred) {
				prewarmParts(pathingGrid, movementType, collisionSize);
			}
		}

		/** Whether {@code points} at {@code bytesPerPoint} fit the free heap while keeping an eighth of it spare. */
		private static boolean heapFits(final long points, final long bytesPerPoint) {
			// Example: 1,000,000 points at 32 bytes need about 32 MB free beyond an eighth of the
			// maximum heap.
			if (points < HEAP_CHECK_POINTS) {
				return true;
			}
			final Runtime runtime = Runtime.getRuntime();
			final long ceiling = runtime.maxMemory();
			final long spare = ceiling - (runtime.totalMemory() - runtime.freeMemory());
			return spare > ((points * bytesPerPoint) + (ceiling / 8));
		}

		private boolean searchArraysFit(final PathingGrid pathingGrid) {
			if ((this.cells != null) || (this.corners != null)) {
				return true;
			}
			// FLAT_POINTS is 1 << 20, 1,048,576 points.
			final long points = (long) (pathingGrid.getWidth() + 1) * (pathingGrid.getHeight() + 1);
			// Larger grids are paged and allocate on first touch; only a flat grid must fit the heap now.
			return ((points > SearchGrid.FLAT_POINTS) || heapFits(points, SEARCH_BYTES_PER_POINT));
		}

		/** Skips labelling reachability parts during prewarm. */
		public void deferParts() {
			this.partsDeferred = true;
		}

		/**
		 * Labels every reachability part for one movement class ahead of time.
		 */
		public void prewarmParts(final PathingGrid pathingGrid, final PathingGrid.MovementType movementType,
				final float collisionSize) {
			if ((movementType == PathingGrid.MovementType.FLY) || (movementType == PathingGrid.MovementType.DISABLED)) {
				return;
			}
			final boolean corner = CPathfindingProcessor.isCollisionSizeBetterSuitedForCorners(collisionSize);
			final long points = (long) (pathingGrid.getWidth() + 1) * (pathingGrid.getHeight() + 1);
			if (!heapFits(points, REACH_BYTES_PER_POINT)) {
				return;
			}
			// Labels the table for the class's own layout. Corner classes also get the cell table,
			// which canReach reads, while fewer than six tables exist and the heap allows.
			findAllParts(pathingGrid, reachability(pathingGrid, movementType, collisionSize, corner));
			if (corner && (reachabilities() < 6) && heapFits(points, REACH_BYTES_PER_POINT)) {
				findAllParts(pathingGrid, reachability(pathingGrid, movementType, collisionSize, false));
			}
		}

		private int reachabilities() {
			int count = 0;
			for (final Reachability candidate : this.reachability) {
				if (candidate != null) {
					count++;
				}
			}
			return count;
		}

		private void findAllParts(final PathingGrid pathingGrid, final Reachability reach) {
			// part returns at once for points already labelled or blocked, so each part is flooded
			// once.
			for (int y = 0; y < reach.height; y++) {
				for (int x = 0; x < reach.width; x++) {
					reach.part(this, pathingGrid, x, y);
				}
			}
		}

		private Reachability reachability(PathingGrid pathingGrid, final PathingGrid.MovementType movementType,
				final float collisionSize, final boolean corners) {
			// Tables are keyed by shared ground class, footprint size and layout. A hit is marked
			// used and brought up to date with the overlay. A miss goes into the first empty slot,
			// or else replaces the least recently used table.
			final PathingGrid.MovementType type = Reachability.ground(movementType);
			final int footprint = PathingGrid.getFootprintCells(collisionSize);
			int slot = 0;
			for (int i = 0; i < this.reachability.length; i++) {
				final Reachability candidate = this.reachability[i];
				if (candidate == null) {
					slot = i;
					break;
				}
				if ((candidate.movementType == type) && (candidate.footprintCells == footprint)
						&& (candidate.corners == corners)) {
					candidate.lastUse = this.lastJobId;
					candidate.validate(this, pathingGrid);
					return candidate;
				}
				if (candidate.lastUse < this.reachability[slot].lastUse) {
					slot = i;
				}
			}

			// Short of heap: evict the least recently used table before building another.
			if (!heapFits((long) (pathingGrid.getWidth() + 1) * (pathingGrid.getHeight() + 1),
					REACH_BYTES_PER_POINT)) {
				int oldest = -1;
				for (int i = 0; i < this.reachability.length; i++) {
					if ((this.reachability[i] != null)
							&& ((oldest == -1) || (this.reachability[i].lastUse < this.reachability[oldest].lastUse))) {
						oldest = i;
					}
				}
				if (oldest != -1) {
					this.reachability[oldest] = null;
					slot = oldest;
				}
			}

			final Reachability created = new Reachability(pathingGrid, type, collisionSize, corners);
			created.lastUse = this.lastJobId;
			this.reachability[slot] = created;
			return created;
		}
	}

	/**
	 * Connected parts of the pathing grid for one ground movement class and footprint, labelled lazily by flood fill
	 * and repaired locally after overlay changes.
	 */
	static final class Reachability {
		/**
		 * Per-point pathability cache: UNKNOWN until sampled.
		 */
		private static final byte UNKNOWN = 0;
		private static final byte OPEN = 1;
		private static final byte BLOCKED = 2;
		/** Margin around a patch searched when checking that a part is still connected. */
		private static final int WINDOW = 6;
		/** Largest area checked for connectivity after pathable points were lost. */
		private static final int MAX_PATCH_POINTS = 4096;
		/** Change rectangles closer than this many points are merged into one patch. */
		private static final int MERGE_GAP = 3;
		/**
		 * Capacity of the change buffer in rectangles; each rectangle takes four ints.
		 */
		private static final int MAX_CHANGES = 32;

		private final PathingGrid.MovementType movementType;
		private final float collisionSize;
		private final int footprintCells;
		private final boolean corners;
		private final int width;
		private final int height;
		/**
		 * OPEN, BLOCKED or UNKNOWN per point.
		 */
		private final byte[] pathable;
		/**
		 * Part label per point: 0 is unlabelled or blocked, and labels count up from 1.
		 */
		private final int[] part;
		/**
		 * First footprint cell column of each point column, precomputed for samplesPathable.
		 */
		private final int[] firstColumns;
		private final int[] firstRows;
		/**
		 * Overlay version the labels match.
		 */
		private int version;
		private final int[] changes = new int[MAX_CHANGES * 4];
		private int lastUse;
		/**
		 * Highest label given out.
		 */
		private int parts;

		Reachability(final PathingGrid pathingGrid, final PathingGrid.MovementType movementType,
				final float collisionSize, final boolean corners) {
			this.movementType = movementType;
			this.collisionSize = collisionSize;
			this.corners = corners;
			this.width = pathingGrid.getWidth() + (corners ? 1 : 0);
			this.height = pathingGrid.getHeight() + (corners ? 1 : 0);
			this.pathable = new byte[this.width * this.height];
			this.part = new int[this.width * this.height];
			this.version = pathingGrid.getOverlayVersion();
			this.footprintCells = PathingGrid.getFootprintCells(collisionSize);
			// First footprint cell of each column and row of points.
			this.firstColumns = new int[this.width];
			for (int x = 0; x < this.width; x++) {
				this.firstColumns[x] = pathingGrid.getFootprintCellX(worldX(pathingGrid, x), this.footprintCells);
			}
			this.firstRows = new int[this.height];
			for (int y = 0; y < this.height; y++) {
				this.firstRows[y] = pathingGrid.getFootprintCellY(worldY(pathingGrid, y), this.footprintCells);
			}
		}

		/** Movement classes that share the foot unit's table. */
		private static PathingGrid.MovementType ground(final PathingGrid.MovementType type) {
			switch (type) {
			case FOOT_NO_COLLISION:
			case HORSE:
			case HOVER:
				return PathingGrid.MovementType.FOOT;
			default:
				return type;
			}
		}

		/** True only when every cell of the point's footprint is on the map and pathable. */
		private boolean samplesPathable(final PathingGrid pathingGrid, final int x, final int y) {
			final int firstX = this.firstColumns[x];
			final int firstY = this.firstRows[y];
			if ((firstX < 0) || (firstY < 0) || (firstX + this.footprintCells > pathingGrid.getWidth())
					|| (firstY + this.footprintCells > pathingGrid.getHeight())) {
				return false;
			}
			for (int cellY = firstY; cellY < firstY + this.footprintCells; cellY++) {
				for (int cellX = firstX; cellX < firstX + this.footprintCells; cellX++) {
					if (!this.movementType.isPathable(pathingGrid.getCellPathing(cellX, cellY))) {
						return false;
					}
				}
			}
			return true;
		}

		/**
		 * Brings the labels up to date with the grid's overlay changes, repairing locally where possible and
		 * otherwise clearing everything.
		 */
		void validate(final SharedGraph graph, final PathingGrid pathingGrid) {
			final int current = pathingGrid.getOverlayVersion();
			if (this.version == current) {
				return;
			}
			// A negative count makes everything be cleared for lazy relabelling.
			final int count = pathingGrid.collectOverlayChanges(this.version, this.changes);
			this.version = current;
			if (count < 0 || !repair(graph, pathingGrid, count)) {
				Arrays.fill(this.pathable, UNKNOWN);
				Arrays.fill(this.part, 0);
				this.parts = 0;
			}
		}

		/** Turns the changed cell rectangles into merged point patches and repairs each one. */
		private boolean repair(final SharedGraph graph, final PathingGrid pathingGrid, final int count) {
			int patches = 0;
			final int[] patch = new int[MAX_CHANGES * 4];
			for (int changeIndex = 0; changeIndex < count; changeIndex++) {
				final int minCellX = this.changes[changeIndex * 4];
				final int minCellY = this.changes[changeIndex * 4 + 1];
				final int maxCellX = this.changes[changeIndex * 4 + 2];
				final int maxCellY = this.changes[changeIndex * 4 + 3];
				// Points whose footprint overlaps the changed cells; a change touching no point is
				// skipped.
				int minX = firstPoint(this.firstColumns, minCellX, maxCellX);
				int minY = firstPoint(this.firstRows, minCellY, maxCellY);
				if (minX < 0 || minY < 0) {
					continue;
				}
				patch[patches * 4] = minX;
				patch[patches * 4 + 1] = minY;
				patch[patches * 4 + 2] = lastPoint(this.firstColumns, minCellX, maxCellX);
				patch[patches * 4 + 3] = lastPoint(this.firstRows, minCellY, maxCellY);
				patches++;
			}
			boolean merged = true;
			// Repeatedly merges any two patches within MERGE_GAP points of each other, moving the
			// last patch into the freed slot, until no pair merges.
			while (merged && patches > 1) {
				merged = false;
				for (int first = 0; first < patches && !merged; first++) {
					for (int second = first + 1; second < patches && !merged; second++) {
						if (patch[first * 4] <= patch[second * 4 + 2] + MERGE_GAP
								&& patch[second * 4] <= patch[first * 4 + 2] + MERGE_GAP
								&& patch[first * 4 + 1] <= patch[second * 4 + 3] + MERGE_GAP
								&& patch[second * 4 + 1] <= patch[first * 4 + 3] + MERGE_GAP) {
							patch[first * 4] = Math.min(patch[first * 4], patch[second * 4]);
							patch[first * 4 + 1] = Math.min(patch[first * 4 + 1], patch[second * 4 + 1]);
							patch[first * 4 + 2] = Math.max(patch[first * 4 + 2], patch[second * 4 + 2]);
							patch[first * 4 + 3] = Math.max(patch[first * 4 + 3], patch[second * 4 + 3]);
							System.arraycopy(patch, (patches - 1) * 4, patch, second * 4, 4);
							patches--;
							merged = true;
						}
					}
				}
			}
			// Patches touching no labelled point only forget their cached pathability.
			final int[] labelled = new int[patches];
			int active = 0;
			for (int patchIndex = 0; patchIndex < patches; patchIndex++) {
				if (!touchesLabelled(patch, patchIndex)) {
					for (int y = patch[patchIndex * 4 + 1]; y <= patch[patchIndex * 4 + 3]; y++) {
						Arrays.fill(this.pathable, (this.width * y) + patch[patchIndex * 4],
								(this.width * y) + patch[patchIndex * 4 + 2] + 1, UNKNOWN);
					}
				}
				else {
					labelled[active++] = patchIndex;
				}
			}
			// With several patches, unsampled points inside them count as blocked until each is repaired.
			if (active > 1) {
				for (int patchIndex = 0; patchIndex < active; patchIndex++) {
					final int entry = labelled[patchIndex];
					for (int y = patch[entry * 4 + 1]; y <= patch[entry * 4 + 3]; y++) {
						for (int x = patch[entry * 4]; x <= patch[entry * 4 + 2]; x++) {
							if (this.pathable[(this.width * y) + x] == UNKNOWN) {
								this.pathable[(this.width * y) + x] = BLOCKED;
							}
						}
					}
				}
			}
			// Each patch touching labels is resampled and its parts checked.
			for (int activeIndex = 0; activeIndex < active; activeIndex++) {
				final int entry = labelled[activeIndex];
				repairPatch(graph, pathingGrid, patch[entry * 4], patch[entry * 4 + 1], patch[entry * 4 + 2],
						patch[entry * 4 + 3]);
			}
			return true;
		}

		/** The first point whose footprint overlaps the cell span, or -1. */
		private int firstPoint(final int[] firsts, final int minCell, final int maxCell) {
			for (int index = 0; index < firsts.length; index++) {
				// A footprint starting at first covers cells first to first + footprintCells - 1.
				if (firsts[index] + this.footprintCells > minCell && firsts[index] <= maxCell) {
					return index;
				}
			}
			return -1;
		}

		private int lastPoint(final int[] firsts, final int minCell, final int maxCell) {
			for (int index = firsts.length - 1; index >= 0; index--) {
				if (firsts[index] + this.footprintCells > minCell && firsts[index] <= maxCell) {
					return index;
				}
			}
			return -1;
		}

		/** Whether any labelled point lies within one point of the patch. */
		private boolean touchesLabelled(final int[] patch, final int patchIndex) {
			final int minX = Math.max(patch[patchIndex * 4] - 1, 0);
			final int maxX = Math.min(patch[patchIndex * 4 + 2] + 1, this.width - 1);
			final int minY = Math.max(patch[patchIndex * 4 + 1] - 1, 0);
			final int maxY = Math.min(patch[patchIndex * 4 + 3] + 1, this.height - 1);
			for (int y = minY; y <= maxY; y++) {
				for (int x = minX; x <= maxX; x++) {
					if (this.part[(this.width * y) + x] != 0) {
						return true;
					}
				}
			}
			return false;
		}

		/** A step to a neighbouring point, requiring both corner points of a diagonal to be open. */
		private boolean step(final PathingGrid pathingGrid, final int fromX, final int fromY, final int x,
				final int y) {
			// For a diagonal step, both orthogonal points must be open too, so a step cannot cut a
			// blocked corner.
			return open(pathingGrid, x, y) && open(pathingGrid, fromX, y) && open(pathingGrid, x, fromY);
		}

		/**
		 * Resamples one patch. Lost points are checked for still connecting their parts, gained points grow the
		 * neighbouring parts; when that fails, the affected parts are cleared to be relabelled lazily.
		 */
		private void repairPatch(final SharedGraph graph, final PathingGrid pathingGrid, final int patchMinX,
				final int patchMinY, final int patchMaxX, final int patchMaxY) {
			// The trace area is one point wider than the patch, to catch parts bordering it.
			final int traceMinX = Math.max(patchMinX - 1, 0);
			final int traceMaxX = Math.min(patchMaxX + 1, this.width - 1);
			final int traceMinY = Math.max(patchMinY - 1, 0);
			final int traceMaxY = Math.min(patchMaxY + 1, this.height - 1);
			int[] stale = new int[4];
			int staleCount = 0;
			// Collects the distinct labels in the trace area; these are the parts that may have
			// changed.
			for (int y = traceMinY; y <= traceMaxY; y++) {
				for (int x = traceMinX; x <= traceMaxX; x++) {
					final int current = this.part[(this.width * y) + x];
					if (current != 0 && !contains(stale, staleCount, current)) {
						if (staleCount == stale.length) {
							stale = Arrays.copyOf(stale, staleCount * 2);
						}
						stale[staleCount++] = current;
					}
				}
			}
			boolean grew = false;
			boolean lost = false;
			// Resamples the patch. A labelled point that closed loses its label; a point that
			// opened marks growth.
			for (int y = patchMinY; y <= patchMaxY; y++) {
				for (int x = patchMinX; x <= patchMaxX; x++) {
					final int index = (this.width * y) + x;
					final boolean wasLabelled = this.part[index] != 0;
					final boolean wasOpen = this.pathable[index] == OPEN;
					final boolean open = samplesPathable(pathingGrid, x, y);
					this.pathable[index] = open ? OPEN : BLOCKED;
					if (wasLabelled && !open) {
						this.part[index] = 0;
						lost = true;
					}
					else if (open && !wasOpen) {
						grew = true;
					}
				}
			}
			boolean audited = true;
			// Points both lost and gained in one patch: the stale parts are cleared rather than
			// repaired.
			if (lost && grew) {
				audited = false;
			}
			else if (lost) {
				// Lost points in an area over MAX_PATCH_POINTS also clear the stale parts.
				if ((traceMaxX - traceMinX + 1) * (traceMaxY - traceMinY + 1) > MAX_PATCH_POINTS) {
					audited = false;
				}
				else {
					audited = stillConnected(pathingGrid, stale, staleCount, traceMinX, traceMinY, traceMaxX,
							traceMaxY);
				}
			}
			else if (grew) {
				audited = growParts(graph, pathingGrid, traceMinX, traceMinY, traceMaxX, traceMaxY);
			}
			// Clearing scans the whole table, so the stale parts are fully relabelled on their
			// next part call.
			if (!audited) {
				for (int index = 0; index < this.part.length; index++) {
					if (this.part[index] != 0 && contains(stale, staleCount, this.part[index])) {
						this.part[index] = 0;
					}
				}
			}
		}

		/**
		 * Whether, for each stale part, all of its points in the area are still connected to each other within the
		 * area widened by {@link #WINDOW}.
		 */
		private boolean stillConnected(final PathingGrid pathingGrid, final int[] stale, final int staleCount,
				final int minX, final int minY, final int maxX, final int maxY) {
			final int windowMinX = Math.max(minX - WINDOW, 0);
			final int windowMaxX = Math.min(maxX + WINDOW, this.width - 1);
			final int windowMinY = Math.max(minY - WINDOW, 0);
			final int windowMaxY = Math.min(maxY + WINDOW, this.height - 1);
			final int widthSpan = windowMaxX - windowMinX + 1;
			final int[] queue = new int[(windowMaxY - windowMinY + 1) * widthSpan];
			for (int member = 0; member < staleCount; member++) {
				final int term = stale[member];
				int seed = -1;
				int terms = 0;
				for (int y = minY; y <= maxY; y++) {
					for (int x = minX; x <= maxX; x++) {
						if (this.part[(this.width * y) + x] == term) {
							terms++;
							seed = (this.width * y) + x;
						}
					}
				}
				if (terms == 0) {
					continue;
				}
				final boolean[] marked = new boolean[queue.length];
				int tail = 0;
				queue[tail++] = seed;
				marked[(seed / this.width - windowMinY) * widthSpan + (seed % this.width - windowMinX)] = true;
				terms--;
				int head = 0;
				while (head < tail && terms > 0) {
					final int cell = queue[head++];
					final int x = cell % this.width;
					final int y = cell / this.width;
					for (final Direction direction : Direction.VALUES) {
						final int nx = x + direction.xOffset;
						final int ny = y + direction.yOffset;
						if (nx < windowMinX || nx > windowMaxX || ny < windowMinY || ny > windowMaxY) {
							continue;
						}
						final int neighbor = (this.width * ny) + nx;
						final int markedAt = (ny - windowMinY) * widthSpan + (nx - windowMinX);
						if (marked[markedAt] || this.part[neighbor] != term || !step(pathingGrid, x, y, nx, ny)) {
							continue;
						}
						marked[markedAt] = true;
						queue[tail++] = neighbor;
						if (nx >= minX && nx <= maxX && ny >= minY && ny <= maxY) {
							terms--;
						}
					}
				}
				if (terms > 0) {
					return false;
				}
			}
			return true;
		}

		/** Floods the labels of the area's labelled points into newly open points. Fails when two parts meet. */
		private boolean growParts(final SharedGraph graph, final PathingGrid pathingGrid, final int minX,
				final int minY, final int maxX, final int maxY) {
			if (graph.fillQueue == null || graph.fillQueue.length < this.part.length) {
				graph.fillQueue = new int[this.part.length];
			}
			final int[] queue = graph.fillQueue;
			int tail = 0;
			int head = 0;
			for (int y = minY; y <= maxY; y++) {
				for (int x = minX; x <= maxX; x++) {
					final int index = (this.width * y) + x;
					if (this.part[index] != 0) {
						queue[tail++] = index;
					}
				}
			}
			while (head < tail) {
				final int entry = queue[head++];
				final int term = this.part[entry];
				final int x = entry % this.width;
				final int y = entry / this.width;
				for (final Direction direction : Direction.VALUES) {
					final int nx = x + direction.xOffset;
					final int ny = y + direction.yOffset;
					if (!step(pathingGrid, x, y, nx, ny)) {
						continue;
					}
					final int neighbor = (this.width * ny) + nx;
					final int existing = this.part[neighbor];
					if (existing == term) {
						continue;
					}
					if (existing != 0) {
						return false;
					}
					this.part[neighbor] = term;
					queue[tail++] = neighbor;
				}
			}
			return true;
		}

		private float worldX(final PathingGrid pathingGrid, final int x) {
			return this.corners ? pathingGrid.getWorldXFromCorner(x) : pathingGrid.getWorldX(x);
		}

		private float worldY(final PathingGrid pathingGrid, final int y) {
			return this.corners ? pathingGrid.getWorldYFromCorner(y) : pathingGrid.getWorldY(y);
		}

		/**
		 * Samples and caches a point on first use; points off the table are closed.
		 */
		private boolean open(final PathingGrid pathingGrid, final int x, final int y) {
			if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
				return false;
			}
			final int index = (this.width * y) + x;
			byte state = this.pathable[index];
			if (state == UNKNOWN) {
				state = samplesPathable(pathingGrid, x, y) ? OPEN : BLOCKED;
				this.pathable[index] = state;
			}
			return state == OPEN;
		}

		/** The part label at a point, without labelling; 0 when unlabelled or off the grid. */
		int label(final int x, final int y) {
			if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
				return 0;
			}
			return this.part[(this.width * y) + x];
		}

		/** The part of a point, labelling its whole part by flood fill if needed; 0 for a blocked point. */
		int part(final SharedGraph graph, final PathingGrid pathingGrid, final int startX, final int startY) {
			if (!open(pathingGrid, startX, startY)) {
				return 0;
			}
			final int start = (this.width * startY) + startX;
			if (this.part[start] != 0) {
				return this.part[start];
			}
			final int assigned = ++this.parts;
			if (graph.fillQueue == null || graph.fillQueue.length < this.part.length) {
				graph.fillQueue = new int[this.part.length];
			}
			final int[] queue = graph.fillQueue;
			int head = 0;
			int tail = 0;
			this.part[start] = assigned;
			queue[tail++] = start;
			final int[] todo = this.part;
			final int w = this.width;
			while (head < tail) {
				final int entry = queue[head++];
				final int x = entry % w;
				final int y = entry / w;
				// Interior points have all eight neighbours in bounds.
				if (x > 0 && y > 0 && x < w - 1 && y < this.height - 1) {
					final boolean northFree = open(pathingGrid, x, y + 1);
					final boolean southFree = open(pathingGrid, x, y - 1);
					final boolean eastFree = open(pathingGrid, x + 1, y);
					final boolean westFree = open(pathingGrid, x - 1, y);
					if (northFree && todo[entry + w] == 0) {
						todo[entry + w] = assigned;
						queue[tail++] = entry + w;
					}
					if (southFree && todo[entry - w] == 0) {
						todo[entry - w] = assigned;
						queue[tail++] = entry - w;
					}
					if (eastFree && todo[entry + 1] == 0) {
						todo[entry + 1] = assigned;
						queue[tail++] = entry + 1;
					}
					if (westFree && todo[entry - 1] == 0) {
						todo[entry - 1] = assigned;
						queue[tail++] = entry - 1;
					}
					if (northFree && eastFree && todo[entry + w + 1] == 0 && open(pathingGrid, x + 1, y + 1)) {
						todo[entry + w + 1] = assigned;
						queue[tail++] = entry + w + 1;
					}
					if (northFree && westFree && todo[entry + w - 1] == 0 && open(pathingGrid, x - 1, y + 1)) {
						todo[entry + w - 1] = assigned;
						queue[tail++] = entry + w - 1;
					}
					if (southFree && eastFree && todo[entry - w + 1] == 0 && open(pathingGrid, x + 1, y - 1)) {
						todo[entry - w + 1] = assigned;
						queue[tail++] = entry - w + 1;
					}
					if (southFree && westFree && todo[entry - w - 1] == 0 && open(pathingGrid, x - 1, y - 1)) {
						todo[entry - w - 1] = assigned;
						queue[tail++] = entry - w - 1;
					}
					continue;
				}
				// Edge points go through step, which treats points off the table as closed.
				for (final Direction direction : Direction.VALUES) {
					final int nx = x + direction.xOffset;
					final int ny = y + direction.yOffset;
					if (!step(pathingGrid, x, y, nx, ny)) {
						continue;
					}
					final int neighbor = (this.width * ny) + nx;
					if (this.part[neighbor] == 0) {
						this.part[neighbor] = assigned;
						queue[tail++] = neighbor;
					}
				}
			}
			return assigned;
		}
	}

	/**
	 * One queued path query with its search state.
	 */
	public static final class PathfindingJob {
		/**
		 * Unit ignored by every collision test of the job.
		 */
		private final CUnit ignoreIntersectionsWithThisUnit;
		/**
		 * Not final: moveGoalBesideStandingUnit may set it to the unit the goal was moved beside.
		 */
		private CUnit ignoreIntersectionsWithThisSecondUnit;
		private final float startX;
		private final float startY;
		/**
		 * Working goal; starts at goal and may be moved before the search.
		 */
		public float goalX;
		public float goalY;
		/**
		 * The ordered goal; near-side tracking measures to it.
		 */
		private final CPathPoint goal;
		private final PathingGrid.MovementType movementType;
		private final float collisionSize;
		private final boolean allowSmoothing;
		private final CBehaviorMove queueItem;
		private boolean jobStarted;
		private int turn;
		private boolean humanOrder;
		/**
		 * Tick when queued, compared with HUMAN_PRIORITY_MAX_WAIT.
		 */
		private int queuedTick;
		private boolean preempted;
		/**
		 * Null for a preempted job, which makes it restart.
		 */
		SearchGrid searchGrid;
		GridMapping gridMapping;
		/**
		 * Extra cost of a blocked step: 1e9 normally, 500 when the goal itself stays blocked.
		 */
		public float weightForHittingWalls;
		float bestDistance;
		/**
		 * End of the slide from bestCell, used only by short searches.
		 */
		float bestEndX;
		float bestEndY;
		int bestCell;
		/**
		 * trackBest ignores nodes whose g reaches this.
		 */
		double bestGLimit;
		float enclosedGoalRadius;
		boolean goalNodesBlocked;
		boolean metScriptedTerrain;
		boolean nearSideDecided;
		int nearSideCell;
		float nearSideDistance;
		boolean nearSideStays;
		double straightCells;
		int iterationLimit;
		boolean limitExtended;
		boolean goalMoved;
		boolean goalBesideUnit;
		/**
		 * Unit the goal was moved beside when it also became the second ignored unit; null
		 * otherwise.
		 */
		CUnit besideBlocker;
		boolean goalOutOfReach;
		boolean goalOnBlockedGround;
		boolean shortSearch;
		/**
		 * Ranges of start-adjacent nodes seeded into the open heap.
		 */
		int startGridMinX;
		int startGridMaxX;
		int startGridMinY;
		int startGridMaxY;

		public PathfindingJob(final CUnit ignoreIntersectionsWithThisUnit,
				final CUnit ignoreIntersectionsWithThisSecondUnit, final float startX, final float startY,
				final CPathPoint goal, final PathingGrid.MovementType movementType, final float collisionSize,
				final boolean allowSmoothing, final CBehaviorMove queueItem) {
			super();
			this.ignoreIntersectionsWithThisUnit = ignoreIntersectionsWithThisUnit;
			this.ignoreIntersectionsWithThisSecondUnit = ignoreIntersectionsWithThisSecondUnit;
			this.startX = startX;
			this.startY = startY;
			this.goal = goal;
			this.movementType = movementType;
			this.collisionSize = collisionSize;
			this.allowSmoothing = allowSmoothing;
			this.queueItem = queueItem;
			this.jobStarted = false;
		}

		public CUnit getIgnoreIntersectionsWithThisUnit() {
			return ignoreIntersectionsWithThisUnit;
		}

		public float getStartX() {
			return startX;
		}

		public float getStartY() {
			return startY;
		}

		public int getTurn() {
			return turn;
		}

		public boolean isJobStarted() {
			return jobStarted;
		}
	}

	/**
	 * Maps world coordinates to column and row indexes of a search grid: cell centres or cell
	 * corners.
	 */
	public interface GridMapping {
		GridMapping CELLS = new GridMapping() {
			@Override
			public int getX(final PathingGrid pathingGrid, final float x) {
				return pathingGrid.getCellX(x);
			}

			@Override
			public int getY(final PathingGrid pathingGrid, final float y) {
				return pathingGrid.getCellY(y);
			}
		};

		GridMapping CORNERS = new GridMapping() {
			@Override
			public int getX(final PathingGrid pathingGrid, final float x) {
				return pathingGrid.getCornerX(x);
			}

			@Override
			public int getY(final PathingGrid pathingGrid, final float y) {
				return pathingGrid.getCornerY(y);
			}
		};

		int getX(final PathingGrid pathingGrid, final float x);

		int getY(final PathingGrid pathingGrid, final float y);
	}

	/**
	 * A* state for the search nodes, with an open heap ordered by f.
	 *
	 * <p>A node's state is reset lazily when it is touched by a new job id, so a new search never clears the table.
	 * Storage is one flat page when the grid fits {@link #FLAT_POINTS}, else fixed pages allocated on first touch.
	 */
	static final class SearchGrid {
		/**
		 * Pages of 4096 points for large grids.
		 */
		private static final int PAGE_SHIFT = 12;
		/**
		 * Above this many resident pages, all pages are dropped between paths.
		 */
		private static final int KEPT_PAGES = 64;
		/**
		 * With a shift of 30 every index maps to page 0, so a flat grid has one page.
		 */
		private static final int FLAT_SHIFT = 30;
		private static final int FLAT_POINTS = 1 << 20;
		/**
		 * Bits 0 to 3 hold the incoming direction (0 to 8); bit 4 holds the open flag.
		 */
		private static final int DIRECTION_MASK = 0xF;
		private static final int OPEN_FLAG = 0x10;
		private final float[] xs;
		private final float[] ys;
		private int heapSize;
		/**
		 * Two doubles per point: g then f.
		 */
		private final double[][] scores;
		/**
		 * Four ints per point: the job id stamp, the back link, the direction with the open flag,
		 * and the cached pathability.
		 */
		private final int[][] state;
		private final int pageShift;
		private final int pageMask;
		private final int pageLength;
		private final int width;
		private final int height;
		/**
		 * Binary min-heap of node indexes ordered by f; grows by doubling.
		 */
		private int[] heap = new int[64];

		private SearchGrid(final PathingGrid pathingGrid, final boolean corners,
				final SearchGrid reusePagesFrom) {
			this.width = pathingGrid.getWidth() + (corners ? 1 : 0);
			this.height = pathingGrid.getHeight() + (corners ? 1 : 0);
			this.xs = new float[this.width];
			for (int x = 0; x < this.width; x++) {
				this.xs[x] = corners ? pathingGrid.getWorldXFromCorner(x) : pathingGrid.getWorldX(x);
			}
			this.ys = new float[this.height];
			for (int y = 0; y < this.height; y++) {
				this.ys[y] = corners ? pathingGrid.getWorldYFromCorner(y) : pathingGrid.getWorldY(y);
			}
			// Sized for the corner layout, so one store serves both layouts. Example: a 256 by 256
			// grid gives 257 * 257 = 66049 points, one flat page.
			final int points = (pathingGrid.getWidth() + 1) * (pathingGrid.getHeight() + 1);
			if (reusePagesFrom != null) {
				// The cell and corner grids share one page store.
				this.scores = reusePagesFrom.scores;
				this.state = reusePagesFrom.state;
				this.pageShift = reusePagesFrom.pageShift;
				this.pageMask = reusePagesFrom.pageMask;
				this.pageLength = reusePagesFrom.pageLength;
			}
			else {
				this.pageShift = (points <= FLAT_POINTS) ? FLAT_SHIFT : PAGE_SHIFT;
				this.pageMask = (1 << pageShift) - 1;
				this.pageLength = (points <= FLAT_POINTS) ? points : (1 << pageShift);
				final int pages = ((points - 1) >> pageShift) + 1;
				this.scores = new double[pages][];
				this.state = new int[pages][];
			}
		}

		/** Drops all pages when more than {@link #KEPT_PAGES} are resident; a flat grid is kept. */
		private void trimPages() {
			if (this.pageShift == FLAT_SHIFT) {
				return;
			}
			int resident = 0;
			for (final int[] stateChunk : this.state) {
				if (stateChunk != null) {
					resident++;
				}
			}
			if (resident > KEPT_PAGES) {
				Arrays.fill(this.state, null);
				Arrays.fill(this.scores, null);
			}
		}

		/**
		 * Allocates a page on first touch.
		 */
		private int[] statePage(final int cell) {
			final int page = cell >> this.pageShift;
			int[] chunk = this.state[page];
			if (chunk == null) {
				chunk = new int[this.pageLength << 2];
				this.state[page] = chunk;
			}
			return chunk;
		}

		private double[] scorePage(final int cell) {
			final int page = cell >> this.pageShift;
			double[] chunk = this.scores[page];
			if (chunk == null) {
				chunk = new double[this.pageLength << 1];
				this.scores[page] = chunk;
			}
			return chunk;
		}

		private double g(final int cell) {
			return scorePage(cell)[(cell & this.pageMask) << 1];
		}

		private double f(final int cell) {
			return scorePage(cell)[((cell & this.pageMask) << 1) + 1];
		}

		private void setScores(final int cell, final double g, final double f) {
			final double[] chunk = scorePage(cell);
			final int index = (cell & this.pageMask) << 1;
			chunk[index] = g;
			chunk[index + 1] = f;
		}

		private int cameFrom(final int cell) {
			return statePage(cell)[((cell & this.pageMask) << 2) + 1];
		}

		private int direction(final int cell) {
			return statePage(cell)[((cell & this.pageMask) << 2) + 2] & DIRECTION_MASK;
		}

		private void setCameFrom(final int cell, final int cameFrom, final int direction) {
			final int[] chunk = statePage(cell);
			final int index = (cell & this.pageMask) << 2;
			chunk[index + 1] = cameFrom;
			// Keeps the open flag and replaces the direction.
			chunk[index + 2] = (chunk[index + 2] & OPEN_FLAG) | direction;
		}

		private boolean isOpen(final int cell) {
			return (statePage(cell)[((cell & this.pageMask) << 2) + 2] & OPEN_FLAG) != 0;
		}

		private void setOpen(final int cell, final boolean open) {
			final int[] chunk = statePage(cell);
			final int state = ((cell & this.pageMask) << 2) + 2;
			final int value = chunk[state];
			// Clearing keeps the direction bits.
			chunk[state] = open ? (value | OPEN_FLAG) : (value & DIRECTION_MASK);
		}

		/** Cached pathability: the epoch, with the verdict in the low bit. */
		private int pathable(final int cell) {
			return statePage(cell)[((cell & this.pageMask) << 2) + 3];
		}

		private void setPathable(final int cell, final int validityAndBlockerGeneration) {
			statePage(cell)[((cell & this.pageMask) << 2) + 3] = validityAndBlockerGeneration;
		}

		/** Resets a node's scores and links when it was last touched by another job. */
		private void touch(final int cell, final int pathfindJobId) {
			final int[] chunk = statePage(cell);
			final int index = (cell & this.pageMask) << 2;
			// The cached pathability in the fourth int is not reset; it carries its own epoch.
			if (pathfindJobId != chunk[index]) {
				final double[] scoreChunk = scorePage(cell);
				final int scoreIndex = (cell & this.pageMask) << 1;
				scoreChunk[scoreIndex] = Double.POSITIVE_INFINITY;
				scoreChunk[scoreIndex + 1] = Double.POSITIVE_INFINITY;
				chunk[index] = pathfindJobId;
				chunk[index + 1] = -1;
				chunk[index + 2] = 0;
			}
		}

		private void clearOpen() {
			this.heapSize = 0;
		}

		private boolean isEmpty() {
			return this.heapSize == 0;
		}

		/**
		 * Adds a node to the open heap, ordered by f.
		 */
		private void add(final int value) {
			if (this.heapSize >= this.heap.length) {
				this.heap = Arrays.copyOf(this.heap, this.heap.length * 2);
			}
			siftUp(this.heapSize++, value);
		}

		/**
		 * Moves a node already in the open heap up after its f was lowered.
		 */
		private void decreaseKey(final int value) {
			for (int i = 0; i < this.heapSize; i++) {
				if (this.heap[i] == value) {
					siftUp(i, value);
					return;
				}
			}
		}

		/**
		 * Places the node at the slot or above it, moving down each parent with a higher f.
		 */
		private void siftUp(final int slot, final int value) {
			final double key = f(value);
			int child = slot;
			while (child > 0) {
				final int parent = (child - 1) >>> 1;
				final int parentValue = this.heap[parent];
				if (Double.compare(key, f(parentValue)) < 0) {
					this.heap[child] = parentValue;
					child = parent;
				}
				else {
					break;
				}
			}
			this.heap[child] = value;
		}

		/**
		 * Removes and returns the node with the lowest f.
		 */
		private int poll() {
			final int[] heap = this.heap;
			final int result = heap[0];
			this.heapSize--;
			final int tail = heap[this.heapSize];
			final int size = this.heapSize;
			if (size > 0) {
				final double key = f(tail);
				int parent = 0;
				final int half = size >>> 1;
				while (parent < half) {
					int child = (parent << 1) + 1;
					int childValue = heap[child];
					final int right = child + 1;
					if ((right < size) && (Double.compare(f(childValue), f(heap[right])) > 0)) {
						child = right;
						childValue = heap[right];
					}
					if (Double.compare(key, f(childValue)) > 0) {
						heap[parent] = childValue;
						parent = child;
					}
					else {
						break;
					}
				}
				heap[parent] = tail;
			}
			return result;
		}
	}

	/**
	 * The order matters: ordinal plus one is stored as a node's incoming direction, leaving 0 for
	 * none.
	 */
	private enum Direction {
		NORTH_WEST(-1, 1),
		NORTH(0, 1),
		NORTH_EAST(1, 1),
		EAST(1, 0),
		SOUTH_EAST(1, -1),
		SOUTH(0, -1),
		SOUTH_WEST(-1, -1),
		WEST(-1, 0);

		public static final Direction[] VALUES = values();
		private final int xOffset;
		private final int yOffset;
		private final double length;

		private static Direction of(final float dx, final float dy) {
			// A zero vector, or any pair that is not a valid direction, gives null.
			final int xOffset = (int) Math.signum(dx);
			final int yOffset = (int) Math.signum(dy);
			for (final Direction direction : VALUES) {
				if ((direction.xOffset == xOffset) && (direction.yOffset == yOffset)) {
					return direction;
				}
			}
			return null;
		}

		Direction(final int xOffset, final int yOffset) {
			this.xOffset = xOffset;
			this.yOffset = yOffset;
			// 1 for orthogonal steps, sqrt(2) for diagonals; step costs multiply it by 32.
			this.length = Math.sqrt((xOffset * xOffset) + (yOffset * yOffset));
		}
	}

}
