package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.utils.viewport.ExtendViewport;

/**
 * The viewport behind all touch HUD widgets: an extend viewport over a fixed
 * design size, which may be magnified by a requested scale as far as the
 * screen's aspect ratio allows.
 */
public final class HudViewport extends ExtendViewport {

	private final float designHeight;
	private final float designWidth;
	private float requestedScale = 1f;
	private float scale = 1f;

	public HudViewport(final float designWidth, final float designHeight, final Camera camera) {
		super(designWidth, designHeight, camera);
		this.designWidth = designWidth;
		this.designHeight = designHeight;
	}

	/**
	 * Centers the camera on the design horizontally, and vertically on the part of
	 * the design that is visible.
	 */
	public void centerOnDesign(final Camera camera) {
		// On a world shorter than the design, center on the visible part rather than the full
		// height.
		final float height = Math.min(this.designHeight, getWorldHeight());
		camera.position.set(this.designWidth / 2f, height / 2f, 0f);
	}

	@Override
	public float getMinWorldHeight() {
		return this.designHeight;
	}

	@Override
	public float getMinWorldWidth() {
		return this.designWidth;
	}

	/** The magnification applied to the design; never below 1. */
	public float getScale() {
		return this.scale;
	}

	/** Sets the wanted magnification; it is capped by the screen's aspect ratio. */
	public void setRequestedScale(final float scale) {
		this.requestedScale = scale;
	}

	@Override
	public void update(final int screenWidth, final int screenHeight, final boolean centerCamera) {
		// Screen aspect over design aspect: 1920 x 1080 against 0.8 x 0.6 gives 1.333. The height
		// is clamped to 1 so a zero-height window does not divide by zero.
		final float fit = screenWidth * this.designHeight / (this.designWidth * Math.max(1, screenHeight));
		// Never below 1, nor above what the screen's aspect ratio allows.
		this.scale = Math.max(1f, Math.min(this.requestedScale, fit));
		// Shrinking the minimum world enlarges everything on screen by scale.
		setMinWorldWidth(this.designWidth / this.scale);
		setMinWorldHeight(this.designHeight / this.scale);
		super.update(screenWidth, screenHeight, centerCamera);
	}
}
