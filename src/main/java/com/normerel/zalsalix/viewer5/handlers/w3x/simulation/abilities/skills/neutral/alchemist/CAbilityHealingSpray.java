/*
 * Heals units around a target point in repeated waves once a projectile lands there. doEffect
 * fires a projectile from the caster toward the point, and its onHit creates a Waves timer that
 * runs one wave at once and then one per waveInterval until waveCount waves have run. Each wave
 * gathers units within areaOfEffect that pass area targeting, divides a capped total when
 * maximumHealingPerWave is set, heals the wounded and, on every wave but the last, renews a marker
 * buff. Every pending Waves timer reads this ability's per-level fields and shared rectangle when
 * it fires, so calling populateData changes sprays already in flight.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.alchemist;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitEnumFunction;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWorldCollision;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.GetAbilityByRawcodeVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityPointTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.definitions.impl.AbstractCAbilityTypeDefinition;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAreaTargetVisibility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CAbilityProjectileListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CProjectile;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CEffectType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.BooleanAbilityTargetCheckReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Healing Spray: launches a projectile at a point; once it lands, a number of
 * healing waves are applied to the units around that point, one immediately and
 * the rest at a fixed interval.
 */
public class CAbilityHealingSpray extends CAbilityPointTargetSpellBase {
	private float areaOfEffect;
	private float healingPerWave;
	private float waveInterval;
	/**
	 * Total number of waves, counting the one on landing; when this is zero or one, only that
	 * first wave runs.
	 */
	private int waveCount;
	/**
	 * Cap on the total healing one wave hands out across all units; zero or less means no cap.
	 */
	private float maximumHealingPerWave;
	private War3ID effectId;
	private War3ID buffId;

