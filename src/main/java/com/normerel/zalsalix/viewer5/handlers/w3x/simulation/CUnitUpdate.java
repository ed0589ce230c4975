/*
 * Static helpers that a unit's turn calls for its night sleep and its regeneration. Natural sleep
 * is a SLEEPING state buff held in unit.acquisition.naturalSleep, and that field being non-null is
 * what marks the unit as asleep. updateNightSleep and wakeFromNaturalSleep are the only paths that
 * add or remove it, and each recomputes the SLEEPING state right after. regenerate adds one step's
 * worth of life and mana, asking regainsTypeLife whether the type's own life rate counts this
 * turn.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.hero.CAbilityHero;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.StateModBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.StateModBuffType;

/**
 * Per-turn chores of a unit beside its behavior.
 */
final class CUnitUpdate {
	/**
	 * Only static methods here, so the class is never instantiated.
	 */
	private CUnitUpdate() {
	}

	/** A hit wakes a unit that sleeps the night through. */
	static void wakeByHit(final CUnit unit, final CSimulation simulation) {
		wakeFromNaturalSleep(unit, simulation);
	}

	/**
	 * A unit that may sleep falls asleep at night, as creeps do, and wakes when it may not or when
	 * it is day.
	 */
	static void updateNightSleep(final CUnit unit, final CSimulation simulation) {
		// Any one of these ends sleep; wakeFromNaturalSleep returns at once when the unit is not
		// asleep, so calling it every turn costs little.
		if (!unit.acquisition.canSleep || !simulation.isNight() || unit.isDead()) {
			wakeFromNaturalSleep(unit, simulation);
		}
		else if (unit.acquisition.naturalSleep == null) {
			unit.acquisition.naturalSleep = new StateModBuff(StateModBuffType.SLEEPING, 1);
			unit.addStateModBuff(unit.acquisition.naturalSleep);
			// Recomputing after adding makes the sleep take hold in the same turn.
			unit.computeUnitState(simulation, StateModBuffType.SLEEPING);
		}
	}

	/** A creep that sleeps the night through wakes up: its sleep and the sleep's effect end. */
	static void wakeFromNaturalSleep(final CUnit unit, final CSimulation simulation) {
		final StateModBuff naturalSleep = unit.acquisition.naturalSleep;
		if (naturalSleep == null) {
			return;
		}
		unit.acquisition.naturalSleep = null;
		unit.removeStateModBuff(naturalSleep);
		unit.computeUnitState(simulation, StateModBuffType.SLEEPING);
		// A sleeping unit may have no sleep effect, so it is removed only when present.
		if (unit.acquisition.naturalSleepEffect != null) {
			unit.acquisition.naturalSleepEffect.remove();
			unit.acquisition.naturalSleepEffect = null;
		}
		// The wake turn is stored on every wake, whether by day, by a hit or by losing the ability
		// to sleep.
		unit.acquisition.lastWakeTick = simulation.getGameTurnTick();
	}

	/**
	 * A turn's regeneration, at the unit's rates per second, up to its maxima. The life that its
	 * type gives comes by the type's regen type (always, by night, by day, or on blight); the
	 * script's bonuses and a hero's strength and intelligence count at all times. A building under
	 * construction gains its life from the work instead.
	 */
	static void regenerate(final CUnit unit, final CSimulation simulation) {
		final CGameplayConstants constants = simulation.getGameplayConstants();
		final CAbilityHero hero = unit.getHeroData();
		// For example, a bonus of 0.5 plus a type rate of 2 with regen type NIGHT gives 2.5 at
		// night and 0.5 by day.
		float lifeRegen = unit.getLifeRegenBonus()
				+ (regainsTypeLife(unit, simulation) ? unit.getUnitType().getLifeRegen() : 0);
		float manaRegen = unit.getManaRegen() + unit.getManaRegenBonus();
		if (hero != null) {
			lifeRegen += hero.getStrength().getCurrent() * constants.getStrRegenBonus();
			manaRegen += hero.getIntelligence().getCurrent() * constants.getIntRegenBonus();
		}
		// Rates are per second, so one turn adds rate times STEP_TIME, capped at the maximum; a
		// building under construction skips this branch.
		if ((lifeRegen > 0) && (unit.getLife() < unit.getMaximumLife()) && !unit.isConstructing()) {
			unit.setLife(simulation,
					Math.min(unit.getMaximumLife(), unit.getLife() + (lifeRegen * CTimer.STEP_TIME)));
		}
		if ((manaRegen > 0) && (unit.getMana() < unit.getMaximumMana())) {
			unit.setMana(Math.min(unit.getMaximumMana(), unit.getMana() + (manaRegen * CTimer.STEP_TIME)));
		}
	}

	private static boolean regainsTypeLife(final CUnit unit, final CSimulation simulation) {
		switch (unit.getUnitType().getRegenType()) {
		case ALWAYS:
			return true;
		case NIGHT:
			return simulation.isNight();
		case DAY:
			return simulation.isDay();
		case BLIGHT:
			final PathingGrid grid = simulation.getPathingGrid();
			// Without a pathing grid, blight cannot be checked and the type's life is not
			// regained.
			return (grid != null) && PathingGrid.PathingFlags
					.isPathingFlag(grid.getTerrainPathing(unit.getX(), unit.getY()), PathingGrid.PathingFlags.BLIGHTED);
		// Any other regen type never grants the type's life.
		default:
			return false;
		}
	}
}
