/*
 * Holds one sync-data trigger registration for a player and a prefix; fireSync receives each
 * synced prefix and payload and, when the prefix matches, queues the trigger with a player-sync
 * execution scope.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;

/** One sync-data trigger event: fires when a synced payload carries its prefix. */
public class CPlayerSyncEvent extends CPlayerEvent {
	private final GlobalScope globalScope;
	/**
	 * The scope and player are kept here as well, so that fireSync can build the execution scope
	 * and queue the trigger.
	 */
	private final CPlayerJass player;
	private final String prefix;

	public CPlayerSyncEvent(final GlobalScope globalScope, final CPlayerJass player,
			final Trigger trigger, final String prefix) {
		super(globalScope, player, trigger, JassGameEventsWar3.EVENT_PLAYER_SYNC_DATA, null);
		this.globalScope = globalScope;
		this.player = player;
		// A null prefix is stored as an empty string, so the equals call in fireSync never runs on
		// null.
		this.prefix = (prefix == null) ? "" : prefix;
	}

	/** Queues the trigger when the synced prefix matches this event. */
	public void fireSync(final String sentPrefix, final String data) {
		// The match is exact and case-sensitive, and a null sentPrefix never matches.
		if (this.prefix.equals(sentPrefix)) {
			final CommonTriggerExecutionScope scope = CommonTriggerExecutionScope.playerSyncScope(this.getTrigger(),
					this.player, sentPrefix, data);
			this.globalScope.queueTrigger(null, null, this.getTrigger(), scope, scope);
		}
	}
}
