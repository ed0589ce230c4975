/*
 * Holds one trigger registration for the player-state-limit event: the superclass keeps the
 * player, trigger and event id, and this class adds the watched player state plus a threshold
 * test. getState names which state value to compare, and isMatching checks a value against the
 * threshold.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.interpreter.ast.scope.variableevent.CLimitOp;
import com.normerel.interpreter.ast.scope.variableevent.VariableEvent;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;

/** One player-state threshold event registered via a trigger. */
public class CPlayerStateEvent extends CPlayerEvent {
	private final CPlayerState state;
	private final VariableEvent limit;

	public CPlayerStateEvent(final GlobalScope globalScope, final CPlayerJass player,
			final Trigger trigger, final CPlayerState state, final CLimitOp limitOp, final double limitValue) {
		super(globalScope, player, trigger, JassGameEventsWar3.EVENT_PLAYER_STATE_LIMIT, null);
		this.state = state;
		// The operator and threshold are wrapped with the trigger in a VariableEvent, which does
		// the comparison.
		this.limit = new VariableEvent(trigger, limitOp, limitValue);
	}

	public CPlayerState getState() {
		return this.state;
	}

	public boolean isMatching(final double value) {
		return this.limit.isMatching(value);
	}
}
