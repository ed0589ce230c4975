/*
 * Draws an overlay across the given screen area whose tint and texture coordinates move from start
 * values to end values over a set duration. The setters configure colors, texture coordinates,
 * blend mode, wrap flags and texture path. display restarts the clock, update advances it while
 * the overlay is shown, and render loads the texture on first use, applies color and blending,
 * draws, then resets the batch. capture and restore pack this state, apart from the texture path,
 * into a float array so a filter can be rebuilt.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CBlendMode;

public final class CineFilter {
	private boolean displayed;
	private String texturePath;
	private Texture texture;
	private boolean textureLoaded;
	private CBlendMode blendMode = CBlendMode.BLEND;
	private final float[] startUV = {0, 0, 1, 1};
	private final float[] endUV = {0, 0, 1, 1};
	private final int[] startColor = {255, 255, 255, 255};
	private final int[] endColor = {255, 255, 255, 255};
	private float duration;
	private float elapsed;
	private int texMapFlags;

	/**
	 * Resets elapsed whether showing or hiding, so showing the overlay again restarts the
	 * interpolation from its start values.
	 */
	public void display(final boolean displayed) {
		this.displayed = displayed;
		this.elapsed = 0;
	}

	public String getTexturePath() {
		return this.texturePath;
	}

	public boolean isDisplayed() {
		return this.displayed;
	}

	public void render(final SpriteBatch batch, final GameUI gameUI, final float worldScreenX, final float worldScreenY,
			final float worldScreenWidth, final float worldScreenHeight) {
		if (!this.displayed) {
			return;
		}
		// The flag is set before loading is tried, so a path that yields no texture is not retried
		// until setTexture clears the flag.
		if (!this.textureLoaded) {
			this.textureLoaded = true;
			if ((this.texturePath != null) && !this.texturePath.isEmpty()) {
				this.texture = gameUI.loadTexture(this.texturePath);
			}
		}

		// A duration of zero or less jumps straight to the end values; with duration 2 and elapsed
		// 0.5, progress is 0.25, and past the duration it stays at 1.
		final float progress = (this.duration > 0) ? Math.min(1, (this.elapsed / this.duration)) : 1;
		// Channels are interpolated on the 0–255 scale and then normalized; for example, start 0
		// and end 255 at progress 0.5 give 127.5/255 = 0.5.
		final float r = lerp(this.startColor[0], this.endColor[0], progress) / 255f;
		final float g = lerp(this.startColor[1], this.endColor[1], progress) / 255f;
		final float b = lerp(this.startColor[2], this.endColor[2], progress) / 255f;
		final float a = lerp(this.startColor[3], this.endColor[3], progress) / 255f;
		batch.setColor(r, g, b, a);

		// BLEND leaves the batch's current blend function in place, and NONE turns blending off
		// entirely.
		switch (this.blendMode) {
		case NONE:
			batch.disableBlending();
			break;
		case ADDITIVE:
			batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
			break;
		case MODULATE:
			batch.setBlendFunction(GL20.GL_ZERO, GL20.GL_SRC_COLOR);
			break;
		case MODULATE_2X:
			batch.setBlendFunction(GL20.GL_DST_COLOR, GL20.GL_SRC_COLOR);
			break;
		case BLEND:
		default:
			break;
		}

		Texture usedTexture = this.texture;
		if (usedTexture == null) {
			// Without a texture of its own, the filter draws a white texture so the interpolated
			// tint still covers the area.
			usedTexture = gameUI.loadTexture("Textures\\white.blp");
		}
		if (usedTexture != null) {
			final Texture.TextureWrap savedUWrap = usedTexture.getUWrap();
			final Texture.TextureWrap savedVWrap = usedTexture.getVWrap();
			// Flushing here keeps sprites already queued from being drawn with the wrap modes set
			// below, and the flush after the draw makes this quad use them before they are
			// restored.
			batch.flush();
			// Bit 0 selects repeating along U and bit 1 along V, so flags 3 repeat on both axes
			// and 0 clamps on both.
			usedTexture.setWrap(
					((this.texMapFlags & 1) != 0) ? Texture.TextureWrap.Repeat : Texture.TextureWrap.ClampToEdge,
					((this.texMapFlags & 2) != 0) ? Texture.TextureWrap.Repeat : Texture.TextureWrap.ClampToEdge);
			final float u1 = lerp(this.startUV[0], this.endUV[0], progress);
			// The V coordinates are taken crosswise: v1 comes from index 3 and v2 from index 1.
			// With the default {0, 0, 1, 1}, the draw gets u from 0 to 1 and v from 1 to 0.
			final float v1 = lerp(this.startUV[3], this.endUV[3], progress);
			final float u2 = lerp(this.startUV[2], this.endUV[2], progress);
			final float v2 = lerp(this.startUV[1], this.endUV[1], progress);
			batch.draw(usedTexture, worldScreenX, worldScreenY, worldScreenWidth, worldScreenHeight, u1, v1, u2, v2);
			batch.flush();
			usedTexture.setWrap(savedUWrap, savedVWrap);
		}
		// The batch is returned to standard alpha blending with a white color whatever mode was
		// used, so later draws are not affected by this filter's settings.
		batch.enableBlending();
		batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		batch.setColor(1, 1, 1, 1);
	}

	public void setBlendMode(final CBlendMode blendMode) {
		this.blendMode = (blendMode == null) ? CBlendMode.BLEND : blendMode;
	}

	public void setDuration(final float duration) {
		this.duration = duration;
	}

	public void setEndColor(final int red, final int green, final int blue, final int alpha) {
		set(this.endColor, red, green, blue, alpha);
	}

	public void setEndUV(final float a, final float b, final float c, final float d) {
		set(this.endUV, a, b, c, d);
	}

	public void setStartColor(final int red, final int green, final int blue, final int alpha) {
		set(this.startColor, red, green, blue, alpha);
	}

	public void setStartUV(final float a, final float b, final float c, final float d) {
		set(this.startUV, a, b, c, d);
	}

	public void setTexMapFlags(final int texMapFlags) {
		this.texMapFlags = texMapFlags;
	}

	public void setTexture(final String texturePath) {
		this.texturePath = texturePath;
		this.texture = null;
		this.textureLoaded = false;
	}

	/**
	 * Time only accumulates while the overlay is shown.
	 */
	public void update(final float deltaTime) {
		if (this.displayed) {
			this.elapsed += deltaTime;
		}
	}

	private static float lerp(final float start, final float end, final float progress) {
		return start + ((end - start) * progress);
	}

	private static void set(final float[] values, final float a, final float b, final float c, final float d) {
		values[0] = a;
		values[1] = b;
		values[2] = c;
		values[3] = d;
	}

	private static void set(final int[] values, final int red, final int green, final int blue, final int alpha) {
		values[0] = red;
		values[1] = green;
		values[2] = blue;
		values[3] = alpha;
	}

	public float[] capture() {
		// 7 header slots plus two sets of 4 UVs and two sets of 4 colors give 23 entries.
		final float[] state = new float[7 + (this.startUV.length * 2) + (this.startColor.length * 2)];
		int i = 0;
		state[i++] = this.displayed ? 1 : 0;
		state[i++] = this.blendMode.ordinal();
		state[i++] = this.texMapFlags;
		state[i++] = this.duration;
		state[i++] = this.elapsed;

		// Indices 5 and 6 stay unused; UV and color data start at index 7.
		i = 7;
		for (final float value : this.startUV) {
			state[i++] = value;
		}
		for (final float value : this.endUV) {
			state[i++] = value;
		}
		for (final int value : this.startColor) {
			state[i++] = value;
		}
		for (final int value : this.endColor) {
			state[i++] = value;
		}
		return state;
	}

	public void restore(final String texturePath, final float[] state) {
		// Going through setTexture drops any loaded texture, so the restored path is loaded on the
		// next render.
		setTexture(texturePath);
		final CBlendMode[] modes = CBlendMode.values();
		// An ordinal outside the enum's range becomes null, which setBlendMode turns into BLEND.
		setBlendMode(((int) state[1]) >= 0 && ((int) state[1]) < modes.length ? modes[(int) state[1]] : null);
		this.texMapFlags = (int) state[2];
		this.duration = state[3];
		this.elapsed = state[4];

		int i = 7;
		for (int j = 0; j < this.startUV.length; j++) {
			this.startUV[j] = state[i++];
		}
		for (int j = 0; j < this.endUV.length; j++) {
			this.endUV[j] = state[i++];
		}
		for (int j = 0; j < this.startColor.length; j++) {
			this.startColor[j] = (int) state[i++];
		}
		for (int j = 0; j < this.endColor.length; j++) {
			this.endColor[j] = (int) state[i++];
		}
		this.displayed = state[0] != 0;
	}
}
