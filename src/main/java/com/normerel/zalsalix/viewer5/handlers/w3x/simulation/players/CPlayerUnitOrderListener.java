/*
 * Declares one method for each kind of player command. All take only primitives, arrays and
 * strings, so a command can be held and passed on as plain values, and the receiver resolves the
 * handles and indexes against its own game. CPlayerUnitOrderExecutor applies the commands to the
 * game; CPlayerUnitOrderListenerDelaying holds them and forwards them to another listener later.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

/**
 * Receives the commands a player gives the game: orders to units, selection, chat, alliances,
 * dialogs, and the other input the simulation must see on every machine. Each method is one
 * command kind of {@link CPlayerCommandCodec}.
 */
public interface CPlayerUnitOrderListener {
	void issueTargetOrder(int unitHandleId, int orderId, int targetHandleId, int orderTargetId,
			boolean isDirectedPlayerOrder);

	void issuePointOrder(int unitHandleId, int orderId, int orderXHandleId, float orderX, float orderY,
			boolean isDirectedPlayerOrder);

	/**
	 * Parallel arrays: entry i of each array belongs to the same unit.
	 */
	void issueGroupPointOrder(int[] unitHandleIds, int[] orderXHandleIds, int orderId, float[] orderX,
			float[] orderY, boolean isDirectedPlayerOrder);

	void issueDropItemAtPointOrder(int targetItemHandleId, int unitHandleId, int orderId, int orderXHandleId,
			float orderX, float orderY, boolean isDirectedPlayerOrder);

	void issueDropItemAtTargetOrder(int targetItemHandleId, int unitHandleId, int orderId,
			int orderTargetHandleId, int orderTargetId, boolean isDirectedPlayerOrder);

	void issueImmediateOrder(int targetItemHandleId, int unitHandleId, int orderId, boolean isDirectedPlayerOrder);

	void unitCancelTrainingItem(int unitHandleId, int itemHandleId);

	void issueGuiPlayerEvent(int guiPlayerEventID);

	/** The player's selection lets the first units go and takes the second. */
	void selectUnits(int[] deselectedUnitIds, int[] selectedUnitIds);

	/**
	 * The type and the recipient mask are not read by the executor; it hands them to the host
	 * unchanged.
	 */
	void chatMessage(int type, int recipientPlayerMask, String message);

	void clickDialogButton(int dialogButtonId, int dialogId);

	void setAlliance(int playerColorId, int otherPlayerColorId, boolean alliance);

	void transferResources(int fromPlayerId, int toPlayerId, int resourceTypeId);

	void fireGameEvent(int eventId);

	void saveGame(String filename);

	/**
	 * Takes no argument: the player who leaves is the one whose listener receives the call.
	 */
	void leaveGame();

	void cheat(String cheatCode);

	void setGamePaused(boolean isPaused);

	void minimapSignal(float x, float y);

	void trackableEvent(int trackableHandleId, boolean isMouseOver);

	/**
	 * The button state is an int rather than a boolean, and the executor passes it on unchanged.
	 */
	void mouseEvent(int mouseEventType, float x, float y, int isMouseButtonDown);

	void syncData(String prefix, String data);

	void keyEvent(int keyCode, int unknown, boolean isKeyDown);

	void frameEvent(int frameHandleId, int eventType, float value, String string);
}
