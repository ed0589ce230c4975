/*
 * Keeps a hero ability, simulation, unit, index and kind byte, and when run passes the first four
 * to one of three static CAbilityHero methods chosen by kind.
 */
package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.hero.CAbilityHero;

/**
 * A deferred call into {@code CAbilityHero}, chosen by {@link #kind}.
 */
public final class HeroTask implements Runnable {
	/**
	 * Stored as Object although the constructor takes typed arguments; run casts each back to that
	 * type.
	 */
	public final Object hero;
	public final byte kind;
	public final Object simulation;
	public final Object unit;
	public final int index;

	public HeroTask(CAbilityHero hero, CSimulation simulation, CUnit unit, int index, byte kind) {
		this.kind = kind;
		this.hero = hero;
		this.simulation = simulation;
		this.unit = unit;
		this.index = index;
	}

	@Override
	public final void run() {
		switch (kind) {
		case 1:
			CAbilityHero.$r8$lambda$RxemGAQCCrvo5fCr69Uk9rzw49Q((CAbilityHero) hero, (CSimulation) simulation, (CUnit) unit, index);
			return;
		case 2:
			CAbilityHero.$r8$lambda$sIINgKiWJCmpJvU3jDHRaZmsKMA((CAbilityHero) hero, (CSimulation) simulation, (CUnit) unit, index);
			return;
		// Every kind other than 1 or 2, including 0 and negative values, takes this branch.
		default:
			CAbilityHero.$r8$lambda$8lb3cAcZLBEI34vM_LsG2C7e73M((CAbilityHero) hero, (CSimulation) simulation, (CUnit) unit, index);
			return;
		}
	}
}
