package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;

/** Map key event */
public class CPlayerKeyEvent extends CPlayerEvent
{
	private final GlobalScope globalScope;
	private final CPlayerJass player;
	private final int key;
	private final int metaKey;

	public CPlayerKeyEvent(GlobalScope globalScope, CPlayerJass player, Trigger trigger, int key, int metaKey, boolean keyDown)
	{
		// Key down and key up are separate event types, so each instance listens for one direction
		// only.
		super(globalScope, player, trigger, keyDown ? JassGameEventsWar3.EVENT_PLAYER_KEY_DOWN : JassGameEventsWar3.EVENT_PLAYER_KEY_UP, null);
		this.globalScope = globalScope;
		this.player = player;
		this.key = key;
		this.metaKey = metaKey;
	}

	/**
	 * Queues the trigger when the key and meta key match this event.
	 * 
	 * @param key
	 *            - the key code
	 * @param metaKey
	 *            - the meta key state
	 * @param keyDown
	 *            - true when keydown event, false for keyup
	 */
	public void fireKey(int key, int metaKey, boolean keyDown)
	{
		// Both the key and the meta key state must match exactly. keyDown is not compared here; it
		// is only passed on to the trigger scope.
		if ((this.key == key) && (this.metaKey == metaKey))
		{
			final CommonTriggerExecutionScope triggerScope = CommonTriggerExecutionScope.playerKeyScope(getTrigger(), this.player, key, metaKey, keyDown);
			// The trigger is queued on the global scope rather than run during this call.
			this.globalScope.queueTrigger(null, null, getTrigger(), triggerScope, triggerScope);
		}
	}
}
