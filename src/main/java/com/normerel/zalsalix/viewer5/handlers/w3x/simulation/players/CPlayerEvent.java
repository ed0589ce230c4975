/*
 * Binds one trigger to one event type of one player, with an optional filter. Firing does not run
 * the trigger at once; it queues the trigger on the global scope. Removal asks the owning CPlayer
 * to drop this event. ScopeBuilder is the hook that makes the execution scope that a firing is
 * given.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.scope.trigger.RemovableTriggerEvent;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.interpreter.ast.scope.trigger.TriggerBooleanExpression;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;

/**
 * An event of one player that a trigger registered for. The player keeps it until the trigger
 * removes it.
 */
public class CPlayerEvent extends RemovableTriggerEvent {
	private final GlobalScope globalScope;
	private final CPlayerJass player;
	private final JassGameEventsWar3 eventType;
	/**
	 * Passed through to queueTrigger as it is; per the fire comment, it may be absent.
	 */
	private final TriggerBooleanExpression filter;

	public CPlayerEvent(final GlobalScope globalScope, final CPlayerJass player, final Trigger trigger,
			final JassGameEventsWar3 eventType, final TriggerBooleanExpression filter) {
		super(trigger);
		this.globalScope = globalScope;
		this.player = player;
		this.eventType = eventType;
		this.filter = filter;
	}

	public CPlayerJass getPlayer() {
		return this.player;
	}

	public JassGameEventsWar3 getEventType() {
		return this.eventType;
	}

	/**
	 * Queues the trigger with the scope of this firing; the filter, if any, is checked in the same
	 * scope before the trigger's conditions.
	 */
	public void fire(final TriggerExecutionScope scope) {
		// The same scope object is passed in all three scope positions, so the filter, the
		// conditions and the actions see one scope.
		this.globalScope.queueTrigger(this.filter, scope, getTrigger(), scope, scope);
	}

	@Override
	public void remove() {
		// Only a CPlayer is asked to drop the event; for any other CPlayerJass this call changes
		// nothing.
		if (this.player instanceof CPlayer) {
			((CPlayer) this.player).removeEvent(this);
		}
	}

	/**
	 * Makes the scope that a trigger of a player event runs in.
	 */
	public interface ScopeBuilder {
		TriggerExecutionScope create(JassGameEventsWar3 eventType, Trigger trigger, CPlayer player);
	}
}
