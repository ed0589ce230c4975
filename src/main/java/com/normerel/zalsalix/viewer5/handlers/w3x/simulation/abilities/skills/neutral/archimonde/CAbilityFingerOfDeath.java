/*
 * Implements a single-target spell. doEffect draws a lightning from the caster to a target unit
 * when a lightning name is set, plays the target effect, and then deals universal spell damage
 * unless the target is magic immune. populateData reads the graphic duration, damage and lightning
 * name for a level. initAddedFields turns a lightning id loaded from saved data into a lightning
 * name. doEffect returns false on every path.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.archimonde;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedAddedFields;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedLightning;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.definitions.impl.AbstractCAbilityTypeDefinition;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CEffectType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CWeaponSoundTypeJass;

import java.util.Set;

/**
 * Archimonde's Finger of Death: draws a lightning from the caster to the target
 * unit, plays the target effect and deals DataC universal spell damage to
 * targets that are not magic immune.
 */
public class CAbilityFingerOfDeath extends CAbilityTargetSpellBase implements SavedAddedFields {
	/**
	 * Damage dealt per cast, read from the level's DataC field.
	 */
	private float damage;
	/**
	 * Lifetime passed to createLightning, read from the level's DataB field.
	 */
	private float graphicDuration;
	/** Legacy lightning id from older saves; migrated to {@link #lightningName}. */
	private War3ID lightningId;
	private String lightningName;

	public CAbilityFingerOfDeath(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	@Override
	public boolean doEffect(final CSimulation game, final CUnit caster, final AbilityTarget target) {
		// Visiting with the UNIT visitor yields null for any target that is not a unit.
		final CUnit targetUnit = target.visit(AbilityTargetVisitor.UNIT);
		if (targetUnit == null) {
			// only unit targets are affected
			return false;
		}
		// A null or empty lightning name only skips the lightning; the target effect and the
		// damage check still follow.
		if ((this.lightningName != null) && !this.lightningName.isEmpty()) {
			game.createLightning(caster, this.lightningName, targetUnit, this.graphicDuration);
		}
		game.createTemporarySpellEffectOnUnit(targetUnit, getAlias(), CEffectType.TARGET);
		if (targetUnit.isMagicImmune()) {
			// the lightning and the target effect still play, but magic immune targets
			// take no damage
			return false;
		}
		targetUnit.damage(game, caster, CAbilitySpellBase.DAMAGE_FLAGS, CAttackType.SPELLS, CDamageType.UNIVERSAL,
				CWeaponSoundTypeJass.WHOKNOWS.name(), this.damage);
		return false;
	}

	@Override
	public int getBaseOrderId() {
		return 852230;
	}

	@Override
	public void initAddedFields(final Set<String> rawDataMissingFieldNames) {
		// Runs the migration once: the name is derived from the old id and the id is cleared, so a
		// later call cannot overwrite the name again.
		if (this.lightningId != null) {
			this.lightningName = SavedLightning.legacyName(this.lightningId);
			this.lightningId = null;
		}
	}

	@Override
	public void populateData(final GameObject worldEditData, final int level) {
		// Field keys are the name plus the level, so level 2 reads DataB2 and DataC2; 0 is passed
		// as the fallback value.
		this.graphicDuration = worldEditData.getFieldAsFloat("DataB" + level, 0);
		this.damage = worldEditData.getFieldAsFloat("DataC" + level, 0);
		this.lightningName = AbstractCAbilityTypeDefinition.getLightningName(worldEditData, level);
	}
}
