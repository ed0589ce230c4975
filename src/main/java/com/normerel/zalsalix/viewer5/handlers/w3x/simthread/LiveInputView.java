/*
 * Answers the UI's input and screen-size queries through one shared instance, reading libGDX's
 * Gdx.input and Gdx.graphics afresh on every call. Each read gives 0 or false when the matching
 * Gdx field is null, so a missing backend yields zeros rather than a failure.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simthread;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.android.AndroidInput;
import com.normerel.zalsalix.parsers.jass.OsKeys;

/**
 * A LocalInputView that reads straight from Gdx.input and Gdx.graphics, with no
 * caching.
 */
final class LiveInputView implements LocalInputView {
	/**
	 * This is the only instance, since the constructor is private.
	 */
	static final LiveInputView INSTANCE = new LiveInputView();

	private LiveInputView() {
	}

	@Override
	public int height() {
		final Graphics graphics = Gdx.graphics;
		return graphics == null ? 0 : graphics.getHeight();
	}

	@Override
	public int hoveredUnitHandle() {
		// Always 0, because this view does not track a hovered unit.
		return 0;
	}

	@Override
	public boolean key(final int keycode) {
		final Input input = Gdx.input;
		// A negative keycode gives false without asking the backend.
		return (input != null) && (keycode >= 0) && input.isKeyPressed(keycode);
	}

	@Override
	public int metaKeys() {
		// Only Android's input knows the meta keys; any other backend, or none, holds none.
		final Input input = Gdx.input;
		return (input instanceof AndroidInput) ? OsKeys.heldMetaKeys((AndroidInput) input) : 0;
	}

	@Override
	public boolean mouseButton(final int button) {
		final Input input = Gdx.input;
		return (input != null) && input.isButtonPressed(button);
	}

	@Override
	public int mouseX() {
		final Input input = Gdx.input;
		return (input == null) ? 0 : input.getX();
	}

	@Override
	public int mouseY() {
		final Input input = Gdx.input;
		return (input == null) ? 0 : input.getY();
	}

	@Override
	public int width() {
		final Graphics graphics = Gdx.graphics;
		return graphics == null ? 0 : graphics.getWidth();
	}
}
