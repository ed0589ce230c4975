/*
 * Fires the trigger events of one cast of a spell, player and unit events together, through
 * CUnitEvents.firePlayerThenUnitEvents. The casting flag links begin and end: end fires only after
 * begin, and only once per begin. The effect step also handles item abilities, firing the item use
 * event and letting the inventory that holds the item use it. Each trigger gets a scope built from
 * the caster, the ability and the target passed in.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.skills;

import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitEvents;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;

/**
 * The trigger events of one cast of a spell, in the order of its phases: the caster begins to
 * channel and to cast it, its effect comes, and when the cast is over it finishes (unless it was
 * cut short) and ends. The effect of an item's ability is a use of the item, which spends one of
 * its charges.
 */
public final class CSpellEvents {
	/**
	 * Set by begin and cleared by end; effect neither reads nor changes it.
	 */
	private boolean casting;

	/** The caster begins the cast. */
	public void begin(final CSimulation game, final CUnit caster, final CAbility ability, final AbilityTarget target) {
		this.casting = true;
		// The channel events fire before the cast events, both on the same step.
		fire(game, caster, ability, target, JassGameEventsWar3.EVENT_UNIT_SPELL_CHANNEL,
				JassGameEventsWar3.EVENT_PLAYER_UNIT_SPELL_CHANNEL);
		fire(game, caster, ability, target, JassGameEventsWar3.EVENT_UNIT_SPELL_CAST,
				JassGameEventsWar3.EVENT_PLAYER_UNIT_SPELL_CAST);
	}

	/** The spell takes effect, before it acts. */
	public void effect(final CSimulation game, final CUnit caster, final CAbility ability,
			final AbilityTarget target) {
		fire(game, caster, ability, target, JassGameEventsWar3.EVENT_UNIT_SPELL_EFFECT,
				JassGameEventsWar3.EVENT_PLAYER_UNIT_SPELL_EFFECT);
		// Only an ability bound to an item fires the use event and spends a use of the item.
		final CItem item = ability.getItem();
		if (item != null) {
			CUnitEvents.firePlayerThenUnitEvents(caster, game, JassGameEventsWar3.EVENT_UNIT_USE_ITEM,
					JassGameEventsWar3.EVENT_PLAYER_UNIT_USE_ITEM, (eventType, trigger, unit) -> CommonTriggerExecutionScope
							.unitItemScope(eventType, trigger, unit, item));
			// An item that sits in no inventory still fires the use event, but nothing spends it.
			if (item.getContainedInventory() != null) {
				item.getContainedInventory().useItem(game, caster, item);
			}
		}
	}

	/** The cast is over, finished or cut short; nothing for a cast that did not begin. */
	public void end(final CSimulation game, final CUnit caster, final CAbility ability, final AbilityTarget target,
			final boolean finished) {
		// An end without a begin, or a second end, returns here and fires nothing.
		if (!this.casting) {
			return;
		}
		this.casting = false;
		// The finish events fire only for a cast that ran to its end; ENDCAST fires either way.
		if (finished) {
			fire(game, caster, ability, target, JassGameEventsWar3.EVENT_UNIT_SPELL_FINISH,
					JassGameEventsWar3.EVENT_PLAYER_UNIT_SPELL_FINISH);
		}
		fire(game, caster, ability, target, JassGameEventsWar3.EVENT_UNIT_SPELL_ENDCAST,
				JassGameEventsWar3.EVENT_PLAYER_UNIT_SPELL_ENDCAST);
	}

	private static void fire(final CSimulation game, final CUnit caster, final CAbility ability,
			final AbilityTarget target, final JassGameEventsWar3 unitEventType,
			final JassGameEventsWar3 playerEventType) {
		// The lambda runs once for each trigger, building a spell scope that carries this ability
		// and target.
		CUnitEvents.firePlayerThenUnitEvents(caster, game, unitEventType, playerEventType,
				(eventType, trigger, unit) -> CommonTriggerExecutionScope.unitSpellScope(eventType, trigger, unit,
						ability, target));
	}
}
