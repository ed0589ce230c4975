package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

/**
 * Commands a client hands to the host, each tagged with the index of the player
 * it comes from.
 *
 * <p>{@link #chatMessage} carries an empty {@code default} body, so a host only
 * needs to implement it when it handles chat messages.
 */
public interface CPlayerCommandHost {
	/**
	 * A host which ignores every command.
	 */
	CPlayerCommandHost NONE = new CPlayerCommandHost() {
		// NONE supplies only the abstract methods, so its chatMessage is the empty default.
		@Override
		public void clickDialogButton(final int playerIndex, final int unitHandleId, final int dialogButtonId) {
			// Ignored.
		}

		@Override
		public void minimapSignal(final int playerId, final float x, final float y) {
			// Ignored.
		}

		@Override
		public void setGamePaused(final int playerId, final boolean isPaused) {
			// Ignored.
		}
	};

	/**
	 * Hands an in-game chat message to the host to be delivered to one or more
	 * players.
	 */
	default void chatMessage(final int playerIndex, final int type, final int recipientPlayerMask,
			final String message) {
	}

	/**
	 * In every method the sending player's index comes first, followed by the command's own
	 * arguments.
	 */
	void clickDialogButton(final int playerIndex, final int unitHandleId, final int dialogButtonId);

	void minimapSignal(final int playerIndex, final float x, final float y);

	void setGamePaused(final int playerIndex, final boolean isPaused);
}
