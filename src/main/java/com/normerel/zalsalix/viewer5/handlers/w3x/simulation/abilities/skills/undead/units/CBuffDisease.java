/*
 * Applies a dispellable, negative damage-over-time buff. It tracks its own expiry tick and
 * next-damage tick against the game turn counter, not the base class timer. onBuffAdd sets both
 * ticks, and onTick deals non-lethal spell damage once per second until expiry removes the buff.
 * refresh lets a repeat application restart the duration and keep the stronger damage rate.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.undead.units;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffTimed;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CSpellDamageFlags;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CWeaponSoundTypeJass;

public class CBuffDisease extends CBuffTimed {
	/**
	 * The number of simulation steps in one second, used as the spacing between damage ticks.
	 */
	private static final int TICKS_PER_SECOND = CTimer.wholeSteps(1);
	private static final CSpellDamageFlags DAMAGE_FLAGS;
	static {
		DAMAGE_FLAGS = new CSpellDamageFlags();
		// The damage is non-lethal, so disease on its own is not meant to kill the unit.
		DAMAGE_FLAGS.setNonlethal(true);
	}

	private final float duration;
	private CUnit source;
	private float damagePerSecond;
	private int nextDamageTick;
	private int expireTick;

	public CBuffDisease(final int handleId, final War3ID alias, final float duration, final CUnit source,
			final float damagePerSecond) {
		super(handleId, alias, alias, duration);
		this.duration = duration;
		this.source = source;
		this.damagePerSecond = damagePerSecond;
	}

	@Override
	public float getDurationRemaining(final CSimulation game, final CUnit caster) {
		// Reports the time left from expireTick, so a refresh shows the extended time. The result
		// is clamped at 0 once the tick has passed.
		final int timeRemaining = this.expireTick - game.getGameTurnTick();
		return Math.max(0, timeRemaining) * CTimer.STEP_TIME;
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
	public void onBuffAdd(final CSimulation game, final CUnit caster) {
		this.expireTick = game.getGameTurnTick() + CTimer.wholeSteps(this.duration);
		this.nextDamageTick = game.getGameTurnTick() + TICKS_PER_SECOND;
	}

	@Override
	public void onBuffRemove(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onTick(final CSimulation game, final CUnit cUnit) {
		final int currentTick = game.getGameTurnTick();
		// Expiry is checked before damage, so no damage is dealt on the tick the buff expires.
		if (currentTick >= this.expireTick) {
			cUnit.remove(game, this);
		}
		else if (currentTick >= this.nextDamageTick) {
			// Advances from the previous due tick rather than the current one, which keeps the
			// once-per-second cadence even when a step runs late.
			this.nextDamageTick += TICKS_PER_SECOND;
			// Units at 1 life or less are skipped, which matches the non-lethal flags and avoids
			// damage events that could not lower life.
			if (cUnit.getLife() > 1) {
				cUnit.damage(game, this.source, DAMAGE_FLAGS, CAttackType.SPELLS, CDamageType.DISEASE,
						CWeaponSoundTypeJass.WHOKNOWS.name(), this.damagePerSecond);
			}
		}
	}

	public void refresh(final CSimulation game, final CUnit caster, final float damagePerSecond) {
		this.source = caster;
		// Keeps the higher rate: a buff at 4 damage per second refreshed with 3 stays at 4. The
		// damage source always becomes the new caster. nextDamageTick is left alone, so the damage
		// cadence is not reset.
		this.damagePerSecond = Math.max(this.damagePerSecond, damagePerSecond);
		final int currentTick = game.getGameTurnTick();
		this.expireTick = currentTick + CTimer.wholeSteps(this.duration);
	}

}
