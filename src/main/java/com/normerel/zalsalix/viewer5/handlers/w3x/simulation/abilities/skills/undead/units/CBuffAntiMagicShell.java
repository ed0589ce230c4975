/*
 * Runs a dispellable timed buff in one of two modes, chosen by whether the shield amount passed in
 * is positive. In shield mode it registers as a final-damage listener and absorbs magic, spell and
 * summoned-unit damage until the shield is spent, then removes itself. Otherwise it grants magic
 * immunity through a state-mod buff and scales down damage of the MAGIC attack type. onBuffAdd and
 * onBuffRemove must stay paired so that the listener and the immunity flag are both withdrawn.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.undead.units;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffTimed;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CDamageFlags;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners.CUnitAttackFinalDamageTakenModificationListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CUnitTypeJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.StateModBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.StateModBuffType;

public class CBuffAntiMagicShell extends CBuffTimed implements CUnitAttackFinalDamageTakenModificationListener {
	private boolean broken;
	private float shieldLifeRemaining;
	private final float magicDamageReduction;
	private final StateModBuff magicImmuneBuff;

	public CBuffAntiMagicShell(final int handleId, final War3ID alias, final float duration,
			float shieldLifeRemaining, final float magicDamageReduction) {
		super(handleId, alias, alias, duration);
		this.shieldLifeRemaining = shieldLifeRemaining;
		this.magicDamageReduction = magicDamageReduction;
		// The mode is fixed here for the buff's lifetime: a null magicImmuneBuff means shield
		// mode, and onDamage and the add and remove hooks all branch on that null.
		this.magicImmuneBuff = shieldLifeRemaining > 0 ? null
				: new StateModBuff(StateModBuffType.MAGIC_IMMUNE, 1L);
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
	public boolean isTimedLifeBar() {
		return false;
	}

	@Override
	public void onBuffAdd(final CSimulation game, final CUnit unit) {
		unit.addFinalDamageTakenModificationListener(this);
		if (this.magicImmuneBuff != null) {
			unit.addStateModBuff(this.magicImmuneBuff);
			// The unit state is recomputed after every change to its state-mod buffs, so the
			// immunity takes effect at once.
			unit.computeUnitState(game, StateModBuffType.MAGIC_IMMUNE);
		}
	}

	@Override
	public void onBuffRemove(final CSimulation game, final CUnit unit) {
		unit.removeFinalDamageTakenModificationListener(this);
		if (this.magicImmuneBuff != null) {
			unit.removeStateModBuff(this.magicImmuneBuff);
			unit.computeUnitState(game, StateModBuffType.MAGIC_IMMUNE);
		}
	}

	@Override
	public float onDamage(final CSimulation game, final CUnit source, final CUnit damagedUnit,
			final CDamageFlags damageFlags, final CAttackType attackType, final CDamageType damageType,
			float damage) {
		if (this.magicImmuneBuff != null) {
			if (attackType == CAttackType.MAGIC) {
				// The reduction is a fraction of the damage: 0.25 turns 100 damage into 75. A
				// value of 0 or less leaves the damage unchanged.
				if (this.magicDamageReduction > 0) {
					return damage * (1 - this.magicDamageReduction);
				}
			}
		}
		else {
			// Damage counts as magical here if it is of the SPELLS attack type, has a magic attack
			// or damage type, or comes from a summoned unit. Other damage passes through
			// untouched.
			if ((((attackType == CAttackType.SPELLS) || attackType.isMagic()) || damageType.isMagic())
					|| ((source != null) && source.isUnitType(CUnitTypeJass.SUMMONED))) {
				// The broken flag stops any further absorption once the shield is spent, even if
				// the listener is called again.
				if (!this.broken && (damage > 0)) {
					final float absorbed = Math.min(damage, this.shieldLifeRemaining); // TODO verify in wc3
					// what actually
					// happens when
					// shield value
					// is non zero but
					// < damage amount
					this.shieldLifeRemaining -= absorbed;
					// Example: with a shield of 200, a 150 hit absorbs 150 and returns 0, leaving
					// 50. A following 80 hit absorbs 50, breaks the shield, removes the buff and
					// returns 30.
					if (this.shieldLifeRemaining <= 0) {
						this.broken = true;
						damagedUnit.remove(game, this);
					}
					damage -= absorbed;
				}
			}
		}
		return damage;
	}

}
