/*
 * Stands in for the watcher's order listener during replay playback. Every method has an empty
 * body except setGamePaused. That method asks the supplier for the current command host on each
 * call and forwards the pause state to it under the fixed local player index. Nothing is stored
 * besides the supplier and the index, so calls can come in any order.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.replay;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerCommandHost;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderListener;

import java.util.function.Supplier;

/**
 * The commands of the viewer in a replay: everything is ignored except
 * pausing, which reaches the playing command host for the local player.
 */
final class ReplayViewerCommands implements CPlayerUnitOrderListener {
	/**
	 * Queried on every pause rather than once, so a pause reaches whichever host the simulation
	 * holds at that moment; no null check is made on what it returns.
	 */
	private final Supplier<CPlayerCommandHost> host;
	/**
	 * Sent as the pausing player, no matter which player is being watched.
	 */
	private final int localPlayerIndex;

	public ReplayViewerCommands(Supplier<CPlayerCommandHost> host, int localPlayerIndex) {
		this.host = host;
		this.localPlayerIndex = localPlayerIndex;
	}

	@Override
	public void chatMessage(int recipient, int privatePlayerIndex, String message) {
		// A watcher does not chat into the replayed game.
	}

	/**
	 * Cheats, orders, selections and other input below are dropped, so the watcher cannot change
	 * the recorded game's state.
	 */
	@Override
	public void cheat(String cheatCode) {
	}

	@Override
	public void clickDialogButton(int dialogIndex, int buttonIndex) {
	}

	@Override
	public void fireGameEvent(int eventId) {
	}

	@Override
	public void frameEvent(int eventId, int frame, float x, String value) {
	}

	@Override
	public void issueDropItemAtPointOrder(int playerIndex, int unitHandle, int itemHandle, int orderId, float x,
			float y, boolean queue) {
	}

	@Override
	public void issueDropItemAtTargetOrder(int playerIndex, int unitHandle, int itemHandle, int orderId,
			int targetHandle, boolean queue) {
	}

	@Override
	public void issueGroupPointOrder(int[] unitHandles, int[] orderIds, int playerIndex, float[] xs, float[] ys,
			boolean queue) {
	}

	@Override
	public void issueGuiPlayerEvent(int eventId) {
	}

	@Override
	public void issueImmediateOrder(int playerIndex, int unitHandle, int orderId, boolean queue) {
	}

	@Override
	public void issuePointOrder(int playerIndex, int unitHandle, int orderId, float x, float y, boolean queue) {
	}

	@Override
	public void issueTargetOrder(int playerIndex, int unitHandle, int orderId, int targetHandle, boolean queue) {
	}

	@Override
	public void keyEvent(int eventId, int keyCode, boolean down) {
	}

	@Override
	public void leaveGame() {
	}

	@Override
	public void minimapSignal(float x, float y) {
	}

	@Override
	public void mouseEvent(int eventId, float x, float y, int buttons) {
	}

	@Override
	public void saveGame(String fileName) {
	}

	@Override
	public void selectUnits(int[] unitHandles, int[] groupIndices) {
	}

	@Override
	public void setAlliance(int playerIndex, int otherPlayerIndex, boolean alliance) {
	}

	@Override
	public void setGamePaused(boolean paused) {
		// Pausing is the only input that reaches the playing game.
		host.get().setGamePaused(localPlayerIndex, paused);
	}

	@Override
	public void syncData(String prefix, String data) {
	}

	@Override
	public void trackableEvent(int id, boolean clicked) {
	}

	@Override
	public void transferResources(int fromPlayerIndex, int toPlayerIndex, int amount) {
	}

	@Override
	public void unitCancelTrainingItem(int unitHandle, int itemHandle) {
	}
}
