/*
 * Watches one player's chat for a chosen text and queues the event's trigger when a message
 * matches. fireChat tests each message with matches, which either needs the message to equal the
 * detect text or only to contain it. On a match it builds a chat scope from the trigger, player,
 * message and detect text, and queues the trigger on the global scope with that scope.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;

public class CPlayerChatEvent extends CPlayerEvent {
	private final GlobalScope globalScope;
	private final CPlayerJass player;
	private final String chatMessageToDetect;
	private final boolean exactMatchOnly;

	public CPlayerChatEvent(final GlobalScope globalScope, final CPlayerJass player, final Trigger trigger,
			final String chatMessageToDetect, final boolean exactMatchOnly) {
		super(globalScope, player, trigger, JassGameEventsWar3.EVENT_PLAYER_CHAT, null);
		this.globalScope = globalScope;
		this.player = player;
		// a null message to detect is treated as an empty one
		this.chatMessageToDetect = chatMessageToDetect == null ? "" : chatMessageToDetect;
		this.exactMatchOnly = exactMatchOnly;
	}

	public void fireChat(final String chat) {
		if (matches(chat)) {
			final CommonTriggerExecutionScope subTriggerScope = CommonTriggerExecutionScope.playerChatScope(getTrigger(),
					this.player, chat, this.chatMessageToDetect);
			this.globalScope.queueTrigger(null, null, getTrigger(), subTriggerScope, subTriggerScope);
		}
	}

	public boolean matches(final String chat) {
		if (this.exactMatchOnly) {
			return chat.equals(this.chatMessageToDetect);
		} else {
			// When the detect text is empty, for example because it was given as null, contains is
			// true for every message, so any chat fires the trigger.
			return chat.contains(this.chatMessageToDetect);
		}
	}
}
