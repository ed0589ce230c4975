/*
 * A timed negative buff that, while on a unit, lowers its percentage move speed and its attack
 * speed, and adds a pre-damage listener that can turn a hit into a miss. The constructor builds
 * the two stat debuffs and the listener once. onBuffAdd registers those same objects on the unit,
 * and onBuffRemove unregisters them, so add and remove must keep using these instances. isHazed
 * lets other code test whether a unit carries any such buff.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.brewmaster;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffTimed;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners.CUnitAttackEffectListenerStacking;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners.CUnitAttackPreDamageListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners.CUnitAttackPreDamageListenerPriority;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.NonStackingStatBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.NonStackingStatBuffType;

public class CBuffDrunkenHaze extends CBuffTimed {
	/**
	 * Both stat debuffs are built under this one stacking key.
	 */
	private static final String STACKING_KEY = "drunkenHaze";
	private final float missChance;
	private final NonStackingStatBuff moveSpeedDebuff;
	private final NonStackingStatBuff attackSpeedDebuff;
	private final CUnitAttackPreDamageListener missListener;

	public CBuffDrunkenHaze(final int handleId, final War3ID alias, final float duration, final float missChance,
			final float moveSpeedReduction, final float attackSpeedReduction) {
		super(handleId, alias, alias, duration);
		this.missChance = missChance;
		// The reductions are negated, so a positive configured value lowers the stat: a
		// moveSpeedReduction of 0.5 becomes a -0.5 percentage-type change.
		this.moveSpeedDebuff = new NonStackingStatBuff(NonStackingStatBuffType.MVSPDPCT, STACKING_KEY,
				-moveSpeedReduction);
		this.attackSpeedDebuff = new NonStackingStatBuff(NonStackingStatBuffType.ATKSPD, STACKING_KEY,
				-attackSpeedReduction);
		// Each call draws a fresh float from the simulation's seeded random and flags a miss when
		// it is below missChance. With missChance 0.25, a draw of 0.1 misses and a draw of 0.3
		// lets the hit through.
		this.missListener = (simulation, attacker, target, impactLocation, attack, settings, damageResult) -> {
			if (simulation.getSeededRandom().nextFloat() < this.missChance) {
				damageResult.setMiss(true);
				return new CUnitAttackEffectListenerStacking(false, true);
			}
			return new CUnitAttackEffectListenerStacking();
		};
	}

	@Override
	protected void onBuffAdd(final CSimulation game, final CUnit unit) {
		unit.addNonStackingStatBuff(game, this.moveSpeedDebuff);
		unit.addNonStackingStatBuff(game, this.attackSpeedDebuff);
		unit.addPreDamageListener(CUnitAttackPreDamageListenerPriority.ACCURACY, this.missListener);
	}

	@Override
	protected void onBuffRemove(final CSimulation game, final CUnit unit) {
		// Removal passes the exact objects that were added in onBuffAdd.
		unit.removeNonStackingStatBuff(game, this.moveSpeedDebuff);
		unit.removeNonStackingStatBuff(game, this.attackSpeedDebuff);
		// This uses the same ACCURACY priority as the add; the listener is removed under that
		// priority.
		unit.removePreDamageListener(CUnitAttackPreDamageListenerPriority.ACCURACY, this.missListener);
	}

	@Override
	public boolean isTimedLifeBar() {
		return false;
	}

	@Override
	public boolean isPositive() {
		return false;
	}

	@Override
	public boolean isDispellable() {
		return true;
	}

	@Override
	public boolean isMagic() {
		return true;
	}

	/**
	 * Returns true at the first ability that is an instance of this class or a subclass. It
	 * returns false when no ability matches, including when the unit has no abilities.
	 */
	public static boolean isHazed(final CUnit unit) {
		for (final CAbility ability : unit.getAbilities()) {
			if (ability instanceof CBuffDrunkenHaze) {
				return true;
			}
		}
		return false;
	}
}
