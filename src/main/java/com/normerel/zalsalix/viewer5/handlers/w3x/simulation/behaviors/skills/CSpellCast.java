/*
 * Keeps the state of one cast in effectTick and channeling, and its event state in a CSpellEvents
 * owned by this object. A behavior calls reset when a new order starts, update once per step until
 * it returns false, and end when the behavior ends. update reaches the effect, pays mana and
 * starts the cooldown; end closes any open channel as interrupted. The target passed in goes to
 * the ability unchanged, while trigger events get it through eventTarget.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.skills;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityNoTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;

/**
 * The steps of one cast of a spell, which the spell behaviors share: the casting time, then the
 * effect (the mana is paid and the cooldown starts), then the channel for as long as the spell
 * goes on with it. The triggers of each phase run as {@link CSpellEvents} says.
 */
final class CSpellCast {
	/**
	 * -1 means casting has not started; otherwise it holds the tick on which the effect lands.
	 */
	private int effectTick = -1;
	private boolean channeling;
	/**
	 * Tracks whether begin events fired, so end events fire once per cast.
	 */
	private final CSpellEvents events = new CSpellEvents();

	/** A new cast, from the first step on which the caster is ready. */
	void reset() {
		this.effectTick = -1;
		this.channeling = false;
	}

	/**
	 * One step of the cast.
	 *
	 * @return whether the cast goes on
	 */
	boolean update(final CSimulation game, final CUnit caster, final CAbilitySpellBase ability,
			final AbilityTarget target) {
		// While channeling, each step asks the ability whether to go on. The first false ends the
		// channel as not interrupted and fires the finished end events.
		if (this.channeling) {
			if (ability.doChannelTick(game, caster, target)) {
				return true;
			}
			this.channeling = false;
			ability.doChannelEnd(game, caster, target, false);
			this.events.end(game, caster, ability, eventTarget(ability, target), true);
			return false;
		}
		final int tick = game.getGameTurnTick();
		// The first step starts the casting time, plays the casting animation and fires the begin
		// events. For example, at tick 200 with wholeSteps giving 5, the effect lands on tick 205.
		if (this.effectTick < 0) {
			this.effectTick = tick + CTimer.wholeSteps(ability.getCastingTime());
			caster.getUnitAnimationListener().playAnimation(true, ability.getCastingPrimaryTag(),
					ability.getCastingSecondaryTags(), 1.0f, true);
			this.events.begin(game, caster, ability, eventTarget(ability, target));
		}
		// If wholeSteps gives 0, the effect lands on the same step the cast began.
		if (tick < this.effectTick) {
			return true;
		}
		// Mana is deducted only on the effect step, so a cast broken off during the casting time
		// costs no mana and starts no cooldown.
		caster.setMana(caster.getMana() - ability.getManaCost());
		caster.beginCooldown(game, ability.getAlias(), ability.getCooldown());
		this.events.effect(game, caster, ability, eventTarget(ability, target));
		// doEffect's result decides whether a channel follows. Without one, the end events fire at
		// once and the cast reports it is over.
		this.channeling = ability.doEffect(game, caster, target);
		if (!this.channeling) {
			this.events.end(game, caster, ability, eventTarget(ability, target), true);
		}
		return this.channeling;
	}

	/** A cast cut short while channeling ends the channel as interrupted. */
	void end(final CSimulation game, final CUnit caster, final CAbilitySpellBase ability,
			final AbilityTarget target) {
		// A channel still open when the behavior ends is closed with interrupted set to true.
		if (this.channeling) {
			this.channeling = false;
			ability.doChannelEnd(game, caster, target, true);
		}
		// finished is false here, but after a normal finish the events object has already closed,
		// so this call fires nothing.
		this.events.end(game, caster, ability, eventTarget(ability, target), false);
		// effectTick is reset only here and in reset, because update leaves it set after the
		// effect lands.
		this.effectTick = -1;
	}

	/** What the triggers see the spell cast at: nothing for a spell without a target. */
	private static AbilityTarget eventTarget(final CAbilitySpellBase ability, final AbilityTarget target) {
		// The ability itself still receives the caster as its target; only the trigger scopes see
		// null.
		return ability instanceof CAbilityNoTargetSpellBase ? null : target;
	}
}
