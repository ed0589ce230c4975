/*
 * Casts a no-target burst around the caster that, for each unit found in its area, strips
 * dispellable buffs and then rewards or punishes the unit depending on alliance. doEffect plays
 * the area effect and hands each unit from the range query to applyCleansingFire. That method
 * skips dead, building and magic-immune units, calls dispel with the buff polarity to strip, and
 * scales healing and the damage bonus by the count dispel returns. Allies lose negative buffs and
 * gain healing plus a timed buff; enemies lose positive buffs and are stunned, and summoned
 * enemies also take damage. The tuning fields are filled per level by populateData.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.forsakenpaladin;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.CBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityNoTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffStun;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CEffectType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CWeaponSoundTypeJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CUnitTypeJass;

import java.util.ArrayList;
import java.util.List;

public class CAbilityCleansingFire extends CAbilityNoTargetSpellBase {
	private static final War3ID BUFF = War3ID.fromString("BHcl");
	private static final War3ID STUN_BUFF = War3ID.fromString("BPSE");

	/**
	 * Per-level values read by populateData; damageBonus and damageBonusPerDebuff are stored as
	 * fractions, not percentages.
	 */
	private float heal;
	private float healPerDebuff;
	private float bonusDuration;
	private float damageBonus;
	private float damageBonusPerDebuff;
	private float stunDuration;
	private float summonDamage;
	private float area;

	public CAbilityCleansingFire(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	/**
	 * Returns how many buffs were removed. Matching buffs are gathered first and removed in a
	 * second loop, so the target's ability collection is not changed while it is being iterated.
	 * With beneficialBuffs true only positive buffs are removed; with false only negative ones.
	 * Buffs that are not dispellable always stay.
	 */
	private static int dispel(final CSimulation game, final CUnit target, final boolean beneficialBuffs) {
		int dispelled = 0;
		final List<CBuff> buffs = new ArrayList<>();
		for (final CAbility ability : target.getAbilities()) {
			if (ability.getAbilityCategory() == CAbilityCategory.BUFF) {
				final CBuff buff = (CBuff) ability;
				if (buff.isDispellable() && (buff.isPositive() == beneficialBuffs)) {
					buffs.add(buff);
				}
			}
		}
		for (final CBuff buff : buffs) {
			target.remove(game, buff);
			dispelled++;
		}
		return dispelled;
	}

	private boolean applyCleansingFire(final CSimulation game, final CUnit caster, final CUnit target) {
		if ((target.isDead()) || target.isBuilding() || target.isMagicImmune()) {
			return false;
		}
		// Alliance is judged against the caster's owning player. Allies have their negative buffs
		// stripped and enemies their positive ones, hence the negated flag.
		final boolean ally = target.isUnitAlly(game.getPlayer(caster.getPlayerIndex()));
		final int dispelled = dispel(game, target, !ally);
		if (ally) {
			// Example: heal 100, healPerDebuff 25 and two debuffs removed give 100 + 25 * 2 = 150
			// healing.
			target.heal(game, this.heal + (this.healPerDebuff * dispelled));
			// With DataD 20 and DataE 5 the bonus is 0.2 + 0.05 * dispelled, so two removed
			// debuffs give 0.3.
			target.add(game, new CBuffCleansingFire(game.getHandleIdAllocator().createId(), BUFF, this.bonusDuration,
					this.damageBonus + (this.damageBonusPerDebuff * dispelled)));
		}
		else {
			target.add(game, new CBuffStun(game.getHandleIdAllocator().createId(), STUN_BUFF, this.stunDuration));
			// Every enemy that gets this far is stunned; only summoned ones also take summonDamage
			// as universal spell damage.
			if (target.isUnitType(CUnitTypeJass.SUMMONED)) {
				target.damage(game, caster, CAbilitySpellBase.DAMAGE_FLAGS, CAttackType.SPELLS, CDamageType.UNIVERSAL,
						CWeaponSoundTypeJass.WHOKNOWS.name(), this.summonDamage);
			}
		}
		return false;
	}

	@Override
	public boolean doEffect(final CSimulation game, final CUnit caster, final AbilityTarget target) {
		game.createTemporarySpellEffectOnUnit(caster, getAlias(), CEffectType.AREA_EFFECT);

		game.getWorldCollision().enumUnitsInRange(caster.getX(), caster.getY(), this.area,
				(final CUnit possibleTarget) -> (this.applyCleansingFire(game, caster, possibleTarget)));
		return false;
	}

	@Override
	public void populateData(final GameObject worldEditorAbility, final int level) {
		this.heal = worldEditorAbility.getFieldAsFloat("DataA" + level, 0);
		this.healPerDebuff = worldEditorAbility.getFieldAsFloat("DataB" + level, 0);
		this.bonusDuration = worldEditorAbility.getFieldAsFloat("DataC" + level, 0);
		this.damageBonus = worldEditorAbility.getFieldAsFloat("DataD" + level, 0) / 100;
		this.damageBonusPerDebuff = worldEditorAbility.getFieldAsFloat("DataE" + level, 0) / 100;
		this.stunDuration = worldEditorAbility.getFieldAsFloat("DataF" + level, 0);
		this.summonDamage = worldEditorAbility.getFieldAsFloat("DataG" + level, 0);
		this.area = worldEditorAbility.getFieldAsFloat("Area" + level, 0);
	}

	@Override
	public int getBaseOrderId() {
		return 859003;
	}
}
