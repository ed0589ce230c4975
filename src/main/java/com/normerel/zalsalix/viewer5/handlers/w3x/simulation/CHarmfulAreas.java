package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorHoldPosition;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Tracks areas of danger and orders units standing in them to run out, and back
 * to where they were once the danger has passed.
 *
 * <p>
 * The subsystem keeps two things: a list of live areas, and a per-unit "escape"
 * state. When {@link #stepOut} finds the unit inside an armed area it orders the
 * unit to run away from the area's source. Once the unit is out and idle, it is
 * ordered back to the point it ran from.
 */
public class CHarmfulAreas {
	/** How far away from the danger a unit is told to walk to. */
	private static final float ESCAPE_DISTANCE = 700;
	/** How often an escaping unit re-reads its surroundings. */
	private static final int THINK_TICKS = CTimer.wholeSteps(1 / 3f);

	/** All areas currently armed or waiting to be armed, in add order. */
	private final List<Area> areas = new ArrayList<>();
	/** Units currently running out of an area or walking back. */
	private final Map<CUnit, Escape> escapes = new HashMap<>();
	/** The tick the map was last pruned of dead or removed units. */
	private int pruneTick = -1;

	/**
	 * Orders the unit to run in its escape direction; the direction and the home
	 * point are fixed on the first call of an escape.
	 */
	private void beginEscape(final CSimulation game, final CUnit unit, final Escape escape, final float directionX,
			final float directionY) {
		// Home point and direction are taken only on the first call of an escape, so a reissued
		// order keeps the same heading from wherever the unit now stands.
		if (!escape.escaping) {
			escape.escaping = true;
			escape.homeX = unit.getX();
			escape.homeY = unit.getY();
			// no usable direction: run the way the unit is facing
			float nx;
			float ny;
			final float distance = (float) StrictMath.hypot(directionX, directionY);
			// A vector shorter than one unit gives no reliable heading and could divide by nearly
			// zero.
			if (distance < 1) {
				nx = (float) StrictMath.cos(Math.toRadians(unit.getFacing()));
				ny = (float) StrictMath.sin(Math.toRadians(unit.getFacing()));
			}
			else {
				nx = directionX / distance;
				ny = directionY / distance;
			}
			escape.directionX = nx;
			escape.directionY = ny;
		}
		escape.stopped = false;
		// a unit with no speed cannot walk out; unless its movement is disabled, give it
		// its type's speed for the escape and restore the old one afterwards
		if (!escape.speedRaised && (unit.getSpeed() <= 0) && !unit.isMovementDisabled()
				&& (unit.getUnitType().getSpeed() > 0)) {
			escape.restoreSpeed = unit.getSpeed();
			escape.speedRaised = true;
			unit.setSpeed(unit.getUnitType().getSpeed());
		}
		// The target is recomputed from the current position each time. Example: from (0, 0) with
		// direction (0.6, 0.8) it is (420, 560).
		unit.order(game, 851986,
				new AbilityPointTarget(unit.getX() + (ESCAPE_DISTANCE * escape.directionX),
						unit.getY() + (ESCAPE_DISTANCE * escape.directionY)),
				true);
	}

	private static boolean isStunned(final CBehavior currentBehavior) {
		return (currentBehavior != null) && (currentBehavior.getHighlightOrderId() == 851973);
	}

	private static boolean isWalkingToCast(final CBehavior rangedBehavior) {
		return (rangedBehavior != null) && (rangedBehavior.getBehaviorCategory() == CBehaviorCategory.SPELL);
	}

	/**
	 * Starts an area of danger centered on the given point.
	 *
	 * @param radius   the radius around the point.
	 * @param delay    seconds before the area starts pushing units out.
	 * @param duration seconds the area stays active, counted from now.
	 * @param hurtOnly whether the area only pushes out units that have been hurt
	 *                 since it started.
	 */
	public Area add(final CSimulation game, final CUnit source, final float x, final float y, final float radius,
			final float delay, final float duration, final boolean hurtOnly) {
		return add(game, source, x, y, radius, delay, duration, hurtOnly, false);
	}

	/**
	 * Starts an area of danger centered on the given point.
	 *
	 * @param radius   the radius around the point.
	 * @param delay    seconds before the area starts pushing units out.
	 * @param duration seconds the area stays active, counted from now.
	 * @param hurtOnly whether the area only pushes out units that have been hurt
	 *                 since it started.
	 * @param stay     whether units are left standing in the area instead of being
	 *                 pushed out.
	 */
	public Area add(final CSimulation game, final CUnit source, final float x, final float y, final float radius,
			final float delay, final float duration, final boolean hurtOnly, final boolean stay) {
		final int currentTick = game.getGameTurnTick();
		// The area starts pushing one tick after the delay, while the end is counted from now, so
		// a delay as long as the duration gives an area that never pushes. Example: added at tick
		// 100 with a delay of 10 steps and a duration of 30 steps, it pushes from tick 111 and is
		// dropped at tick 130.
		final Area area = new Area(source, x, y, radius, currentTick + CTimer.wholeSteps(delay) + 1,
				currentTick + CTimer.wholeSteps(duration), hurtOnly, stay);
		this.areas.add(area);
		return area;
	}

	/**
	 * Starts an area of danger that pushes no unit out until it has been
	 * {@link #arm}ed.
	 */
	public Area addUnarmed(final CSimulation game, final CUnit source, final float x, final float y,
			final float radius, final float duration) {
		final Area area = add(game, source, x, y, radius, 0, duration, false);
		// not armed: push units only once it is explicitly armed
		area.hurtTick = Integer.MAX_VALUE;
		return area;
	}

	/**
	 * Arms an area; it pushes units out once the delay has passed.
	 */
	public void arm(final CSimulation game, final Area area, final float delay) {
		final int currentTick = game.getGameTurnTick();
		// Unlike add, no extra tick is added, and the end tick still counts from when the area was
		// added, so arming late shortens the window or leaves none.
		area.hurtTick = currentTick + CTimer.wholeSteps(delay);
	}

	/**
	 * Whether a live area of the given source covers the given unit right now.
	 */
	public boolean hurtsUnit(final CSimulation game, final CUnit unit, final CUnit source) {
		final int currentTick = game.getGameTurnTick();
		for (final Area area : this.areas) {
			// Unlike stepOut, this ignores hurtTick and stay, so an unarmed or delayed area
			// already counts here.
			if ((area.source == source) && (currentTick < area.endTick) && !source.isRemovedFromGame()
					&& !source.isDead()) {
				final double distance = StrictMath.hypot(unit.getX() - area.x, unit.getY() - area.y);
				// The unit counts as inside once its collision edge reaches the radius. Example:
				// radius 200, collision size 32, center distance 230 gives 198, so it is inside.
				if ((distance - unit.getUnitType().getCollisionSize()) <= area.radius) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Marks a unit that stopped while running out, so it is ordered out again on
	 * its next check.
	 */
	public void onStopped(final CUnit unit) {
		final Escape escape = this.escapes.get(unit);
		// Stops that happen during the walk-back are ignored.
		if ((escape != null) && escape.escaping && !escape.returning) {
			escape.stopped = true;
		}
	}

	/**
	 * Orders the unit to run away from the given source.
	 */
	public void runFrom(final CSimulation game, final CUnit unit, final CUnit source) {
		final int currentTick = game.getGameTurnTick();
		Escape escape = this.escapes.get(unit);
		if (escape == null) {
			escape = new Escape();
			this.escapes.put(unit, escape);
		}
		// Pushes back the next stepOut check of this unit by THINK_TICKS.
		escape.nextThinkTick = currentTick + THINK_TICKS;
		if (escape.returning) {
			// hit while walking back: start a new escape from where the unit stands now
			escape.returning = false;
			escape.escaping = false;
		}
		final CBehavior currentBehavior = unit.getCurrentBehavior();
		if (escape.escaping && !escape.stopped && (currentBehavior != null)
				&& (currentBehavior.getBehaviorCategory() == CBehaviorCategory.MOVEMENT)) {
			// already running out: keep going
			return;
		}
		beginEscape(game, unit, escape, unit.getX() - source.getX(), unit.getY() - source.getY());
	}

	/**
	 * Orders the unit out of an armed area it stands in, or back to where it ran
	 * from once it is out of danger.
	 */
	public void stepOut(final CSimulation game, final CUnit unit) {
		if (this.areas.isEmpty() && this.escapes.isEmpty()) {
			return;
		}
		final int currentTick = game.getGameTurnTick();
		// stepOut runs once per unit, so pruneTick limits the sweep to once per tick. It only runs
		// while there are no areas, and without it dead or removed units would stay as keys.
		if (this.areas.isEmpty() && (currentTick != this.pruneTick)) {
			this.pruneTick = currentTick;
			this.escapes.keySet().removeIf(escaping -> escaping.isDead() || escaping.isRemovedFromGame());
		}
		final Escape recorded = this.escapes.get(unit);
		// an escaping unit is only re-evaluated every THINK_TICKS
		if ((recorded != null) && (currentTick < recorded.nextThinkTick)) {
			return;
		}
		// drop expired areas and find the first armed area that covers the unit
		Area nearestArea = null;
		for (final Iterator<Area> iterator = this.areas.iterator(); iterator.hasNext();) {
			final Area area = iterator.next();
			// Expired areas are removed before the other checks, so the whole list is pruned even
			// after a covering area has been found.
			if ((currentTick >= area.endTick) || area.source.isRemovedFromGame() || area.source.isDead()) {
				iterator.remove();
				continue;
			}
			// Only the first covering area in add order is used, and it gives the escape
			// direction.
			if ((currentTick < area.hurtTick) || (nearestArea != null) || area.stay) {
				continue;
			}
			if (area.hurtOnly && (unit.aggro.lastHurtTick < area.firstHurtTick)) {
				// only units hurt since the area started are pushed out
				continue;
			}
			final double distance = StrictMath.hypot(unit.getX() - area.x, unit.getY() - area.y);
			if ((distance - unit.getUnitType().getCollisionSize()) <= area.radius) {
				nearestArea = area;
			}
		}
		final CBehavior currentBehavior = unit.getCurrentBehavior();
		// Checked after the loop so that expired areas are still pruned for stunned units.
		if (isStunned(currentBehavior)) {
			// stunned units are left alone
			return;
		}
		final boolean idle = (currentBehavior == null)
				|| (currentBehavior.getBehaviorCategory() == CBehaviorCategory.IDLE);
		if (nearestArea != null) {
			// units casting, building, attacking or holding position are not ordered away
			if (currentBehavior != null) {
				final CBehaviorCategory category = currentBehavior.getBehaviorCategory();
				if ((category == CBehaviorCategory.SPELL) || (category == CBehaviorCategory.BUILD)
						|| (category == CBehaviorCategory.ATTACK)) {
					return;
				}
				if (currentBehavior instanceof CBehaviorHoldPosition) {
					return;
				}
				// nor units walking into range to attack or to cast
				if ((currentBehavior == unit.moveBehavior) && ((unit.moveBehavior.getRangedBehavior()
						instanceof CBehaviorAttack) || isWalkingToCast(unit.moveBehavior.getRangedBehavior()))) {
					return;
				}
			}
			// a unit walking back is only pushed out again once it was hurt after the
			// walk-back was ordered
			if ((recorded == null) || !recorded.returning || (unit.aggro.lastHurtTick >= recorded.returnTick)) {
				final Escape escape = (recorded != null) ? recorded : new Escape();
				this.escapes.put(unit, escape);
				escape.nextThinkTick = currentTick + THINK_TICKS;
				if (escape.returning) {
					// hit while walking back: start a new escape from where the unit stands now
					escape.returning = false;
					escape.escaping = false;
				}
				// already running out and not stopped: do not reissue the order
				if (escape.escaping && !escape.stopped && (currentBehavior != null)
						&& (currentBehavior.getBehaviorCategory() == CBehaviorCategory.MOVEMENT)) {
					return;
				}
				// run away from the source; a unit that is the source itself runs toward
				// the area's center offset instead
				float directionX = (unit.getX() - nearestArea.source.getX());
				float directionY = (unit.getY() - nearestArea.source.getY());
				// If the unit is at the center, the vector is under one unit and beginEscape falls
				// back to the unit's facing.
				if (nearestArea.source == unit) {
					directionX = nearestArea.x - unit.getX();
					directionY = nearestArea.y - unit.getY();
				}
				beginEscape(game, unit, escape, directionX, directionY);
				return;
			}
			// Still walking back and not hurt since, so it is left alone.
			return;
		}
		if (recorded == null) {
			return;
		}
		// The entry stays with escaping and stopped set, so this unit gets no walk-back.
		if (recorded.escaping && !recorded.returning && idle && recorded.stopped) {
			// stopped while running out: only give its old speed back
			if (recorded.speedRaised) {
				recorded.speedRaised = false;
				unit.setSpeed(recorded.restoreSpeed);
			}
			return;
		}
		// returnTick lets stepOut push the unit out again only if it is hurt after this tick.
		if (recorded.escaping && !recorded.returning && idle) {
			// safe and idle: walk back to where it ran from
			recorded.returning = true;
			recorded.returnTick = currentTick;
			unit.order(game, 851983, new AbilityPointTarget(recorded.homeX, recorded.homeY), true);
			return;
		}
		// Dropping the entry means the next hit starts a fresh escape with a new home point.
		if (!recorded.escaping || (currentBehavior == null)
				|| (currentBehavior.getBehaviorCategory() != CBehaviorCategory.MOVEMENT)) {
			// no longer on its way anywhere: the escape is over
			if (recorded.speedRaised) {
				unit.setSpeed(recorded.restoreSpeed);
			}
			this.escapes.remove(unit);
		}
	}

	/**
	 * Defaults to an area that pushes out every unit, hurt or not.
	 */
	public Area add(final CSimulation game, final CUnit source, final float x, final float y, final float radius,
			final float delay, final float duration) {
		return add(game, source, x, y, radius, delay, duration, false);
	}

	/**
	 * A unit running out of an area or walking back to where it ran from.
	 */
	private static final class Escape {
		/** The point the unit ran from and returns to. */
		private float homeX;
		private float homeY;
		/** The unit's speed before the escape raised it. */
		private int restoreSpeed = -1;
		/** Run-off direction: normalized and fixed when the escape starts. */
		private float directionX;
		private float directionY;
		/** Whether the unit has started running out. */
		private boolean escaping;
		/** Whether the unit stopped while running out. */
		private boolean stopped;
		/** Whether the unit has been ordered back to its home point. */
		private boolean returning;
		/** Whether the escape raised the unit's speed. */
		private boolean speedRaised;
		/** The tick the walk-back was ordered. */
		private int returnTick;
		/** The next tick this unit reconsiders. */
		private int nextThinkTick;
	}

	/**
	 * A circular area that units are ordered out of.
	 */
	public static final class Area {
		private final CUnit source;
		private final float x;
		private final float y;
		private final float radius;
		/**
		 * The first tick the area pushes units out of itself; stays at
		 * {@link Integer#MAX_VALUE} for an unarmed area until it is armed.
		 */
		private int hurtTick;
		/** One tick before the initial {@link #hurtTick}. */
		private final int firstHurtTick;
		/** The tick from which the area no longer counts. */
		private final int endTick;
		/** Whether the area only pushes out units hurt since it started. */
		private final boolean hurtOnly;
		/** Whether the area never pushes units out. */
		private final boolean stay;

		private Area(final CUnit source, final float x, final float y, final float radius, final int hurtTick,
				final int endTick, final boolean hurtOnly, final boolean stay) {
			this.source = source;
			this.x = x;
			this.y = y;
			this.radius = radius;
			this.hurtTick = hurtTick;
			// For the example above this is tick 110, so a unit hurt at tick 110 or later passes
			// the hurtOnly check.
			this.firstHurtTick = hurtTick - 1;
			this.endTick = endTick;
			this.hurtOnly = hurtOnly;
			this.stay = stay;
		}
	}
}
