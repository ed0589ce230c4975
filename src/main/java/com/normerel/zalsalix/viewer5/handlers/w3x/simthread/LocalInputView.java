package com.normerel.zalsalix.viewer5.handlers.w3x.simthread;

/**
 * The local player's keyboard, mouse and screen size, as the UI reads them.
 */
public interface LocalInputView {
	/**
	 * LiveInputView returns 0 or false for every read while no backend is up.
	 */
	int height();

	int hoveredUnitHandle();

	/**
	 * Keycodes and buttons are the libgdx Input codes.
	 */
	boolean key(int keycode);

	int metaKeys();

	boolean mouseButton(int button);

	int mouseX();

	int mouseY();

	int width();
}
