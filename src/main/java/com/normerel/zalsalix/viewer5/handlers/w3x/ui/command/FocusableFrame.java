/*
 * Lets a frame hold the keyboard: it can refuse the focus, is told when the focus comes and goes,
 * and reports for each key or character whether it used it.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui.command;

/**
 * A frame that takes the keyboard while it has the focus.
 */
public interface FocusableFrame {
	/**
	 * Whether the frame can take the focus now.
	 */
	boolean isFocusable();

	/**
	 * Whether the frame shows on the screen; a frame that left it loses the focus.
	 */
	boolean isVisibleOnScreen();

	void onFocusGained();

	void onFocusLost();

	/**
	 * @return whether the frame used the key
	 */
	boolean keyDown(int keycode);

	/**
	 * @return whether the frame used the character
	 */
	boolean keyTyped(char character);
}
