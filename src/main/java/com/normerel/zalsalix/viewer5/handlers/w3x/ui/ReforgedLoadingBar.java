package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.normerel.zalsalix.datasources.DataSource;

/**
 * Reforged's loading bar: a nine-slice frame, a horizontally repeating fill
 * inside its slot, and an additive endcap riding the fill's leading edge.
 */
public final class ReforgedLoadingBar {
	static final String FRAME = "webui\\loadingscreen\\loading-bar-4k.png";
	private static final String FILL = "webui\\loadingscreen\\loadingscreen-fill-flat.png";
	private static final String ENDCAP = "webui\\loadingscreen\\loadingscreen-bar-endcap_4k.png";

	public static final float DESIGN_HEIGHT = 1080f;

	/** Design size of the bar. */
	public static final float WIDTH = 1100f;
	public static final float HEIGHT = 70f;

	private static void dispose(final Texture... textures) {
		for (final Texture texture : textures) {
			if (texture != null) {
				texture.dispose();
			}
		}
	}

	/** Null when the bar art is absent or fails to load. */
	public static ReforgedLoadingBar load(final DataSource data) {
		// Checked before loading anything, so absent art costs no texture loads.
		if (!data.has(FRAME)) {
			return null;
		}
		final Texture frame = ReforgedLoadingScreen.load(data, FRAME, 0);
		final Texture fill = ReforgedLoadingScreen.load(data, FILL, 0);
		// Frame and fill are required; the endcap is optional, and draw and dispose accept it as
		// null.
		if (frame == null || fill == null) {
			dispose(frame, fill);
			return null;
		}
		// Repeat horizontally so u coordinates past 1 tile the fill.
		fill.setWrap(TextureWrap.Repeat, TextureWrap.ClampToEdge);
		final Texture endcap = ReforgedLoadingScreen.load(data, ENDCAP, 0);
		return new ReforgedLoadingBar(frame, fill, endcap);
	}

	private final Texture frame;
	private final Texture fill;

	private final Texture endcap;

	private ReforgedLoadingBar(final Texture frame, final Texture fill, final Texture endcap) {
		this.frame = frame;
		this.fill = fill;
		this.endcap = endcap;
	}

	public void dispose() {
		dispose(this.frame, this.fill, this.endcap);
	}

	/**
	 * Draw the bar: {@code (x, y)} is the bar's bottom-left on screen, scale maps
	 * design pixels to screen pixels, {@code fillFraction} in [0,1] is how full
	 * the bar is.
	 */
	public void draw(final SpriteBatch batch, final float x, final float y, final float scale, final float fillFraction) {
		final float width = WIDTH * scale;
		final float height = HEIGHT * scale;
		ReforgedLoadingScreen.drawFrame(batch, this.frame, x, y, width, height,
				new float[] { 40, 80, 82, 80 }, new float[] { 18 * scale, 42 * scale, 34 * scale, 42 * scale });
		final float slotLeft = x + (24f * scale);
		final float slotBottom = y - (4f * scale);
		final float fillLeft = slotLeft + (15f * scale);
		final float slotRight = slotLeft + (1044f * scale);
		// At scale 1 the slot allows 1044 − 15 = 1029 pixels, so the fill stops growing from a
		// fraction of about 0.957 (1029 / 1075).
		final float fillWidth = Math.min(1075f * scale * fillFraction, slotRight - fillLeft);
		final float fillHeight = 41f * scale;
		// fillY is the fill's top edge. At scale 1 it is y + 56, so the fill spans y + 15 to y +
		// 56.
		final float fillY = slotBottom + height - (10f * scale);
		if (fillWidth > 0) {
			// the fill repeats every 633 design pixels, keeping the texture's aspect
			final float uvWidth = 633f * scale;
			// This is one tile's screen height at the tile's width. For example, a fillWidth of
			// 1029 at scale 1 gives u ≈ 1.63 repeats.
			final float textureHeight = this.fill.getHeight() * uvWidth / this.fill.getWidth();
			batch.draw(this.fill, fillLeft, fillY - fillHeight, fillWidth, fillHeight,
					0, 0, fillWidth / uvWidth, fillHeight / textureHeight);
		}
		if (this.endcap != null && fillFraction > 0) {
			// The cap starts 14 design pixels behind the fill's end so it overlaps it.
			final float capLeft = fillLeft + Math.max(fillWidth, 0) - (14f * scale);
			final float capWidth = 22f * scale;
			final float capHeight = 82f * scale;
			final float midlineY = fillY + (20f * scale);
			// clip the endcap to the bar vertically and to the slot horizontally
			final float drawTop = Math.min(midlineY, slotBottom + height);
			final float drawBottom = Math.max(midlineY - capHeight, slotBottom);
			final float drawRight = Math.min(capLeft + capWidth, slotRight);
			if (drawTop > drawBottom && drawRight > capLeft) {
				// the endcap is drawn additively, then normal alpha blending is restored
				batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
				// Texture coordinates shrink with the clip so the visible part of the cap is not
				// stretched.
				batch.draw(this.endcap, capLeft, drawBottom, drawRight - capLeft, drawTop - drawBottom,
						0, (midlineY - drawTop) / capHeight, (drawRight - capLeft) / capWidth,
						(midlineY - drawBottom) / capHeight);
				// Later draws in this batch rely on standard alpha blending being back.
				batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
			}
		}
	}
}
