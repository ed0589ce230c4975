/*
 * Launches a projectile from the caster toward a unit target and leaves all effect to the hit
 * handler. populateData reads the level's damage and buff id, and doEffect copies them into
 * locals. On hit, the handler deals the damage and then stuns the unit if it survived. The launch
 * callback does nothing.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.human.mountainking;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffStun;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.definitions.impl.AbstractCAbilityTypeDefinition;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CAbilityProjectileListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CProjectile;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CWeaponSoundTypeJass;

/**
 * Throws a missile at a unit, which takes the level's damage (DataA) and is stunned by the buff
 * (BuffID) for the spell's duration when it hits.
 */
public class CAbilityThunderBolt extends CAbilityTargetSpellBase {
	private float damage;
	private War3ID buffId;

	public CAbilityThunderBolt(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	@Override
	public int getBaseOrderId() {
		return 852095;
	}

	@Override
	public void populateData(final GameObject worldEditorAbility, final int level) {
		// A missing field gives zero damage; the stun is still applied on hit.
		this.damage = worldEditorAbility.getFieldAsFloat("DataA" + level, 0);
		this.buffId = AbstractCAbilityTypeDefinition.getBuffId(worldEditorAbility, level);
	}

	@Override
	public boolean doEffect(final CSimulation simulation, final CUnit caster, final AbilityTarget target) {
		// These are copied to locals so the hit uses the values at the time of the cast, even if
		// populateData runs for another level while the missile is in flight.
		final float damage = this.damage;
		final War3ID buffId = this.buffId;
		simulation.createProjectile(caster, getAlias(), caster.getX(), caster.getY(), (float) caster.angleTo(target),
				null, null, target, new CAbilityProjectileListener() {
					@Override
					public void onLaunch(final CSimulation game, final CProjectile projectile,
							final AbilityTarget target) {
					}

					@Override
					public void onHit(final CSimulation game, final CProjectile projectile,
							final AbilityTarget target) {
						// The target is resolved at hit time, not at launch. A target that is not
						// a unit yields null and the hit does nothing. A unit that died in the
						// meantime takes neither damage nor stun.
						final CUnit targetUnit = target.visit(AbilityTargetVisitor.UNIT);
						if ((targetUnit == null) || targetUnit.isDead()) {
							return;
						}
						targetUnit.damage(game, caster, CAbilitySpellBase.DAMAGE_FLAGS, CAttackType.SPELLS,
								CDamageType.MAGIC, CWeaponSoundTypeJass.WHOKNOWS.name(), damage);
						// This is checked again after the damage, so a killing bolt puts no stun
						// on a dead unit. The stun's duration is looked up for the unit actually
						// hit.
						if (!targetUnit.isDead()) {
							targetUnit.add(game, new CBuffStun(game.getHandleIdAllocator().createId(), buffId,
									getDurationForTarget(targetUnit)));
						}
					}
				});
		return false;
	}
}
