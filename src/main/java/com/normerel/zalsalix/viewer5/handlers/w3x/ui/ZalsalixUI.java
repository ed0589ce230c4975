package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.normerel.zalsalix.viewer5.handlers.w3x.camera.GameCameraManager;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderListener;

/**
 * The in-game user interface of a map as the script environments hold it: the melee interface
 * that shows the game to the local player. Script environments are handed it when they start;
 * the natives show the game through it.
 */
public interface ZalsalixUI {
	/** The local player's game camera. */
	GameCameraManager getCameraManager();

	/** The full-screen filter that cinematics fade in and out. */
	CineFilter getCineFilter();

	/** Shows the text to the local player for the duration in seconds, at the offset given. */
	void displayTimedText(float x, float y, float duration, String message);

	/** Where the local player's orders and the script's synced data go to reach every player. */
	CPlayerUnitOrderListener getUnitOrderListener();

	/** The unit under the local player's mouse, or null. */
	CUnit getMouseFocusUnit();

	/** The item left the game: what showed it goes. */
	void removedItem(CItem item);
}
