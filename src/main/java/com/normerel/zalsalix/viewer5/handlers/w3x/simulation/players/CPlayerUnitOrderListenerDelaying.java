/*
 * Wraps another listener and turns every command into a Runnable that calls the same method with
 * the same arguments. The Runnable is appended to a list instead of run. publishDelayedActions
 * drains that list in insertion order, so the wrapped listener sees exactly the calls that were
 * made, but all at the moment of publishing. The wrapper never filters, merges or reorders
 * commands; its only state is the pending list, which grows until the next publish.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the local player's commands and hands them to its listener only when
 * {@link #publishDelayedActions} is called: in a local game, once a turn of the game has completed,
 * so that they take effect between two steps, in the order they were given.
 */
public class CPlayerUnitOrderListenerDelaying implements CPlayerUnitOrderListener {
	/**
	 * The listener that finally receives every command.
	 */
	private final CPlayerUnitOrderListener listener;
	/**
	 * The commands not yet published, oldest first; nothing here limits its size.
	 */
	private final List<Runnable> delayedActions = new ArrayList<>();

	public CPlayerUnitOrderListenerDelaying(final CPlayerUnitOrderListener listener) {
		this.listener = listener;
	}

	/** Keeps the command for the next publishing. */
	protected void delay(final Runnable action) {
		// Protected, so that a subclass can put actions of its own into the same queue, in order
		// with the commands.
		this.delayedActions.add(action);
	}

	/** Hands the commands held to the listener, in their order. */
	public void publishDelayedActions() {
		// The list is copied and cleared first. A command given while the actions run, even by one
		// of the actions, is then kept for the next publish instead of extending this loop or
		// breaking its iteration. For example, with three commands held, one publish runs exactly
		// those three.
		final List<Runnable> actions = new ArrayList<>(this.delayedActions);
		this.delayedActions.clear();
		// If an action throws, the rest of this batch is lost: those actions are no longer in the
		// list, and the loop stops.
		for (final Runnable action : actions) {
			action.run();
		}
	}

	@Override
	public void issueTargetOrder(final int unitHandleId, final int orderId, final int targetHandleId,
			final int orderTargetId, final boolean isDirectedPlayerOrder) {
		delay(() -> this.listener.issueTargetOrder(unitHandleId, orderId, targetHandleId, orderTargetId,
				isDirectedPlayerOrder));
	}

	@Override
	public void issuePointOrder(final int unitHandleId, final int orderId, final int orderXHandleId,
			final float orderX, final float orderY, final boolean isDirectedPlayerOrder) {
		delay(() -> this.listener.issuePointOrder(unitHandleId, orderId, orderXHandleId, orderX, orderY,
				isDirectedPlayerOrder));
	}

	@Override
	public void issueGroupPointOrder(final int[] unitHandleIds, final int[] orderXHandleIds, final int orderId,
			final float[] orderX, final float[] orderY, final boolean isDirectedPlayerOrder) {
		// The arrays are captured by reference, not copied. Changing them after this call but
		// before the publish changes what the listener receives.
		delay(() -> this.listener.issueGroupPointOrder(unitHandleIds, orderXHandleIds, orderId, orderX, orderY,
				isDirectedPlayerOrder));
	}

	@Override
	public void issueDropItemAtPointOrder(final int targetItemHandleId, final int unitHandleId,
			final int orderId, final int orderXHandleId, final float orderX, final float orderY,
					final boolean isDirectedPlayerOrder) {
		delay(() -> this.listener.issueDropItemAtPointOrder(targetItemHandleId, unitHandleId, orderId,
				orderXHandleId, orderX, orderY, isDirectedPlayerOrder));
	}

	@Override
	public void issueDropItemAtTargetOrder(final int targetItemHandleId, final int unitHandleId,
			final int orderId, final int orderTargetHandleId, final int orderTargetId,
					final boolean isDirectedPlayerOrder) {
		delay(() -> this.listener.issueDropItemAtTargetOrder(targetItemHandleId, unitHandleId, orderId,
				orderTargetHandleId, orderTargetId, isDirectedPlayerOrder));
	}

	@Override
	public void issueImmediateOrder(final int targetItemHandleId, final int unitHandleId, final int orderId,
			final boolean isDirectedPlayerOrder) {
		delay(() -> this.listener.issueImmediateOrder(targetItemHandleId, unitHandleId, orderId,
				isDirectedPlayerOrder));
	}

	@Override
	public void unitCancelTrainingItem(final int unitHandleId, final int itemHandleId) {
		delay(() -> this.listener.unitCancelTrainingItem(unitHandleId, itemHandleId));
	}

	@Override
	public void issueGuiPlayerEvent(final int guiPlayerEventID) {
		delay(() -> this.listener.issueGuiPlayerEvent(guiPlayerEventID));
	}

	@Override
	public void selectUnits(final int[] deselectedUnitIds, final int[] selectedUnitIds) {
		// As with group orders, the id arrays are kept as they are and read only at publishing
		// time.
		delay(() -> this.listener.selectUnits(deselectedUnitIds, selectedUnitIds));
	}

	@Override
	public void chatMessage(final int type, final int recipientPlayerMask, final String message) {
		delay(() -> this.listener.chatMessage(type, recipientPlayerMask, message));
	}

	@Override
	public void clickDialogButton(final int dialogButtonId, final int dialogId) {
		delay(() -> this.listener.clickDialogButton(dialogButtonId, dialogId));
	}

	@Override
	public void setAlliance(final int playerColorId, final int otherPlayerColorId, final boolean alliance) {
		delay(() -> this.listener.setAlliance(playerColorId, otherPlayerColorId, alliance));
	}

	@Override
	public void transferResources(final int fromPlayerId, final int toPlayerId, final int resourceTypeId) {
		delay(() -> this.listener.transferResources(fromPlayerId, toPlayerId, resourceTypeId));
	}

	@Override
	public void fireGameEvent(final int eventId) {
		delay(() -> this.listener.fireGameEvent(eventId));
	}

	@Override
	public void saveGame(final String filename) {
		delay(() -> this.listener.saveGame(filename));
	}

	@Override
	public void leaveGame() {
		// Leaving is delayed like any other command, so the player's slot stays as it is until the
		// next publish.
		delay(() -> this.listener.leaveGame());
	}

	@Override
	public void cheat(final String cheatCode) {
		delay(() -> this.listener.cheat(cheatCode));
	}

	@Override
	public void setGamePaused(final boolean isPaused) {
		// A pause also waits for the publish, so it takes hold only when the held commands are
		// handed on.
		delay(() -> this.listener.setGamePaused(isPaused));
	}

	@Override
	public void minimapSignal(final float x, final float y) {
		delay(() -> this.listener.minimapSignal(x, y));
	}

	@Override
	public void trackableEvent(final int trackableHandleId, final boolean isMouseOver) {
		delay(() -> this.listener.trackableEvent(trackableHandleId, isMouseOver));
	}

	@Override
	public void mouseEvent(final int mouseEventType, final float x, final float y, final int isMouseButtonDown) {
		delay(() -> this.listener.mouseEvent(mouseEventType, x, y, isMouseButtonDown));
	}

	@Override
	public void syncData(final String prefix, final String data) {
		delay(() -> this.listener.syncData(prefix, data));
	}

	@Override
	public void keyEvent(final int keyCode, final int unknown, final boolean isKeyDown) {
		delay(() -> this.listener.keyEvent(keyCode, unknown, isKeyDown));
	}

	@Override
	public void frameEvent(final int frameHandleId, final int eventType, final float value, final String string) {
		delay(() -> this.listener.frameEvent(frameHandleId, eventType, value, string));
	}
}
