/*
 * Applies a negative, dispellable magic fire damage-over-time effect on top of the timed-buff
 * base. onBuffAdd schedules the first burn for the current game tick and fixes the burn count from
 * the maximum duration. Each onTick burns whenever the game tick reaches the schedule, then defers
 * to the base tick.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.human.bloodmage.phoenix;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffTimed;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CSpellDamageFlags;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CWeaponSoundTypeJass;

/**
 * Phoenix Fire damage over time: burns the unit for damagePerSecond once per
 * burn interval, starting when the buff is added, for the buff's duration.
 */
public class CBuffPhoenixFire extends CBuffTimed {

	private static final float BURN_INTERVAL = 1.0f;
	private static final CSpellDamageFlags DAMAGE_FLAGS = new CSpellDamageFlags();

	private final float damagePerSecond;
	private final CUnit source;
	private int nextBurnTick;
	/**
	 * Caps total burns at the count set in onBuffAdd, whatever the tick schedule allows.
	 */
	private int burnsLeft;

	private static int ticks(final float seconds) {
		// Converts seconds to whole simulation steps, rounded to nearest.
		return StrictMath.round(seconds / CTimer.STEP_TIME);
	}

	public CBuffPhoenixFire(final int handleId, final War3ID typeId, final float duration, final CUnit source,
			final float damagePerSecond) {
		super(handleId, typeId, typeId, duration);
		this.source = source;
		this.damagePerSecond = damagePerSecond;
	}

	@Override
	public boolean isTimedLifeBar() {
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

	@Override
	public boolean isPositive() {
		return false;
	}

	@Override
	public void onBuffAdd(final CSimulation simulation, final CUnit unit) {
		this.nextBurnTick = simulation.getGameTurnTick();
		// A duration of 5.5 gives round(5.5) = 6 burns, and any duration under 0.5 still gets one
		// burn.
		this.burnsLeft = Math.max(1, StrictMath.round(getDurationMax() / BURN_INTERVAL));
	}

	@Override
	public void onBuffRemove(final CSimulation simulation, final CUnit unit) {
	}

	@Override
	public void onTick(final CSimulation simulation, final CUnit unit) {
		// With no damage or no burns left, only the base tick runs.
		if (this.damagePerSecond > 0 && this.burnsLeft > 0) {
			final int tickNow = simulation.getGameTurnTick();
			if (tickNow >= this.nextBurnTick) {
				// Advances from the scheduled tick rather than tickNow, so a late tick does not
				// push back later burns.
				this.nextBurnTick += ticks(BURN_INTERVAL);
				this.burnsLeft--;
				unit.damage(simulation, this.source, DAMAGE_FLAGS, CAttackType.SPELLS, CDamageType.FIRE,
						CWeaponSoundTypeJass.WHOKNOWS.name(), this.damagePerSecond * BURN_INTERVAL);
				// If this burn killed the unit, the base tick is skipped.
				if (unit.isDead()) {
					return;
				}
			}
		}
		super.onTick(simulation, unit);
	}
}
