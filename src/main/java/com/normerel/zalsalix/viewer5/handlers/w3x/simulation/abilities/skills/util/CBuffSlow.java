/*
 * Applies two negative non-stacking stat entries, one for attack speed and one for movement speed
 * percentage, when the buff is added, and removes the same two objects when it ends. isPositive
 * reports it as harmful.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.NonStackingStatBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.NonStackingStatBuffType;

/**
 * Slows the unit's attacks and movement by shares of them for the buff's duration. Slows do not
 * stack: of several, the strongest counts.
 */
public class CBuffSlow extends CBuffTimed {
	/**
	 * Both entries carry this key, so the unit weighs them against other entries under the same
	 * key.
	 */
	private static final String STACKING_KEY = "slow";
	private final NonStackingStatBuff attackSpeedDebuff;
	private final NonStackingStatBuff moveSpeedDebuff;

	public CBuffSlow(final int handleId, final War3ID alias, final float duration, final float attackSlow,
			final float moveSlow) {
		super(handleId, alias, alias, duration);
		// Callers pass the slow amounts as positive numbers, and they are negated here: 0.25
		// becomes a -0.25 entry.
		this.attackSpeedDebuff = new NonStackingStatBuff(NonStackingStatBuffType.ATKSPD, STACKING_KEY, -attackSlow);
		this.moveSpeedDebuff = new NonStackingStatBuff(NonStackingStatBuffType.MVSPDPCT, STACKING_KEY, -moveSlow);
	}

	@Override
	protected void onBuffAdd(final CSimulation game, final CUnit unit) {
		unit.addNonStackingStatBuff(game, this.attackSpeedDebuff);
		unit.addNonStackingStatBuff(game, this.moveSpeedDebuff);
	}

	@Override
	protected void onBuffRemove(final CSimulation game, final CUnit unit) {
		// The instances made in the constructor are the ones removed, so every add in onBuffAdd
		// has a matching remove here.
		unit.removeNonStackingStatBuff(game, this.attackSpeedDebuff);
		unit.removeNonStackingStatBuff(game, this.moveSpeedDebuff);
	}

	@Override
	public boolean isTimedLifeBar() {
		return false;
	}

	@Override
	public boolean isPositive() {
		return false;
	}
}
