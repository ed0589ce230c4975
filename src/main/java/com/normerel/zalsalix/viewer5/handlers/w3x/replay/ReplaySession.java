package com.normerel.zalsalix.viewer5.handlers.w3x.replay;

/**
 * A replay behaviour attached to the live game: a playback or a recording.
 */
public interface ReplaySession {
	/**
	 * The live game's value, as this session wants it.
	 */
	float localValue(float value);

	/**
	 * Tells the session that the game has ended.
	 */
	void gameEnded();

	/**
	 * Ends the session.
	 */
	void close();
}
