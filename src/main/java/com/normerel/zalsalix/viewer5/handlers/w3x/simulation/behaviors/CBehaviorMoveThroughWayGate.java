package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors;

import com.badlogic.gdx.math.Vector2;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityRanged;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.neutral.CAbilityWayGate;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;

/**
 * Walks a unit to a way gate and through it. A ground unit that emerges on the
 * far side may then take another way gate that brings it nearer the gate it was
 * sent to, and finally walks to that gate.
 */
public class CBehaviorMoveThroughWayGate extends CBehaviorMoveIntoRangeFor
		implements CBehaviorMoveIntoRangeFor.PairAbilityLocator {
	/**
	 * Most rings of cells searched around a way gate for a pathable entry point.
	 */
	private static final int ENTRY_SEARCH_RINGS = 32;
	/**
	 * Grid step for the entry-point search; candidates are centres of cells this size.
	 */
	private static final float CELL = 32f;
	/**
	 * Sampling step along a straight walk when testing it for blocked ground.
	 */
	private static final float STRAIGHT_WALK_STEP = 16f;

	/**
	 * Set once the unit has emerged and is heading for a return way gate.
	 */
	private boolean returning;
	/**
	 * The way gate the unit was sent to, and to which it finally walks.
	 */
	private CUnit goalGate;
	/**
	 * Entry point cached for entryGate by updateEntry; entryX and entryY are valid only while
	 * entryGate is non-null.
	 */
	private CUnit entryGate;
	private float entryX;
	private float entryY;

	public CBehaviorMoveThroughWayGate(final CUnit unit) {
		super(unit);
	}

	private static double distance(final float x, final float y, final float x2, final float y2) {
		final double dx = x2 - x;
		final double dy = y2 - y;
		return StrictMath.sqrt((dy * dy) + (dx * dx));
	}

	@Override
	public CAbilityRanged getPartnerAbility(final CSimulation game, final CUnit unitTarget, final CUnit argetTarget,
			final boolean checkSourcePathable, final boolean checkTargetPathable) {
		return CAbilityWayGate.getWayGateAbility(game, unitTarget, argetTarget, checkSourcePathable, checkTargetPathable);
	}

	/**
	 * The way gate, other than the goal gate, for which the walk from here plus the
	 * distance from its destination to the goal gate is shortest and shorter than
	 * the direct distance to the goal gate; null if there is none.
	 */
	private CUnit findReturnGate(final CSimulation game) {
		CUnit best = null;
		// Starts at the direct distance, so a gate is chosen only if walking to it plus the
		// distance from its destination to the goal gate is strictly shorter.
		double bestDistance = distance(this.unit.getX(), this.unit.getY(), this.goalGate.getX(), this.goalGate.getY());
		for (final CUnit other : game.getUnits()) {
			if ((other == this.goalGate) || other.isDead()) {
				continue;
			}
			final CAbilityWayGate ability = CAbilityWayGate.getWayGateAbility(game, this.unit, other, true, false);
			if (ability == null) {
				continue;
			}
			final Vector2 partner = ability.getDestination();
			if (partner == null) {
				// Skip gates without a destination.
				continue;
			}
			final double walk = distance(this.unit.getX(), this.unit.getY(), other.getX(), other.getY());
			final double emerge = distance(partner.x, partner.y, this.goalGate.getX(), this.goalGate.getY());
			if (walk + emerge < bestDistance) {
				best = other;
				bestDistance = walk + emerge;
			}
		}
		return best;
	}

	private boolean isFlyer() {
		return this.unit.getMovementType() == PathingGrid.MovementType.FLY;
	}

	/**
	 * Whether every sampled point on the straight line from the unit to the given
	 * point is pathable.
	 */
	private boolean isStraightWalk(final CSimulation game, final float x, final float y) {
		final PathingGrid pathingGrid = game.getPathingGrid();
		final PathingGrid.MovementType movementType = this.unit.getMovementType();
		final float collisionSize = this.unit.getUnitType().getCollisionSize();
		final float sourceX = this.unit.getX();
		final float sourceY = this.unit.getY();
		// Endpoints are not sampled. For example, a distance of 50 gives 4 divisions, testing the
		// 1/4, 2/4 and 3/4 points. Under 16 units nothing is tested and the walk counts as
		// straight.
		final int divisions = (int) Math.ceil(distance(sourceX, sourceY, x, y) / STRAIGHT_WALK_STEP);
		for (int i = 1; i < divisions; i++) {
			final float factor = i / (float) divisions;
			if (!pathingGrid.isPathable(sourceX + factor * (x - sourceX), sourceY + factor * (y - sourceY), movementType,
					collisionSize)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether to go through way gates rather than walk straight to this gate:
	 * always for flyers; for ground units only when the straight walk to the
	 * gate's entry point is blocked and a route from this gate's destination
	 * through another way gate to that entry point is shorter than the unit's
	 * direct distance to it.
	 */
	private boolean leadsBackToGate(final CSimulation game, final CUnit source) {
		final CAbilityWayGate ability = CAbilityWayGate.getWayGateAbility(game, this.unit, source, true, false);
		if ((ability == null) || (ability.getDestination() == null) || this.unit.isMovementDisabled()) {
			return false;
		}
		if (isFlyer()) {
			return true;
		}
		updateEntry(game, source);
		final float entryGoalX = this.entryX;
		final float entryGoalY = this.entryY;
		if (isStraightWalk(game, entryGoalX, entryGoalY)) {
			return false;
		}
		final Vector2 destination = ability.getDestination();
		// The detour is measured from this gate's destination, but it is compared with the unit's
		// own distance to the entry point.
		final double direct = this.unit.distance(entryGoalX, entryGoalY);
		for (final CUnit other : game.getUnits()) {
			if ((other == source) || other.isDead()) {
				continue;
			}
			final CAbilityWayGate otherAbility = CAbilityWayGate.getWayGateAbility(game, this.unit, other, true, false);
			if ((otherAbility == null) || (otherAbility.getDestination() == null)) {
				continue;
			}
			final Vector2 otherDestination = otherAbility.getDestination();
			final double through = distance(destination.x, destination.y, other.getX(), other.getY())
					+ distance(otherDestination.x, otherDestination.y, entryGoalX, entryGoalY);
			if (through < direct) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Picks the pathable cell centre nearest the gate as its entry point, searching
	 * outward ring by ring; keeps the gate's own position if none is found. The
	 * result is kept until a different gate is given.
	 */
	private void updateEntry(final CSimulation game, final CUnit source) {
		// Cached by gate identity; reset clears entryGate so a new order always recomputes it.
		if (this.entryGate == source) {
			return;
		}
		this.entryGate = source;
		final PathingGrid pathingGrid = game.getPathingGrid();
		final PathingGrid.MovementType movementType = this.unit.getMovementType();
		// Collision size is rounded down to whole cells. For example, 48 becomes 32 and 20 becomes
		// 0.
		final float gridCollisionSize = (float) Math.floor(this.unit.getUnitType().getCollisionSize() / CELL) * CELL;
		// Centre of the cell holding the gate. For example, x = 70 gives floor(70/32) = 2, so 64 +
		// 16 = 80.
		final float cellX = (float) Math.floor(source.getX() / CELL) * CELL + (CELL / 2f);
		final float cellY = (float) Math.floor(source.getY() / CELL) * CELL + (CELL / 2f);
		// Fallback used when no pathable cell lies within ENTRY_SEARCH_RINGS rings.
		this.entryX = source.getX();
		this.entryY = source.getY();
		double bestDistance = Double.MAX_VALUE;
		for (int ring = 0; ring <= ENTRY_SEARCH_RINGS; ring++) {
			// Every cell in a ring lies at least (ring - 1) cells from the gate, so once that
			// exceeds the best distance no closer cell remains. For example, with a best of 40,
			// ring 3 (64) stops the search.
			if (((ring - 1) * CELL) > bestDistance) {
				break;
			}
			for (int x = ring; x >= -ring; x--) {
				for (int y = ring; y >= -ring; y--) {
					// Only the ring's border is visited; ring 0 is the single centre cell.
					if ((Math.abs(x) != ring) && (Math.abs(y) != ring)) {
						continue;
					}
					final float candidateX = cellX + (x * CELL);
					final float candidateY = cellY + (y * CELL);
					final double candidateDistance = distance(candidateX, candidateY, source.getX(), source.getY());
					// Strict less-than keeps the first of equally distant cells in visiting order.
					if ((candidateDistance < bestDistance) && pathingGrid.contains(candidateX, candidateY)
							&& pathingGrid.isPathable(candidateX, candidateY, movementType, gridCollisionSize)) {
						bestDistance = candidateDistance;
						this.entryX = candidateX;
						this.entryY = candidateY;
					}
				}
			}
		}
	}

	@Override
	public boolean isWithinRange(final CSimulation game) {
		final CUnit source = this.target.visit(AbilityTargetVisitor.UNIT);
		if (source == null) {
			return false;
		}
		final CAbilityWayGate ability = CAbilityWayGate.getWayGateAbility(game, this.unit, source, true, true);
		if (ability == null) {
			return false;
		}
		if (isFlyer()) {
			// A flyer must reach the gate itself, within speed × 0.05; for example, speed 300
			// allows 15 units.
			return distance(this.unit.getX(), this.unit.getY(), source.getX(),
					source.getY()) <= (this.unit.getSpeed() * CTimer.STEP_TIME);
		}
		updateEntry(game, source);
		final double distanceToEntry = distance(this.unit.getX(), this.unit.getY(), this.entryX, this.entryY);
		final float castRange = ability.getCastRange();
		// Ground units are measured from the entry point, not from the gate, and the gate's
		// collision size is added to the cast range.
		return distanceToEntry <= (castRange + source.getUnitType().getCollisionSize());
	}

	public CBehavior reset(final CSimulation game, final CUnit goalGate) {
		this.goalGate = goalGate;
		this.returning = false;
		// Forces updateEntry to recompute instead of reusing an entry from an earlier order.
		this.entryGate = null;

		// Walk straight to the gate unless going through way gates is better.
		if (!leadsBackToGate(game, goalGate)) {
			return this.unit.getMoveBehavior().reset(851986,
					new AbilityPointTarget(goalGate.getX(), goalGate.getY()));
		}
		return super.reset(game, 851986, goalGate, this);
	}

	@Override
	public CBehavior update(final CSimulation simulation, final boolean handleUpdate) {
		final CUnit source = this.target.visit(AbilityTargetVisitor.UNIT);
		if (source != null) {
			final CAbilityWayGate ability = CAbilityWayGate.getWayGateAbility(simulation, this.unit, source, true, false);
			if ((ability != null) && ability.teleport(simulation, source, this.unit)) {
				// After the return gate only a walk to the goal gate remains, so at most one extra
				// gate is taken.
				if (this.returning) {
					return this.unit.getMoveBehavior().reset(851986,
							new AbilityPointTarget(this.goalGate.getX(), this.goalGate.getY()));
				}
				// A flyer is done once it has crossed; a ground unit may take a further way
				// gate back toward the goal gate.
				if (isFlyer()) {
					return this.unit.pollNextOrderBehavior(simulation);
				}
				final CUnit returnGate = findReturnGate(simulation);
				if (returnGate != null) {
					this.returning = true;
					return innerReset(simulation, returnGate);
				}
			}
		}
		// Reached when there is no target, no ability, a failed teleport, or no return gate worth
		// taking.
		return this.unit.pollNextOrderBehavior(simulation);
	}
}
