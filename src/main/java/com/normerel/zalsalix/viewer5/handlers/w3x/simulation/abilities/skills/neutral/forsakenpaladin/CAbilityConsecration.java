/*
 * Places a fixed patch at the caster's position that pulses once per second for the ability's
 * duration. Each pulse heals living allies that are not undead and damages undead enemies in
 * range. doEffect copies the current tuning into final locals, spawns the ground effect and starts
 * a repeating timer. Each fire scans the area, applies heal or damage scaled by INTERVAL, and
 * replaces the unit's healing-modifier buff through refresh. After the computed number of pulses
 * the timer pauses itself and removes the ground model. Mechanical units, buildings and dead units
 * are ignored on every pulse.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.forsakenpaladin;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityNoTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CEffectType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CWeaponSoundTypeJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CUnitTypeJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentModel;

public class CAbilityConsecration extends CAbilityNoTargetSpellBase {
	private static final float INTERVAL = 1f;
	private static final War3ID ALLY_BUFF = War3ID.fromString("BHcf");
	private static final War3ID ENEMY_BUFF = War3ID.fromString("BHce");

	private float heal;
	private float damage;
	private float healingReduction;
	private float area;

	public CAbilityConsecration(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	@Override
	public boolean doEffect(final CSimulation game, final CUnit caster, final AbilityTarget target) {
		// Position and tuning are captured now, so the patch stays put when the caster moves.
		// Later populateData calls for another level do not change pulses already scheduled.
		final float x = caster.getX();
		final float y = caster.getY();
		final float referenceHeal = this.heal;
		final float referenceDamage = this.damage;
		final float referenceHealingReduction = this.healingReduction;
		final float referenceArea = this.area;
		final SimulationRenderComponentModel ground = game.spawnSpellEffectOnPoint(x, y, 0, getAlias(),
				CEffectType.AREA_EFFECT, 0);
		// Rounds the duration to whole pulses and keeps at least one. A 6 second duration gives 6
		// pulses; 0.3 seconds rounds to 0 and becomes 1.
		final int pulses = Math.max(1, Math.round(getDuration() / INTERVAL));
		final CTimer timer = new CTimer() {
			private int pulse;

			@Override
			public void onFire(final CSimulation game) {
				game.getWorldCollision().enumUnitsInRange(x, y, referenceArea, possibleTarget -> {
					if (!possibleTarget.isDead() && !possibleTarget.isUnitType(CUnitTypeJass.MECHANICAL)
							&& !possibleTarget.isBuilding()) {
						final boolean undead = possibleTarget.isUnitType(CUnitTypeJass.UNDEAD);
						// Living allies that are undead and living enemies that are not undead are
						// left untouched.
						if (possibleTarget.isUnitAlly(game.getPlayer(caster.getPlayerIndex()))) {
							if (!undead) {
								possibleTarget.heal(game, referenceHeal* INTERVAL);
								refresh(game, possibleTarget, ALLY_BUFF, INTERVAL, true);
							}
						}
						else {
							if (undead) {
								possibleTarget.damage(game, caster, CAbilitySpellBase.DAMAGE_FLAGS, CAttackType.SPELLS,
										CDamageType.UNIVERSAL, CWeaponSoundTypeJass.WHOKNOWS.name(),
										referenceDamage* INTERVAL);
								// The value passed is 1 minus the reduction fraction, e.g. DataC
								// 30 gives 1 - 0.3 = 0.7; allies receive plain INTERVAL.
								refresh(game, possibleTarget, ENEMY_BUFF, INTERVAL - referenceHealingReduction, false);
							}
						}
					}
					return false;
				});

				// Counting happens after the scan, so the last pulse still affects units before
				// the timer pauses.
				this.pulse++;
				if (this.pulse >= pulses) {
					pause(game);
					if (ground != null) {
						ground.remove();
					}
				}
			}
		};
		timer.setRepeats(true);
		timer.setTimeoutTime(INTERVAL);
		timer.start(game);
		game.createTemporarySpellEffectOnUnit(caster, getAlias(), CEffectType.CASTER);

		return false;
	}

	/**
	 * Removes at most one existing healing-modifier buff with the same alias, then adds a fresh
	 * one. Repeated pulses therefore renew the buff instead of stacking copies from this path.
	 */
	private static void refresh(final CSimulation game, final CUnit possibleTarget, final War3ID buffAlias,
			final float tickInterval, final boolean beneficial) {
		for (final CAbility ability : possibleTarget.getAbilities()) {
			if ((ability instanceof CBuffHealingModifier) && ability.getAlias().equals(buffAlias)) {
				possibleTarget.remove(game, (CBuffHealingModifier) ability);
				break;
			}
		}

		possibleTarget.add(game, new CBuffHealingModifier(game.getHandleIdAllocator().createId(), buffAlias,
				1.5f, tickInterval, beneficial));
	}

	@Override
	public void populateData(final GameObject worldEditorAbility, final int level) {
		this.heal = worldEditorAbility.getFieldAsFloat("DataA" + level, 0);
		this.damage = worldEditorAbility.getFieldAsFloat("DataB" + level, 0);
		this.healingReduction = worldEditorAbility.getFieldAsFloat("DataC" + level, 0) / 100f;
		this.area = worldEditorAbility.getFieldAsFloat("Area" + level, 0);
	}

	@Override
	public int getBaseOrderId() {
		return 859001;
	}
}