	public CAbilityHealingSpray(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	@Override
	public int getBaseOrderId() {
		return 852664;
	}

	@Override
	public void populateData(final GameObject worldEditorAbility, final int level) {
		// Each value is read for the given level and falls back to 0 when the field is absent.
		this.healingPerWave = worldEditorAbility.getFieldAsFloat("DataA" + level, 0);
		this.waveInterval = worldEditorAbility.getFieldAsFloat("DataB" + level, 0);
		this.maximumHealingPerWave = worldEditorAbility.getFieldAsFloat("DataD" + level, 0);
		this.waveCount = worldEditorAbility.getFieldAsInteger("DataF" + level, 0);
		this.areaOfEffect = worldEditorAbility.getFieldAsFloat("Area" + level, 0);
		this.effectId = AbstractCAbilityTypeDefinition.getEffectId(worldEditorAbility, level);
		this.buffId = AbstractCAbilityTypeDefinition.getBuffId(worldEditorAbility, level);
	}

	@Override
	public float getUIAreaOfEffect() {
		return this.areaOfEffect;
	}

	@Override
	public boolean doEffect(final CSimulation simulation, final CUnit caster, final AbilityTarget target) {
		// The target's coordinates are copied into a new point, so the spray always lands where it
		// was aimed when cast.
		final AbilityPointTarget point = new AbilityPointTarget(target.getX(), target.getY());
		simulation.createProjectile(caster, getAlias(), caster.getX(), caster.getY(),
				(float) caster.angleTo(point), null, null, point, new CAbilityProjectileListener() {
					@Override
					public void onLaunch(final CSimulation game, final CProjectile projectile,
							final AbilityTarget target) {
					}

					@Override
					public void onHit(final CSimulation game, final CProjectile projectile,
							final AbilityTarget target) {
						// the spray has landed: start the healing waves at the point
						new Waves(caster, point).begin(game);
					}
				});
		return false;
	}

	/**
	 * Reused by every wave to avoid allocating; its contents are only valid during a single wave
	 * call.
	 */
	private final Rectangle recycleRect = new Rectangle();

	private void wave(final CSimulation simulation, final CUnit caster, final AbilityPointTarget point,
			final boolean marks) {
		final List<CUnit> healed = new ArrayList<>();
		final CWorldCollision worldCollision = simulation.getWorldCollision();
		// The square bounding the circle of radius areaOfEffect: for radius 300 at (100, 50) it
		// spans x from -200 and y from -250, 600 wide and tall; canReach then trims it to the
		// circle.
		this.recycleRect.set(point.getX() - this.areaOfEffect, point.getY() - this.areaOfEffect, this.areaOfEffect * 2,
				this.areaOfEffect * 2);
		worldCollision.enumUnitsInRect(this.recycleRect, new CUnitEnumFunction() {
			@Override
			public boolean call(final CUnit possibleTarget) {
				if (possibleTarget.canReach(point, CAbilityHealingSpray.this.areaOfEffect)
						&& possibleTarget.canBeAreaTargetedBy(simulation, caster, CAreaTargetVisibility.ANY,
								CAbilityHealingSpray.this.getTargetsAllowed(),
								BooleanAbilityTargetCheckReceiver.getInstance().reset())) {
					healed.add(possibleTarget);
				}
				return false;
			}
		});
		float healing = this.healingPerWave;
		// Example: 100 per wave, a cap of 250 and 5 units give 500 > 250, so each unit gets 50.
		// The isEmpty check avoids dividing by zero.
		if ((this.maximumHealingPerWave > 0.0f) && !healed.isEmpty()
				&& ((healed.size() * healing) > this.maximumHealingPerWave)) {
			healing = this.maximumHealingPerWave / healed.size();
		}
		for (final CUnit unit : healed) {
			// Units at full life get no heal or effect but are still marked below.
			if (unit.getLife() < unit.getMaximumLife()) {
				unit.heal(simulation, healing);
				simulation.createTemporarySpellEffectOnUnit(unit, this.effectId, CEffectType.SPECIAL);
			}
			if (marks) {
				markWithBuff(simulation, unit);
			}
		}
	}

	/**
	 * Replaces any existing marker buff on the unit with a fresh one. Applied to
	 * every unit the wave counted, not just the wounded ones.
	 */
	private void markWithBuff(final CSimulation simulation, final CUnit unit) {
		if ((this.buffId == null) || War3ID.NONE.equals(this.buffId)) {
			return;
		}
		final CAbility previous = unit.getAbility(GetAbilityByRawcodeVisitor.getInstance().reset(this.buffId));
		if (previous instanceof CBuffHealingSpray) {
			unit.remove(simulation, (CBuffHealingSpray) previous);
		}
		// The buff lasts waveInterval, so it runs out around the next wave; the last wave passes
		// marks as false and does not renew it.
		unit.add(simulation, new CBuffHealingSpray(simulation.getHandleIdAllocator().createId(), this.buffId,
				this.waveInterval));
	}

	private final class Waves extends CTimer {
		/**
		 * Number of waves already applied, counting the one run by begin.
		 */
		private int wavesDone;
		private final CUnit caster;
		private final AbilityPointTarget point;

		private Waves(final CUnit caster, final AbilityPointTarget point) {
			this.caster = caster;
			this.point = point;
			setTimeoutTime(CAbilityHealingSpray.this.waveInterval);
		}

		private void begin(final CSimulation simulation) {
			// one healing wave immediately on landing
			this.wavesDone++;
			// With waveCount 3, begin runs wave 1 with marks true and starts the timer, onFire
			// runs wave 2 with marks true, and then wave 3 with marks false, after which the timer
			// is killed.
			wave(simulation, this.caster, this.point, this.wavesDone < CAbilityHealingSpray.this.waveCount);
			if (this.wavesDone < CAbilityHealingSpray.this.waveCount) {
				// The repeat is only started when more waves remain, so a single-wave spray never
				// schedules the timer.
				startRepeatingTimerWithDelay(simulation, CAbilityHealingSpray.this.waveInterval);
			}
		}

		@Override
		public void onFire(final CSimulation simulation) {
			this.wavesDone++;
			wave(simulation, this.caster, this.point, this.wavesDone < CAbilityHealingSpray.this.waveCount);
			// Stops the repeating timer once the count is reached; the test uses >= so it also
			// stops if waveCount has dropped below wavesDone meanwhile.
			if (this.wavesDone >= CAbilityHealingSpray.this.waveCount) {
				kill(simulation);
			}
		}
	}
}
