package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.StateModBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.StateModBuffType;

/**
 * Per-turn chores of a unit beside its behavior.
 */
final class CUnitUpdate {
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
		if (!unit.acquisition.canSleep || !simulation.isNight() || unit.isDead()) {
			wakeFromNaturalSleep(unit, simulation);
		}
		else if (unit.acquisition.naturalSleep == null) {
			unit.acquisition.naturalSleep = new StateModBuff(StateModBuffType.SLEEPING, 1);
			unit.addStateModBuff(unit.acquisition.naturalSleep);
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
		if (unit.acquisition.naturalSleepEffect != null) {
			unit.acquisition.naturalSleepEffect.remove();
			unit.acquisition.naturalSleepEffect = null;
		}
		unit.acquisition.lastWakeTick = simulation.getGameTurnTick();
	}
}
