/*
 * Makes nearby units take a fixed order that targets the caster, in one or more pulses. doEffect
 * sets the pulse count and fires the first pulse at once. onTick fires each later pulse when the
 * game tick reaches nextPulseTick, and stops if the caster dies. Each pulse collects living,
 * unhidden, targetable units within the area, sorts them by preference rank and then by distance,
 * and orders them until maximumUnits orders have been accepted.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.nightelf.units;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityNoTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CEffectType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Taunt orders the units in range to target the caster, in one or more pulses.
 */
public class CAbilityTaunt extends CAbilityNoTargetSpellBase {
	/**
	 * Cap on accepted orders per pulse; zero or less means no unit is ordered.
	 */
	private int maximumUnits;
	/**
	 * If both preference flags are set, every unit ranks 1 and distance alone decides the order.
	 */
	private boolean preferHostiles;
	private boolean preferFriendlies;
	private int pulseCount;
	private float pulseInterval;
	private float areaOfEffect;

	/**
	 * Pulses still to fire, shared by doEffect and onTick; a new cast resets it even if pulses
	 * remain.
	 */
	private int pulsesLeft;
	private int nextPulseTick;

	public CAbilityTaunt(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	@Override
	public int getBaseOrderId() {
		return 852520;
	}

	@Override
	public void populateData(final GameObject worldEditorAbility, final int level) {
		this.maximumUnits = worldEditorAbility.getFieldAsInteger("DataA" + level, 0);
		this.preferHostiles = worldEditorAbility.getFieldAsBoolean("DataB" + level, 0);
		this.preferFriendlies = worldEditorAbility.getFieldAsBoolean("DataC" + level, 0);
		this.pulseCount = worldEditorAbility.getFieldAsInteger("DataD" + level, 0);
		// Clamped so a cast always pulses at least once.
		if (this.pulseCount < 1) {
			this.pulseCount = 1;
		}
		this.pulseInterval = worldEditorAbility.getFieldAsFloat("DataE" + level, 0);
		this.areaOfEffect = worldEditorAbility.getFieldAsFloat("Area" + level, 0);
	}

	@Override
	public boolean doEffect(final CSimulation simulation, final CUnit caster, final AbilityTarget target) {
		this.pulsesLeft = this.pulseCount;
		pulse(simulation, caster);
		// Returns false after the first pulse; the remaining pulses are fired from onTick.
		return false;
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
		// Fires at most one pulse per tick, even when the interval rounds to zero steps.
		if ((this.pulsesLeft > 0) && (game.getGameTurnTick() >= this.nextPulseTick)) {
			if (unit.isDead()) {
				this.pulsesLeft = 0;
				return;
			}
			pulse(game, unit);
		}
	}

	private void pulse(final CSimulation simulation, final CUnit caster) {
		// Decremented first. Example: with pulseCount 3, doEffect leaves 2, and onTick fires two
		// more.
		this.pulsesLeft--;
		this.nextPulseTick = simulation.getGameTurnTick() + CTimer.wholeSteps(this.pulseInterval);

		simulation.createTemporarySpellEffectOnUnit(caster, getAlias(), CEffectType.CASTER);

		final List<CUnit> collected = new ArrayList<>();
		simulation.getWorldCollision().enumUnitsInRange(caster.getX(), caster.getY(), this.areaOfEffect, unit -> {
			if ((unit != caster) && !unit.isDead() && !unit.isHidden()
					&& unit.canBeTargetedBy(simulation, caster, getTargetsAllowed())) {
				collected.add(unit);
			}
			return false;
		});
		// Preferred units first, then nearest first
		collected.sort(Comparator.comparingInt((CUnit unit) -> preferenceRank(simulation, caster, unit))
				.thenComparingDouble(unit -> caster.distance(unit)));

		int taunted = 0;
		for (int i = 0; (i < collected.size()) && (taunted < this.maximumUnits); i++) {
			// Only accepted orders count toward maximumUnits, so a unit that refuses frees its
			// slot for the next one in sorted order.
			if (collected.get(i).order(simulation, 851983, caster)) {
				taunted++;
			}
		}
	}

	private int preferenceRank(final CSimulation simulation, final CUnit caster, final CUnit unit) {
		// A unit counts as hostile when its owner does not hold the passive alliance toward the
		// caster's owner. Example: with preferHostiles set, a hostile unit ranks 0 and an allied
		// one ranks 1, so hostiles are ordered first.
		final boolean hostile = !simulation.getPlayer(unit.getPlayerIndex())
				.hasAlliance(caster.getPlayerIndex(), CAllianceType.PASSIVE);
		if (this.preferHostiles && !hostile) {
			return 1;
		}
		if (this.preferFriendlies && hostile) {
			return 1;
		}
		return 0;
	}
}
