/*
 * One callback takes the player, the frame handle id, the event type code and the event's number
 * and text together.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

/**
 * Where the simulation hands a player's event of a script's frame (a click, a value, a text),
 * once it has come through the player's commands to every machine: the script's frame natives.
 */
public interface CFrameEventHandler {
	void frameEvent(CPlayer player, int frameHandleId, int eventType, float value, String text);
}
