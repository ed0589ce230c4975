/*
 * Implements a harmful buff that lowers a unit's armor, movement speed and attack speed and deals
 * repeated acid spell damage from a stored source unit. onBuffAdd applies the three stat penalties
 * and sets up the damage schedule from the current game tick and the buff's maximum duration.
 * onTick deals any damage that is due and then passes control to the timed-buff ticking.
 * onBuffRemove takes the three penalties off again. The static lookup finds an existing instance
 * on a unit.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.alchemist;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffTimed;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CSpellDamageFlags;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CWeaponSoundTypeJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.NonStackingStatBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.NonStackingStatBuffType;

/**
 * Acid Bomb debuff applied to a unit: deals {@code damagePerInterval} every
 * {@code interval} seconds for the full duration, plus non-stacking stat
 * reductions (armor/movement speed/attack speed)
 */
public class CBuffAcidBomb extends CBuffTimed {
	/**
	 * Shared stacking key given to each of the three stat debuffs this buff creates.
	 */
	private static final String STACKING_KEY = "acidBomb";
	private static final CSpellDamageFlags DAMAGE_FLAGS = new CSpellDamageFlags();
	private final CUnit source;
	private final float damagePerInterval;
	private final float interval;
	private final NonStackingStatBuff armorDebuff;
	private final NonStackingStatBuff moveSpeedDebuff;
	private final NonStackingStatBuff attackSpeedDebuff;
	private int damagesLeft;
	private int nextDamageTick;

	public CBuffAcidBomb(final int handleId, final War3ID alias, final float duration, final CUnit source,
			final float damagePerInterval, final float interval, final float armorReduction,
			final float moveSpeedReduction, final float attackSpeedReduction) {
		super(handleId, alias, alias, duration);
		this.source = source;
		this.damagePerInterval = damagePerInterval;
		this.interval = interval;
		// Configured reductions are negated, so a positive setting lowers the stat; for example,
		// an armorReduction of 3 becomes a DEF value of -3.
		this.armorDebuff = new NonStackingStatBuff(NonStackingStatBuffType.DEF, STACKING_KEY, -armorReduction);
		this.moveSpeedDebuff = new NonStackingStatBuff(NonStackingStatBuffType.MVSPDPCT, STACKING_KEY,
				-moveSpeedReduction);
		this.attackSpeedDebuff = new NonStackingStatBuff(NonStackingStatBuffType.ATKSPD, STACKING_KEY,
				-attackSpeedReduction);
	}

	/**
	 * Scans the unit's abilities and returns the first Acid Bomb buff it finds, or null when the
	 * unit has none.
	 */
	public static CBuffAcidBomb of(final CUnit unit) {
		for (final CAbility ability : unit.getAbilities()) {
			if (ability instanceof CBuffAcidBomb) {
				return (CBuffAcidBomb) ability;
			}
		}
		return null;
	}

	/**
	 * Converts seconds to whole simulation steps, rounded and never below 1; for example, a ratio
	 * of 0.3 steps rounds to 0 and is raised to 1, so the schedule always moves forward.
	 */
	private static int ticks(final float seconds) {
		return Math.max(1, StrictMath.round(seconds / CTimer.STEP_TIME));
	}

	@Override
	public boolean isDispellable() {
		return true;
	}

	@Override
	public boolean isMagic() {
		return true;
	}

	@Override
	public boolean isPositive() {
		return false;
	}

	@Override
	public boolean isTimedLifeBar() {
		return false;
	}

	@Override
	public void onBuffAdd(final CSimulation game, final CUnit unit) {
		unit.addNonStackingStatBuff(game, this.armorDebuff);
		unit.addNonStackingStatBuff(game, this.moveSpeedDebuff);
		unit.addNonStackingStatBuff(game, this.attackSpeedDebuff);
		// The first damage is due on the same tick the buff is added, because onTick checks with
		// >= against this value.
		this.nextDamageTick = game.getGameTurnTick();
		// Sets how many hits the buff deals: the maximum duration divided by the interval,
		// rounded, with a minimum of 1. For example, a duration of 15 and an interval of 1 gives
		// 15 hits, and a duration of 0.4 with an interval of 1 rounds to 0 and becomes 1.
		this.damagesLeft = Math.max(1, StrictMath.round(getDurationMax() / this.interval));
	}

	@Override
	public void onBuffRemove(final CSimulation game, final CUnit unit) {
		unit.removeNonStackingStatBuff(game, this.armorDebuff);
		unit.removeNonStackingStatBuff(game, this.moveSpeedDebuff);
		unit.removeNonStackingStatBuff(game, this.attackSpeedDebuff);
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
		// Damage is skipped when the damage value is not positive or no hits remain, but the timed
		// ticking below still runs.
		if ((this.damagePerInterval > 0) && (this.damagesLeft > 0)) {
			final int tick = game.getGameTurnTick();
			if (tick >= this.nextDamageTick) {
				// The next due tick is advanced from the previous due tick rather than the current
				// one, so a late tick does not shift later hits.
				this.nextDamageTick = this.nextDamageTick + ticks(this.interval);
				this.damagesLeft--;
				unit.damage(game, this.source, DAMAGE_FLAGS, CAttackType.SPELLS, CDamageType.ACID,
						CWeaponSoundTypeJass.WHOKNOWS.name(), this.damagePerInterval);
				// If the hit killed the unit, this returns before super.onTick, so no further
				// timed processing runs for the dead unit.
				if (unit.isDead()) {
					return;
				}
			}
		}
		super.onTick(game, unit);
	}
}
