/*
 * Sits in front of another listener on behalf of one player. Each call is first encoded by a
 * private Encoder, and the bytes are added to the simulation's command log with the current game
 * turn tick and this player's index. Only then are those same bytes decoded into the executor.
 * Live play therefore goes through the same decode as a replay of the log, so a null string
 * reaches the executor as an empty string and overlong text arrives truncated, just as on replay.
 * Every listener method encodes and then calls apply, in that order.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;

/**
 * A {@link CPlayerUnitOrderListener} that encodes every player command, records
 * the bytes in the game's command log and then decodes those bytes into the
 * given executor, so live commands are applied through the same decode as
 * recorded ones.
 */
public class CPlayerCommandRecorder implements CPlayerUnitOrderListener {
	/**
	 * There is one encoder per recorder, emptied by every apply. A method that encoded without
	 * calling apply would leave its bytes to be logged together with the next command.
	 */
	private final CPlayerCommandCodec.Encoder encoder = new CPlayerCommandCodec.Encoder();
	private final CSimulation game;
	/**
	 * Fixed for the recorder's life, so every entry it logs is tagged with this one player.
	 */
	private final int playerIndex;
	/**
	 * Receives calls only through decode, never directly from the recorder's own methods.
	 */
	private final CPlayerUnitOrderListener executor;

	public CPlayerCommandRecorder(final CSimulation game, final int playerIndex,
			final CPlayerUnitOrderListener executor) {
		this.game = game;
		this.playerIndex = playerIndex;
		this.executor = executor;
	}

	/**
	 * Takes the command encoded into the encoder, records it for the current game
	 * turn tick and then applies it through the decode.
	 */
	private void apply() {
		// take returns a fresh array and clears the encoder, so later commands do not overwrite
		// the array logged and decoded here.
		final byte[] command = encoder.take();
		// The entry is added before decoding, so it stays in the log even when decode throws, for
		// example on a group order with lists of unequal length. Its tick is the one current when
		// the command was issued.
		game.getPlayerCommandLog().add(game.getGameTurnTick(), playerIndex, command);
		// The executor receives each argument in the same position the caller gave it, because the
		// encoder writes, and decode reads, each parameter in order.
		CPlayerCommandCodec.decode(command, executor);
	}

	@Override
	public void chatMessage(final int type, final int recipientPlayerMask, final String message) {
		encoder.chatMessage(type, recipientPlayerMask, message);
		apply();
	}

	@Override
	public void cheat(final String cheatName) {
		encoder.cheat(cheatName);
		apply();
	}

	@Override
	public void clickDialogButton(final int dialogButtonId, final int unitHandleId) {
		encoder.clickDialogButton(dialogButtonId, unitHandleId);
		apply();
	}

	@Override
	public void fireGameEvent(final int eventId) {
		encoder.fireGameEvent(eventId);
		apply();
	}

	@Override
	public void frameEvent(final int eventFrameHandleId, final int eventType, final float value, final String string) {
		encoder.frameEvent(eventFrameHandleId, eventType, value, string);
		apply();
	}

	public int getPlayerIndex() {
		return playerIndex;
	}

	@Override
	public void issueDropItemAtPointOrder(final int orderId, final int unitHandleId,
			final int targetItemHandleId, final int orderXHandleId, final float orderX, final float orderY,
			final boolean isDirectedPlayerOrder) {
		// Arguments are passed on by position. The parameter names here differ from the encoder's,
		// but position alone decides which field each value lands in.
		encoder.issueDropItemAtPointOrder(orderId, unitHandleId, targetItemHandleId, orderXHandleId, orderX, orderY,
				isDirectedPlayerOrder);
		apply();
	}

	@Override
	public void issueDropItemAtTargetOrder(final int orderId, final int unitHandleId,
			final int targetItemHandleId, final int targetUnitID, final int widgetHandle,
			final boolean isDirectedPlayerOrder) {
		encoder.issueDropItemAtTargetOrder(orderId, unitHandleId, targetItemHandleId, targetUnitID, widgetHandle,
				isDirectedPlayerOrder);
		apply();
	}

	@Override
	public void issueGroupPointOrder(final int[] unitHandleIds, final int[] orderXHandleIds, final int orderId,
			final float[] orderX, final float[] orderY, final boolean isDirectedPlayerOrder) {
		encoder.issueGroupPointOrder(unitHandleIds, orderXHandleIds, orderId, orderX, orderY, isDirectedPlayerOrder);
		apply();
	}

	@Override
	public void issueGuiPlayerEvent(final int guiPlayerEventID) {
		encoder.issueGuiPlayerEvent(guiPlayerEventID);
		apply();
	}

	@Override
	public void issueImmediateOrder(final int orderId, final int unitHandleId, final int targetItemHandleId,
			final boolean isDirectedPlayerOrder) {
		encoder.issueImmediateOrder(orderId, unitHandleId, targetItemHandleId, isDirectedPlayerOrder);
		apply();
	}

	@Override
	public void issuePointOrder(final int orderId, final int unitHandleId,
			final int orderXHandleId, final float orderX, final float orderY, final boolean isDirectedPlayerOrder) {
		encoder.issuePointOrder(orderId, unitHandleId, orderXHandleId, orderX, orderY, isDirectedPlayerOrder);
		apply();
	}

	@Override
	public void issueTargetOrder(final int orderId, final int unitHandleId, final int targetUnitID,
			final int widgetHandle, final boolean isDirectedPlayerOrder) {
		encoder.issueTargetOrder(orderId, unitHandleId, targetUnitID, widgetHandle, isDirectedPlayerOrder);
		apply();
	}

	@Override
	public void keyEvent(final int key, final int unknown, final boolean isKeyDown) {
		encoder.keyEvent(key, unknown, isKeyDown);
		apply();
	}

	@Override
	public void leaveGame() {
		encoder.leaveGame();
		apply();
	}

	@Override
	public void minimapSignal(final float x, final float y) {
		encoder.minimapSignal(x, y);
		apply();
	}

	@Override
	public void mouseEvent(final int mouseEventType, final float x, final float y, final int isMouseButtonDown) {
		encoder.mouseEvent(mouseEventType, x, y, isMouseButtonDown);
		apply();
	}

	@Override
	public void saveGame(final String filename) {
		encoder.saveGame(filename);
		apply();
	}

	@Override
	public void selectUnits(final int[] deselectedUnitIds, final int[] selectedUnitIds) {
		encoder.selectUnits(deselectedUnitIds, selectedUnitIds);
		apply();
	}

	@Override
	public void setAlliance(final int playerColorId, final int otherPlayerColorId, final boolean alliance) {
		encoder.setAlliance(playerColorId, otherPlayerColorId, alliance);
		apply();
	}

	@Override
	public void setGamePaused(final boolean isPaused) {
		encoder.setGamePaused(isPaused);
		apply();
	}

	@Override
	public void syncData(final String prefix, final String data) {
		encoder.syncData(prefix, data);
		apply();
	}

	@Override
	public void trackableEvent(final int trackableHandleId, final boolean isMouseOver) {
		encoder.trackableEvent(trackableHandleId, isMouseOver);
		apply();
	}

	@Override
	public void transferResources(final int playerId, final int otherPlayerId, final int resourceId) {
		encoder.transferResources(playerId, otherPlayerId, resourceId);
		apply();
	}

	@Override
	public void unitCancelTrainingItem(final int unitHandleId, final int unknown) {
		encoder.unitCancelTrainingItem(unitHandleId, unknown);
		apply();
	}
}
