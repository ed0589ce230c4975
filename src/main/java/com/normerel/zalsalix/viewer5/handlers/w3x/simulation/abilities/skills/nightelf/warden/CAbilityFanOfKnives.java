/*
 * Casts an instant, non-channelled area strike around the caster. It gathers every unit within the
 * configured radius that is not allied to the caster's player and passes the visible
 * area-targeting check, then deals one shared amount of universal spell damage to each. The amount
 * is scaled down so that the total stays under a cap. populateData must run before doEffect
 * because doEffect reads only the per-level fields it fills.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.nightelf.warden;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityNoTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAreaTargetVisibility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CEffectType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CWeaponSoundTypeJass;

import java.util.ArrayList;
import java.util.List;

/**
 * Fan of Knives ability (area damage to nearby enemies)
 */
public class CAbilityFanOfKnives extends CAbilityNoTargetSpellBase {
	/**
	 * Per-level values read from the DataA, DataB and Area fields; a missing field gives 0.
	 */
	private float damagePerTarget;
	private float maximumTotalDamage;
	private float areaOfEffect;

	public CAbilityFanOfKnives(int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	@Override
	public void populateData(final GameObject worldEditorData, final int level) {
		this.damagePerTarget = worldEditorData.getFieldAsFloat("DataA" + level, 0);
		this.maximumTotalDamage = worldEditorData.getFieldAsFloat("DataB" + level, 0);
		this.areaOfEffect = worldEditorData.getFieldAsFloat("Area" + level, 0);
	}

	@Override
	public boolean doEffect(final CSimulation game, final CUnit unit, final AbilityTarget target) {
		// Targets are collected first so their count is known before the per-target damage is
		// worked out.
		final List<CUnit> targets = new ArrayList<>();
		game.getWorldCollision().enumUnitsInRange(unit.getX(), unit.getY(), this.areaOfEffect,
			enumUnit -> {
				if (!enumUnit.isUnitAlly(game.getPlayer(unit.getPlayerIndex()))) {
					if (enumUnit.canBeAreaTargetedBy(game, unit,
							CAreaTargetVisibility.VISIBLE, this.getTargetsAllowed())) {
						targets.add(enumUnit);
					}
				}
				return false;
			}
		);

		float damageToDeal = this.damagePerTarget;
		float maximumTotalDamage = this.maximumTotalDamage;
		// A cap of zero or less means there is no limit. For example, 75 per target against 4
		// targets is 300; with a cap of 200 each target takes 200 / 4 = 50. With no targets the
		// total is 0, which never exceeds a positive cap, so the division is never reached.
		if(maximumTotalDamage > 0) {
			float totalNaturalDamage = damageToDeal * targets.size();
			if(totalNaturalDamage > maximumTotalDamage) {
				damageToDeal = maximumTotalDamage / targets.size();
			}
		}
		// Every target takes the same amount, whether or not the cap applied.
		for (final CUnit targetUnit : targets) {
			targetUnit.damage(game, unit, CAbilitySpellBase.DAMAGE_FLAGS, CAttackType.SPELLS, CDamageType.UNIVERSAL,
				CWeaponSoundTypeJass.WHOKNOWS.name(), damageToDeal);
		}

		// The spell effect plays on the caster even when no unit was hit.
		game.createTemporarySpellEffectOnUnit(unit, this.getAlias(), CEffectType.EFFECT);

		// no channeling
		return false;
	}

	@Override
	public int getBaseOrderId() {
		return 852526;
	}
}
