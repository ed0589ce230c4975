/*
 * Registers a player event that fires on alliance changes. It passes the fixed alliance-changed
 * event id to the base player event and keeps the alliance type for callers to read.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;

public class CPlayerAllianceEvent extends CPlayerEvent {
	/**
	 * Set once in the constructor and returned unchanged by getAllianceType.
	 */
	private final CAllianceType allianceType;

	public CPlayerAllianceEvent(final GlobalScope globalScope, final CPlayerJass player, final Trigger trigger,
			final CAllianceType allianceType) {
		super(globalScope, player, trigger, JassGameEventsWar3.EVENT_PLAYER_ALLIANCE_CHANGED, null);
		this.allianceType = allianceType;
	}

	public CAllianceType getAllianceType() {
		return this.allianceType;
	}

}
