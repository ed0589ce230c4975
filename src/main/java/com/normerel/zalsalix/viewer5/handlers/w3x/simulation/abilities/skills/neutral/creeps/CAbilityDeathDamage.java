/*
 * A passive creep ability that reacts to its unit's death, unless the ability is disabled. It
 * plays a caster effect at once, then starts a timer that deals spell damage around the spot where
 * the unit died, after the ability's duration. Units within the full-damage radius take the full
 * amount, and other units found within the larger radius take the partial amount. The radii and
 * amounts come from populateData for the current level.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.creeps;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWorldCollision;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityPassiveSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CSpellDamageFlags;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CEffectType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CWeaponSoundTypeJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.BooleanAbilityTargetCheckReceiver;

public class CAbilityDeathDamage extends CAbilityPassiveSpellBase {

	private float fullDamageAmount;
	private float fullDamageRadius;
	private float partialDamageAmount;
	private float partialDamageRadius;
	/**
	 * One flags instance is shared by every blast from every instance of this ability.
	 */
	private static final CSpellDamageFlags DAMAGE_FLAGS = new CSpellDamageFlags();

	public CAbilityDeathDamage(final int handleId, final War3ID alias) {
		super(handleId, alias, alias);
	}

	@Override
	public void populateData(final GameObject worldEditorAbility, final int level) {
		// Level data maps as follows: DataA is the full-damage radius, DataB the full-damage
		// amount, DataC the partial radius, and DataD the partial amount.
		this.fullDamageRadius = worldEditorAbility.getFieldAsFloat("DataA" + level, 0);
		this.fullDamageAmount = worldEditorAbility.getFieldAsFloat("DataB" + level, 0);
		this.partialDamageRadius = worldEditorAbility.getFieldAsFloat("DataC" + level, 0);
		this.partialDamageAmount = worldEditorAbility.getFieldAsFloat("DataD" + level, 0);
	}

	@Override
	public void onDeath(final CSimulation game, final CUnit unit) {
		if (isDisabled()) {
			return;
		}
		game.createTemporarySpellEffectOnUnit(unit, getAlias(), CEffectType.CASTER);
		// The position is captured now, so the delayed blast centres on the death spot even if the
		// unit is moved before the timer fires.
		final float x = unit.getX();
		final float y = unit.getY();
		// The anonymous timer holds the dying unit and its captured coordinates until it calls
		// explode.
		final CTimer blast = new CTimer() {
			@Override
			public void onFire(final CSimulation simulation) {
				explode(simulation, unit, x, y);
			}
		};
		blast.setTimeoutTime(getDuration());
		blast.start(game);
	}

	private void explode(final CSimulation game, final CUnit unit, final float x, final float y) {
		// The search uses the larger radius so that both bands are found. With a full radius of
		// 100 and a partial radius of 250, units are searched out to 250; those reachable within
		// 100 take the full amount and the rest take the partial amount.
		final float radius = StrictMath.max(this.partialDamageRadius, this.fullDamageRadius);
		final CWorldCollision worldCollision = game.getWorldCollision();
		worldCollision.enumUnitsInRange(x, y, radius, enumUnit -> {
			// The dead unit itself is skipped. The shared check receiver is reset before each
			// target test so that an earlier result cannot carry over.
			if ((enumUnit != unit) && enumUnit.canBeTargetedBy(game, unit, false, getTargetsAllowed(),
					BooleanAbilityTargetCheckReceiver.getInstance().reset())) {
				float damage;
				// Reach is measured from the death spot, not from the unit's current position.
				if (enumUnit.canReach(x, y, this.fullDamageRadius)) {
					damage = this.fullDamageAmount;
				}
				else {
					damage = this.partialDamageAmount;
				}
				enumUnit.damage(game, unit, DAMAGE_FLAGS, CAttackType.SPELLS, CDamageType.NORMAL,
						CWeaponSoundTypeJass.WHOKNOWS.name(), damage);
			}
			return false;
		});
	}

}
