/*
 * The contract a game UI meets toward its host: a start call, per-frame update, render passes,
 * shutdown, resize and the input events. renderModal and renderUpper default to empty bodies, so
 * an implementation overrides them only when it draws in those passes.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public interface ZalsalixBaseUI {
	void main();

	void update(float deltaTimeMillis);

	void render(SpriteBatch batch, GlyphLayout layout);

	/**
	 * Draws above the other passes. Does nothing by default.
	 */
	default void renderModal(final SpriteBatch batch, final GlyphLayout layout) {
	}

	/**
	 * Draws in an upper pass. Does nothing by default.
	 */
	default void renderUpper(final SpriteBatch batch, final GlyphLayout layout) {
	}

	void dispose();

	void gameClosed();

	boolean touchDown(int screenX, int screenY, float worldScreenY, int pointer);

	boolean mouseMoved(int screenX, int screenY, float worldScreenY);

	boolean touchDragged(int screenX, int screenY, float worldScreenY, int pointer);

	boolean touchUp(int screenX, int screenY, float worldScreenY, int pointer);

	void resize(int width, int height);

	boolean keyDown(int keycode);

	boolean keyUp(int keycode);

	boolean scrolled(float amountX, float amountY);
}
