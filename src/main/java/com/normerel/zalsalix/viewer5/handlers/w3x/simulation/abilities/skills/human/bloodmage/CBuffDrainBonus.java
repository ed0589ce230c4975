package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.human.bloodmage;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffTimed;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CDamageFlags;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners.CUnitAttackFinalDamageTakenModificationListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;

/**
 * Banks life and mana drained past the caster's maximums. Banked amounts are
 * released whenever the caster drops below its maximums, banked life absorbs
 * incoming damage, and once the channel ends both pools decay until empty,
 * after which the buff removes itself.
 */
public class CBuffDrainBonus extends CBuffTimed implements CUnitAttackFinalDamageTakenModificationListener {
	private float manaBonus;
	private float lifeBonus;
	private float manaFactor;
	private float lifeFactor;
	private float manaDecay;
	private float lifeDecay;
	/**
	 * While set, banked amounts do not decay.
	 */
	private boolean channeling;

	public CBuffDrainBonus(final int handleId, final War3ID alias) {
		super(handleId, alias, alias, 0);
	}

	/**
	 * The contains check makes a repeat call after removal do nothing.
	 */
	private void removeIfSpent(final CSimulation game, final CUnit unit) {
		if ((this.manaBonus <= 0) && (this.lifeBonus <= 0) && unit.getAbilities().contains(this)) {
			unit.remove(game, this);
		}
	}

	/** Banks mana; overflow past the manaFactor × maxMana cap is dropped. */
	public void addMana(final CUnit unit, final float bonus) {
		// The cap follows the current factor and maximum. A factor of 0 banks nothing, and a bank
		// above a lowered cap is cut down on the next add. For example, factor 0.5 with 300 max
		// mana stops the bank at 150.
		this.manaBonus = Math.min(this.manaBonus + bonus, this.manaFactor * unit.getMaximumMana());
	}

	/** Banks life; overflow past the lifeFactor × maxLife cap is dropped. */
	public void addLife(final CUnit unit, final float bonus) {
		this.lifeBonus = Math.min(this.lifeBonus + bonus, this.lifeFactor * unit.getMaximumLife());
	}

	/**
	 * Lets the banked amounts decay via {@link #onTick}; the buff removes itself
	 * once both are empty.
	 */
	public void endChannel(final CSimulation game, final CUnit unit) {
		this.channeling = false;
		removeIfSpent(game, unit);
	}

	@Override
	public boolean isTimedLifeBar() {
		return false;
	}

	@Override
	public void onBuffAdd(final CSimulation game, final CUnit unit) {
		unit.addFinalDamageTakenModificationListener(this);
	}

	@Override
	public void onBuffRemove(final CSimulation game, final CUnit unit) {
		unit.removeFinalDamageTakenModificationListener(this);
	}

	/**
	 * Banked life absorbs incoming damage first.
	 */
	@Override
	public float onDamage(final CSimulation simulation, final CUnit cUnit, final CUnit source,
			final CDamageFlags damageFlags, final CAttackType attackType, final CDamageType damageType,
			final float damage) {
		// Returns the damage the unit still takes. For example, 50 damage against 30 banked leaves
		// 20 taken and the bank empty.
		if ((this.lifeBonus <= 0) || (damage <= 0)) {
			return damage;
		}
		final float absorbed = Math.min(damage, this.lifeBonus);
		this.lifeBonus -= absorbed;
		return damage - absorbed;
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
		// Release runs before decay, so banked amounts refill the caster first and only the
		// remainder decays.
		if ((this.manaBonus > 0) && (unit.getMana() < unit.getMaximumMana())) {
			final float amount = Math.min(this.manaBonus, unit.getMaximumMana() - unit.getMana());
			unit.setMana(unit.getMana() + amount);
			this.manaBonus -= amount;
		}
		if ((this.lifeBonus > 0) && (unit.getLife() < unit.getMaximumLife())) {
			final float amount = Math.min(this.lifeBonus, unit.getMaximumLife() - unit.getLife());
			unit.setLife(game, unit.getLife() + amount);
			this.lifeBonus -= amount;
		}
		// While channeling, an empty bank is kept so later drains can refill it.
		if (!this.channeling) {
			// Decay is scaled by 0.05 per call, so a decay of 10 removes 0.5 each tick. It never
			// goes below zero.
			this.manaBonus = Math.max(0, this.manaBonus - (this.manaDecay * CTimer.STEP_TIME));
			this.lifeBonus = Math.max(0, this.lifeBonus - (this.lifeDecay * CTimer.STEP_TIME));
			removeIfSpent(game, unit);
		}
	}

	/**
	 * Sets the caps and decay rates and marks the channel as active.
	 */
	public void startChannel(final float lifeFactor, final float lifeDecay, final float manaFactor, final float manaDecay) {
		// Banked amounts are kept; only the caps and rates are replaced.
		this.lifeFactor = lifeFactor;
		this.lifeDecay = lifeDecay;
		this.manaFactor = manaFactor;
		this.manaDecay = manaDecay;
		this.channeling = true;
	}
}
