/*
 * Channeled point-target storm that keeps striking units inside a circle. doEffect fixes the
 * center, the end tick and an optional storm model, clearing anything left from an earlier cast.
 * Each doChannelTick collects targetable units in the circle and drops strike records, with their
 * buffs, for units that left. It gives newcomers a record with a random first landing tick and an
 * optional buff. It shows a warning effect shortly before each landing, then deals damage and
 * reschedules when the landing tick arrives. doChannelEnd clears the map and the model whether or
 * not the channel was interrupted.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.seawitch;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityPointTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffSpellArt;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.definitions.impl.AbstractCAbilityTypeDefinition;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAreaTargetVisibility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CEffectType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CWeaponSoundTypeJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.BooleanAbilityTargetCheckReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentModel;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class CAbilityMonsoon extends CAbilityPointTargetSpellBase {
	private float damagePerBolt;
	/**
	 * In seconds and at least 0.1, because populateData clamps it.
	 */
	private float strikeInterval;
	private float areaOfEffect;
	/**
	 * Seconds before a landing at which the warning effect plays, never negative.
	 */
	private float boltDelay;
	private War3ID buffId;
	private War3ID effectId;

	/**
	 * Null when effectId is unset or after removeStorm.
	 */
	private SimulationRenderComponentModel storm;
	private float centerX;
	private float centerY;
	/**
	 * doChannelTick keeps the channel alive while the current tick is below this.
	 */
	private int channelEndTick;

	/** Per-struck-unit lightning state, kept across channel ticks. */
	private final Map<CUnit, Strike> strikes = new LinkedHashMap<>();

	public CAbilityMonsoon(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	/** Bolt timing and buff state for a unit inside the storm circle. */
	private static final class Strike {
		/**
		 * Tick on which the next bolt deals damage.
		 */
		private int landTick;
		/**
		 * Whether the warning effect for the current landTick has already played.
		 */
		private boolean boltShown;
		/**
		 * Null when no buff id is configured.
		 */
		private CBuffSpellArt buff;

		private Strike(final int landTick) {
			this.landTick = landTick;
		}

		private void removeBuff(final CSimulation simulation, final CUnit unit) {
			// The buff is removed only if the unit still carries it.
			if ((this.buff != null) && unit.getAbilities().contains(this.buff)) {
				unit.remove(simulation, this.buff);
			}
		}
	}

	private static boolean isSet(final War3ID id) {
		// Null and War3ID.NONE both count as unset.
		return (id != null) && !War3ID.NONE.equals(id);
	}

	@Override
	public boolean doEffect(final CSimulation simulation, final CUnit unit, final AbilityTarget target) {
		this.channelEndTick = simulation.getGameTurnTick() + ticks(getDuration());
		this.centerX = target.getX();
		this.centerY = target.getY();
		// Buffs and records from a previous cast are cleared before the new circle is used.
		clearStrikes(simulation);
		removeStorm();
		if (isSet(this.effectId)) {
			this.storm = simulation.spawnSpellEffectOnPoint(this.centerX, this.centerY, unit.getFacing(),
					this.effectId, CEffectType.EFFECT, 0);
		}
		return true;
	}

	@Override
	public boolean doChannelTick(final CSimulation simulation, final CUnit unit, final AbilityTarget target) {
		final int currentTick = simulation.getGameTurnTick();
		// A LinkedHashSet keeps enumeration order, so the seeded random draws below happen in that
		// order.
		final Set<CUnit> enemies = new LinkedHashSet<>();
		simulation.getWorldCollision().enumUnitsInRange(this.centerX, this.centerY, this.areaOfEffect, candidate -> {
			if (candidate.canReach(this.centerX, this.centerY, this.areaOfEffect)
					&& candidate.canBeAreaTargetedBy(simulation, unit, CAreaTargetVisibility.NOT_HIDDEN_GHOST,
							getTargetsAllowed(), new BooleanAbilityTargetCheckReceiver())) {
				enemies.add(candidate);
			}
			return false;
		});
		final Random random = simulation.getSeededRandom();

		// The iterator's remove allows entries to be deleted during iteration without a
		// ConcurrentModificationException.
		final Iterator<Map.Entry<CUnit, Strike>> strikeIterator = this.strikes.entrySet().iterator();
		while (strikeIterator.hasNext()) {
			final Map.Entry<CUnit, Strike> entry = strikeIterator.next();
			if (!enemies.contains(entry.getKey())) {
				entry.getValue().removeBuff(simulation, entry.getKey());
				strikeIterator.remove();
			}
		}

		for (final CUnit enemy : enemies) {
			Strike strike = this.strikes.get(enemy);
			if (strike == null) {
				// The first landing comes 1× to just under 2× the interval away. With a 1-second
				// interval, that is between 1 and 2 seconds, rounded up to ticks.
				strike = new Strike(currentTick
						+ ticks(this.strikeInterval * (1f + random.nextFloat())));
				if (isSet(this.buffId)) {
					final int buffHandleId = simulation.getHandleIdAllocator().createId();
					strike.buff = new CBuffSpellArt(buffHandleId, this.buffId, false, false);
					enemy.add(simulation, strike.buff);
				}
				this.strikes.put(enemy, strike);
			}

			// The warning plays once when the tick reaches boltDelay ticks before landing. If the
			// landing is nearer than that, it plays immediately.
			if (!strike.boltShown && (currentTick >= (strike.landTick - ticks(this.boltDelay)))) {
				strike.boltShown = true;
				if (isSet(this.buffId)) {
					simulation.createTemporarySpellEffectOnUnit(enemy, this.buffId, CEffectType.TARGET);
				}
			}

			if (currentTick >= strike.landTick) {
				// Later strikes come 0.6× to just under 1.6× the interval apart. A 0.5-second
				// interval gives 0.3 to 0.8 seconds.
				strike.landTick = currentTick
						+ ticks(this.strikeInterval * (0.6f + random.nextFloat()));
				// The flag is reset so the warning plays again before the next landing.
				strike.boltShown = false;
				enemy.damage(simulation, unit, CAbilitySpellBase.DAMAGE_FLAGS, CAttackType.SPELLS,
						CDamageType.LIGHTNING, CWeaponSoundTypeJass.WHOKNOWS.name(), this.damagePerBolt);
			}
		}

		return currentTick < this.channelEndTick;
	}

	@Override
	public void doChannelEnd(final CSimulation simulation, final CUnit unit, final AbilityTarget target,
			final boolean interrupted) {
		clearStrikes(simulation);
		removeStorm();
	}

	private static int ticks(final float duration) {
		// Durations round up to whole ticks, so a fractional second never shortens a wait.
		return CTimer.ceilSteps(duration);
	}

	private void clearStrikes(final CSimulation simulation) {
		for (final Map.Entry<CUnit, Strike> entry : this.strikes.entrySet()) {
			entry.getValue().removeBuff(simulation, entry.getKey());
		}
		this.strikes.clear();
	}

	private void removeStorm() {
		if (this.storm != null) {
			this.storm.remove();
			this.storm = null;
		}
	}

	@Override
	public int getBaseOrderId() {
		return 852591;
	}

	@Override
	public float getUIAreaOfEffect() {
		return this.areaOfEffect;
	}

	@Override
	public void populateData(final GameObject worldEditorAbility, final int level) {
		this.damagePerBolt = worldEditorAbility.getFieldAsFloat("DataA" + level, 0);
		// A zero or negative field value becomes 0.1 seconds.
		this.strikeInterval = Math.max(0.1f,
				worldEditorAbility.getFieldAsFloat("DataB" + level, 0));
		// With a delay of 0, the warning plays on the same tick as the damage.
		this.boltDelay = Math.max(0f,
				worldEditorAbility.getFieldAsFloat("DataC" + level, 0));
		this.areaOfEffect = worldEditorAbility.getFieldAsFloat("Area" + level, 0);
		this.buffId = AbstractCAbilityTypeDefinition.getBuffId(worldEditorAbility, level);
		this.effectId = AbstractCAbilityTypeDefinition.getEffectId(worldEditorAbility, level);
	}
}
