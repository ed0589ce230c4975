/*
 * Sits between replay playback and the real command executor: every order, event and chat call is
 * forwarded unchanged to executor, except setGamePaused, which is dropped. Chat is also passed to
 * chatSink after the executor has seen it, but only when the message is non-null and not just
 * whitespace. The class holds no state beyond the two targets, so each call is handled on its own.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.replay;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderListener;

final class CReplayCommands implements CPlayerUnitOrderListener {
	/**
	 * Receives every replayed command except pause requests.
	 */
	private final CPlayerUnitOrderListener executor;
	/**
	 * Receives the non-blank chat messages.
	 */
	private final ChatSink chatSink;

	/** Receives chat messages replayed from the file. */
	interface ChatSink {
		/**
		 * Called with the same arguments the executor received, after the executor has handled
		 * them.
		 */
		void chat(int sendingPlayerIndex, int toSelected, String message);
	}

	public CReplayCommands(final CPlayerUnitOrderListener executor, final ChatSink chatSink) {
		this.executor = executor;
		this.chatSink = chatSink;
	}

	@Override
	public void chatMessage(final int sendingPlayerIndex, final int toSelected, final String message) {
		this.executor.chatMessage(sendingPlayerIndex, toSelected, message);
		// Null is checked first so trim is never called on it; a message of only spaces or tabs
		// reaches the executor but not the sink.
		if ((message != null) && !message.trim().isEmpty()) {
			this.chatSink.chat(sendingPlayerIndex, toSelected, message);
		}
	}

	@Override
	public void cheat(final String cheatText) {
		this.executor.cheat(cheatText);
	}

	@Override
	public void clickDialogButton(final int dialogUnitHandle, final int buttonIndex) {
		this.executor.clickDialogButton(dialogUnitHandle, buttonIndex);
	}

	@Override
	public void fireGameEvent(final int commandTypeId) {
		this.executor.fireGameEvent(commandTypeId);
	}

	@Override
	public void frameEvent(final int frameIndex, final int val, final float arg, final String frameName) {
		this.executor.frameEvent(frameIndex, val, arg, frameName);
	}

	@Override
	public void issueDropItemAtPointOrder(final int orderId, final int unitHandle, final int extraHandle2,
			final int itemHandle, final float targetX, final float targetY, final boolean queued) {
		this.executor.issueDropItemAtPointOrder(orderId, unitHandle, extraHandle2, itemHandle, targetX, targetY,
				queued);
	}

	@Override
	public void issueDropItemAtTargetOrder(final int orderId, final int unitHandle, final int extraHandle2,
			final int itemHandle, final int targetUnitHandle, final boolean queued) {
		this.executor.issueDropItemAtTargetOrder(orderId, unitHandle, extraHandle2, itemHandle, targetUnitHandle,
				queued);
	}

	@Override
	public void issueGroupPointOrder(final int[] unitHandles, final int[] extraHandles, final int orderId,
			final float[] targetX, final float[] targetY, final boolean queued) {
		// The four arrays are passed as the same references, so the executor sees the caller's
		// arrays rather than copies.
		this.executor.issueGroupPointOrder(unitHandles, extraHandles, orderId, targetX, targetY, queued);
	}

	@Override
	public void issueGuiPlayerEvent(final int orderId) {
		this.executor.issueGuiPlayerEvent(orderId);
	}

	@Override
	public void issueImmediateOrder(final int orderId, final int unitHandle, final int extraHandle2,
			final boolean queued) {
		this.executor.issueImmediateOrder(orderId, unitHandle, extraHandle2, queued);
	}

	@Override
	public void issuePointOrder(final int orderId, final int unitHandle, final int extraHandle2, final float targetX,
			final float targetY, final boolean queued) {
		this.executor.issuePointOrder(orderId, unitHandle, extraHandle2, targetX, targetY, queued);
	}

	@Override
	public void issueTargetOrder(final int orderId1, final int orderId2, final int unitHandle, final int extraHandle2,
			final boolean queued) {
		// Both order ids are passed through in the order they arrived.
		this.executor.issueTargetOrder(orderId1, orderId2, unitHandle, extraHandle2, queued);
	}

	@Override
	public void keyEvent(final int keyType, final int key, final boolean value) {
		this.executor.keyEvent(keyType, key, value);
	}

	@Override
	public void leaveGame() {
		this.executor.leaveGame();
	}

	@Override
	public void minimapSignal(final float x, final float y) {
		this.executor.minimapSignal(x, y);
	}

	/**
	 * unk1 is passed through as received, without interpretation.
	 */
	@Override
	public void mouseEvent(final int mouseType, final float mouseX, final float mouseY, final int unk1) {
		this.executor.mouseEvent(mouseType, mouseX, mouseY, unk1);
	}

	@Override
	public void saveGame(final String saveFilePath) {
		this.executor.saveGame(saveFilePath);
	}

	@Override
	public void selectUnits(final int[] unitHandles, final int[] extraHandles) {
		this.executor.selectUnits(unitHandles, extraHandles);
	}

	@Override
	public void setAlliance(final int otherPlayerIndex, final int flags1, final boolean share) {
		this.executor.setAlliance(otherPlayerIndex, flags1, share);
	}

	/**
	 * Because nothing is forwarded, the executor never sees a pause or unpause request through
	 * this class.
	 */
	@Override
	public void setGamePaused(final boolean paused) {
		// Pause requests are not passed on during playback.
	}

	@Override
	public void syncData(final String groupKey, final String nameKey) {
		// Forwarded unchanged like the other calls; only chat gets extra handling.
		this.executor.syncData(groupKey, nameKey);
	}

	@Override
	public void trackableEvent(final int val, final boolean local) {
		this.executor.trackableEvent(val, local);
	}

	@Override
	public void transferResources(final int otherPlayerIndex, final int resource, final int amount) {
		this.executor.transferResources(otherPlayerIndex, resource, amount);
	}

	@Override
	public void unitCancelTrainingItem(final int itemId1, final int itemSlot) {
		// Forwarded as is, with both values in their received order.
		this.executor.unitCancelTrainingItem(itemId1, itemSlot);
	}
}
