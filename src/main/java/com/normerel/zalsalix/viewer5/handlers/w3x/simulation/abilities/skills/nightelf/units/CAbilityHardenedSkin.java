/*
 * Registers itself as a final-damage-taken listener in onAdd and unregisters in onRemove, so
 * onDamage runs only while the ability is on a unit. onDamage passes damage through unchanged when
 * it is not attack damage, is not positive, comes from an excluded range class or loses the random
 * roll. Otherwise it subtracts a flat amount with a floor. populateData reads the chance, minimum,
 * reduction and the melee and ranged switches.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.nightelf.units;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityPassiveSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CDamageFlags;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners.CUnitAttackFinalDamageTakenModificationListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;

/**
 * Passive ability: incoming attack damage has a chance to be reduced by a flat
 * amount, but not below a minimum.
 */
public class CAbilityHardenedSkin extends CAbilityPassiveSpellBase
		implements CUnitAttackFinalDamageTakenModificationListener {

	/**
	 * Chance as a percentage, compared against nextFloat() * 100.
	 */
	private float chanceToReduce;
	private float minimumDamage;
	private float ignoredDamage;
	private boolean includeRanged;
	private boolean includeMelee;

	public CAbilityHardenedSkin(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);
	}

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
		unit.addFinalDamageTakenModificationListener(this);
	}

	@Override
	public void onRemove(final CSimulation game, final CUnit unit) {
		unit.removeFinalDamageTakenModificationListener(this);
	}

	@Override
	public float onDamage(final CSimulation game, final CUnit damagedUnit, final CUnit attacker,
			final CDamageFlags damageFlags, final CAttackType attackType, final CDamageType damageType,
			final float damage) {
		// Only positive attack damage is affected.
		if (damageFlags == null || !damageFlags.isAttack() || damage <= 0f) {
			return damage;
		}
		// Ranged attacks are governed by includeRanged and all other attacks by includeMelee. With
		// both false, nothing is reduced.
		if (damageFlags.isRanged() ? !this.includeRanged : !this.includeMelee) {
			return damage;
		}
		// No random draw when the chance is 100% or more.
		if (this.chanceToReduce < 100f && game.getSeededRandom().nextFloat() * 100f >= this.chanceToReduce) {
			return damage;
		}
		// Subtract the ignored amount, but never go below the smaller of the damage
		// and the minimum.
		return Math.max(damage - this.ignoredDamage, Math.min(damage, this.minimumDamage));
	}

	@Override
	public void populateData(final GameObject abilityGameObject, final int level) {
		// The chance, minimum and ignored amount come from DataA to DataC. DataD switches
		// reduction on for ranged attacks and DataE for melee attacks.
		this.chanceToReduce = abilityGameObject.getFieldAsFloat("DataA" + level, 0);
		this.minimumDamage = abilityGameObject.getFieldAsFloat("DataB" + level, 0);
		this.ignoredDamage = abilityGameObject.getFieldAsFloat("DataC" + level, 0);
		this.includeRanged = abilityGameObject.getFieldAsBoolean("DataD" + level, 0);
		this.includeMelee = abilityGameObject.getFieldAsBoolean("DataE" + level, 0);
	}
}
