/*
 * Runs a channel that keeps friendly non-hero units around the caster invulnerable. doEffect fixes
 * the tick when the channel ends and may put a non-protecting buff on the caster. Each
 * doChannelTick then scans the area, drops map entries whose buff is gone, starts or stops each
 * buff's linger by whether its unit is still inside, and buffs newcomers. doChannelEnd starts
 * linger on every remaining buff and clears the map, so the buffs remove themselves a little later
 * through their own ticking rather than at once.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.orc.shadowhunter;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityNoTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.definitions.impl.AbstractCAbilityTypeDefinition;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CEffectType;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Channeled spell that makes nearby non-hero units of the caster's owner
 * invulnerable while they stay in the area of effect. Protected units keep
 * the protection briefly after leaving the area or when the channel ends.
 */
public class CAbilityBigBadVoodoo extends CAbilityNoTargetSpellBase {
	private float areaOfEffect;
	/**
	 * Units this cast has protected, mapped to the buff it gave them; an entry stays after its
	 * unit leaves the area and is dropped only once that buff is gone from the unit.
	 */
	private final Map<CUnit, CBuffBigBadVoodoo> protectedUnits = new LinkedHashMap<>();
	private War3ID protectedBuffId;
	private War3ID casterBuffId;
	private CBuffBigBadVoodoo casterBuff;
	private int channelEndTick;

	public CAbilityBigBadVoodoo(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	@Override
	public int getBaseOrderId() {
		return 852503;
	}

	@Override
	public void populateData(final GameObject worldEditorAbility, final int level) {
		this.areaOfEffect = worldEditorAbility.getFieldAsFloat("Area" + level, 0);
		this.protectedBuffId = AbstractCAbilityTypeDefinition.getBuffId(worldEditorAbility, level, 0);
		this.casterBuffId = AbstractCAbilityTypeDefinition.getBuffId(worldEditorAbility, level, 1);
	}

	@Override
	public boolean doEffect(final CSimulation simulation, final CUnit caster, final AbilityTarget target) {
		// For example, a cast at tick 200 with a duration that rounds up to 10 steps gives 210,
		// and doChannelTick keeps returning true through tick 209.
		this.channelEndTick = simulation.getGameTurnTick() + CTimer.ceilSteps(getDuration());
		simulation.createTemporarySpellEffectOnUnit(caster, getAlias(), CEffectType.CASTER);
		if (this.casterBuffId != null) {
			// The caster buff is built with protecting false, so it marks the caster but grants no
			// invulnerability.
			this.casterBuff = new CBuffBigBadVoodoo(simulation.getHandleIdAllocator().createId(), this.casterBuffId,
					false);
			caster.add(simulation, this.casterBuff);
		}
		return true; // keep channeling
	}

	@Override
	public boolean doChannelTick(final CSimulation simulation, final CUnit caster, final AbilityTarget target) {
		final Set<CUnit> inArea = new LinkedHashSet<>();
		simulation.getWorldCollision().enumUnitsInRange(caster.getX(), caster.getY(), this.areaOfEffect, enumUnit -> {
			// Only units of the caster's own player that have no hero data and pass the spell's
			// target rules count as inside.
			if ((enumUnit.getPlayerIndex() == caster.getPlayerIndex()) && (enumUnit.getHeroData() == null)
					&& enumUnit.canBeTargetedBy(simulation, caster, getTargetsAllowed())) {
				inArea.add(enumUnit);
			}
			return false;
		});

		// Forget units that no longer have the buff; start or stop lingering by area
		final Iterator<Map.Entry<CUnit, CBuffBigBadVoodoo>> it = this.protectedUnits.entrySet().iterator();
		while (it.hasNext()) {
			final Map.Entry<CUnit, CBuffBigBadVoodoo> entry = it.next();
			// A buff gone from its unit, as when its linger ran out, ends tracking; because this
			// loop runs before the one below, a unit that is back in the area gets a fresh buff in
			// the same tick.
			if (!entry.getKey().getAbilities().contains(entry.getValue())) {
				it.remove();
			} else if (inArea.contains(entry.getKey())) {
				entry.getValue().stopLinger(); // Still in range, stop linger timer
			} else {
				entry.getValue().startLinger(simulation); // Left area, start linger timer
			}
		}

		// Apply protection to new units
		for (final CUnit unit : inArea) {
			if (!this.protectedUnits.containsKey(unit)) {
				final CBuffBigBadVoodoo buff = new CBuffBigBadVoodoo(simulation.getHandleIdAllocator().createId(),
						this.protectedBuffId, true);
				unit.add(simulation, buff);
				this.protectedUnits.put(unit, buff);
			}
		}
		return simulation.getGameTurnTick() < this.channelEndTick; // keep channeling until duration expires
	}

	@Override
	public void doChannelEnd(final CSimulation game, final CUnit unit, final AbilityTarget target,
			final boolean interrupted) {
		// Start linger timers on remaining protected units
		for (final CBuffBigBadVoodoo buff : this.protectedUnits.values()) {
			// startLinger keeps an end tick that is already set, so units that had left the area
			// do not get their delay extended here.
			buff.startLinger(game);
		}
		// Clearing forgets the buffs without removing them, which leaves each to expire on its own
		// and lets a later cast start with an empty map.
		this.protectedUnits.clear();
		if (this.casterBuff != null) {
			unit.remove(game, this.casterBuff);
			this.casterBuff = null;
		}
	}
}
