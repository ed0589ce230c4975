/*
 * Gates the viewer's simulation steps by turn ticks, so a network or replay source can hold the
 * game back until it knows a turn's commands and can be told of skipped steps and pauses.
 */
package com.normerel.zalsalix.networking;

/**
 * Tells the map viewer how far the simulation may run: the viewer steps the game only while the
 * next step is not past {@link #getLatestCompletedTurn()}, and reports each step it ran through
 * {@link #turnCompleted(int)}. A local game lets every step run; a LAN game and a replay only
 * the steps whose commands are known.
 */
public interface GameTurnManager {
	/**
	 * Completes no turn, so that the game does not run; a map is loaded with it until its real
	 * turn manager is set.
	 */
	GameTurnManager PAUSED = new GameTurnManager() {
		@Override
		public int getLatestCompletedTurn() {
			// -1 is below every tick, so no step ever qualifies.
			return -1;
		}

		@Override
		public void turnCompleted(final int turnNumber) {
		}

		@Override
		public void framesSkipped(final float skippedFrames) {
		}
	};

	/**
	 * The last game turn tick that may run; the viewer steps while the simulation's tick is not
	 * past it.
	 */
	int getLatestCompletedTurn();

	/** The simulation has run the step that brought it to this game turn tick. */
	void turnCompleted(int turnNumber);

	/** Steps that were due by the clock but dropped, as the turns they need had not come. */
	void framesSkipped(float skippedFrames);

	/** Called once a frame while the game is paused, instead of stepping it. */
	default void whilePaused() {
	}
}
