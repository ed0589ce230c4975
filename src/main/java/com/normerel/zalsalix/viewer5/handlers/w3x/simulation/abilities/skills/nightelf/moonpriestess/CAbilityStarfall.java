/*
 * Runs a channelled spell that strikes, once per interval, every unit around the caster that
 * passes the area-targeting check, with damage scaled on buildings. doEffect sets the channel end
 * tick and the first wave tick, registers a harmful area and spawns an optional sky effect.
 * doChannelTick then finds the units in range again on each call, keeps one buff on each, plays a
 * target effect a fixed lead time before each wave, and deals damage once the wave tick is
 * reached. doChannelEnd strips the buffs that units still hold and removes the sky effect.
 * populateData supplies every tuning value and must run before a cast.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.nightelf.moonpriestess;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityNoTargetSpellBase;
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
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentModel;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class CAbilityStarfall extends CAbilityNoTargetSpellBase {
	private float damagePerWave;
	private float areaOfEffect;
	private float interval;
	private float buildingFactor;
	private War3ID buffId;
	private War3ID effectId;

	/**
	 * Tick at which doChannelTick starts returning false, which ends the channel.
	 */
	private int channelEndTick;
	private int nextWaveTick;
	/**
	 * Set once the lead-in effect has played for the coming wave, so it plays only once per wave.
	 * It is cleared when that wave lands.
	 */
	private boolean starsFalling;
	private SimulationRenderComponentModel sky;
	/**
	 * Lead time in seconds before each wave at which the target effect starts. It is rounded up to
	 * whole ticks through ticks().
	 */
	private static final float STAR_FALL_TIME = 0.767f;

	/**
	 * Maps each unit to the buff this ability placed on it. The map keeps insertion order and is
	 * emptied in doChannelEnd.
	 */
	private final Map<CUnit, CBuffSpellArt> buffed = new LinkedHashMap<>();

	public CAbilityStarfall(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	/**
	 * A null id and War3ID.NONE both count as absent. The buff and sky logic is skipped for
	 * either.
	 */
	private static boolean isSet(final War3ID id) {
		return id != null && !War3ID.NONE.equals(id);
	}

	/**
	 * Callback for enumUnitsInRange: collects visible units that the allowed-targets rules permit
	 * into affected. It returns false for every unit.
	 */
	private boolean filterTargetable(final CSimulation game, final CUnit caster, final Set<CUnit> affected,
			final CUnit target) {
		if (target.canBeAreaTargetedBy(game, caster, CAreaTargetVisibility.VISIBLE, getTargetsAllowed())) {
			affected.add(target);
		}
		return false;
	}

	/**
	 * Nulling the field makes repeated calls harmless, for example when a channel ends after a
	 * recast has already replaced the sky.
	 */
	private void removeSky() {
		if (this.sky != null) {
			this.sky.remove();
			this.sky = null;
		}
	}

	/**
	 * Converts seconds to whole simulation steps, rounding up.
	 */
	private static int ticks(final float seconds) {
		return CTimer.ceilSteps(seconds);
	}

	/**
	 * Keep one CBuffSpellArt per affected unit: entries whose buff is gone or whose
	 * unit left the area are dropped (removing the buff if still present), and
	 * newly affected units receive a fresh buff.
	 */
	private void updateBuffs(final CSimulation game, final Set<CUnit> affected) {
		// With no buff id, nothing is ever added to buffed, so doChannelEnd has nothing to strip.
		if (!isSet(this.buffId)) {
			return;
		}
		final Iterator<Map.Entry<CUnit, CBuffSpellArt>> it = this.buffed.entrySet().iterator();
		while (it.hasNext()) {
			final Map.Entry<CUnit, CBuffSpellArt> entry = it.next();
			// An entry is kept only if the unit still holds the buff and is still in the area. If
			// the unit left, its buff is removed and the entry dropped. If the buff is already
			// gone, the entry is dropped, and the loop below gives the unit a fresh buff if it is
			// still inside.
			if (entry.getKey().getAbilities().contains(entry.getValue())) {
				if (!affected.contains(entry.getKey())) {
					entry.getKey().remove(game, entry.getValue());
				} else {
					continue;
				}
			}
			it.remove();
		}
		for (final CUnit unit : affected) {
			if (!this.buffed.containsKey(unit)) {
				final CBuffSpellArt buff = new CBuffSpellArt(game.getHandleIdAllocator().createId(), this.buffId, false,
						false);
				unit.add(game, buff);
				this.buffed.put(unit, buff);
			}
		}
	}

	/**
	 * Runs the same cleanup whether or not the channel was interrupted. Only buffs the units still
	 * hold are removed.
	 */
	@Override
	public void doChannelEnd(final CSimulation simulation, final CUnit unit, final AbilityTarget target,
			final boolean interrupted) {
		for (final Map.Entry<CUnit, CBuffSpellArt> entry : this.buffed.entrySet()) {
			if (entry.getKey().getAbilities().contains(entry.getValue())) {
				entry.getKey().remove(simulation, entry.getValue());
			}
		}
		this.buffed.clear();
		removeSky();
	}

	@Override
	public boolean doChannelTick(final CSimulation game, final CUnit caster, final AbilityTarget target) {
		final int now = game.getGameTurnTick();

		// The set is rebuilt on every call, so damage hits whoever is in range at the wave tick,
		// not whoever was there at cast.
		final Set<CUnit> affected = new LinkedHashSet<>();
		game.getWorldCollision().enumUnitsInRange(caster.getX(), caster.getY(), this.areaOfEffect, next -> {
			return filterTargetable(game, caster, affected, next);
		});

		updateBuffs(game, affected);

		if (!this.starsFalling) {
			// Lead-in window. The target effect uses buffId, so no effect plays when the buff is
			// unset. At the minimum interval of 0.1 s the window opens immediately after each
			// wave.
			if (now >= (this.nextWaveTick - ticks(STAR_FALL_TIME))) {
				this.starsFalling = true;
				if (isSet(this.buffId)) {
					for (final CUnit affectedUnit : affected) {
						game.createTemporarySpellEffectOnUnit(affectedUnit, this.buffId, CEffectType.TARGET);
					}
				}
			}
		}

		if (now >= this.nextWaveTick) {
			// The next wave is scheduled from now, not from the old wave tick, so a late tick
			// shifts the following waves.
			this.nextWaveTick = now + ticks(this.interval);
			this.starsFalling = false;

			for (final CUnit affectedUnit : affected) {
				float damage = this.damagePerWave;
				if (affectedUnit.isBuilding()) {
					// Example: 50 damage per wave with a building factor of 0.5 deals 25 to a
					// building.
					damage *= this.buildingFactor;
				}
				affectedUnit.damage(game, caster, CAbilitySpellBase.DAMAGE_FLAGS, CAttackType.SPELLS,
						CDamageType.UNIVERSAL, CWeaponSoundTypeJass.WHOKNOWS.name(), damage);
			}
		}

		// Damage is applied before this check, so a wave that falls on the final tick still lands.
		return now < this.channelEndTick;
	}

	@Override
	public boolean doEffect(final CSimulation game, final CUnit unit, final AbilityTarget target) {
		final int now = game.getGameTurnTick();
		this.channelEndTick = now + ticks(getDuration());
		// The first wave comes one full interval after the cast, so the cast tick deals no damage.
		this.nextWaveTick = now + ticks(this.interval);
		this.starsFalling = false;

		game.getHarmfulAreas().add(game, unit, unit.getX(), unit.getY(), this.areaOfEffect, this.interval * 2,
				getDuration(), true);

		game.createTemporarySpellEffectOnUnit(unit, getAlias(), CEffectType.CASTER);

		// Clears any sky left from an earlier cast before spawning a new one, so the old effect is
		// not left behind.
		removeSky();
		if (isSet(this.effectId)) {
			this.sky = game.spawnSpellEffectOnPoint(unit.getX(), unit.getY(), unit.getFacing(), this.effectId,
					CEffectType.EFFECT, 0);
		}

		return true;
	}

	@Override
	public int getBaseOrderId() {
		return 852183;
	}

	@Override
	public void populateData(final GameObject abilityGameObject, final int level) {
		this.damagePerWave = abilityGameObject.getFieldAsFloat("DataA" + level, 0);
		// Keeps the interval at 0.1 s or more; a zero or negative interval would bring a wave on
		// every tick.
		this.interval = Math.max(0.1f, abilityGameObject.getFieldAsFloat("DataB" + level, 0));
		this.buildingFactor = abilityGameObject.getFieldAsFloat("DataC" + level, 0);
		this.areaOfEffect = abilityGameObject.getFieldAsFloat("Area" + level, 0);
		this.buffId = AbstractCAbilityTypeDefinition.getBuffId(abilityGameObject, level);
		this.effectId = AbstractCAbilityTypeDefinition.getEffectId(abilityGameObject, level);
	}
}
