package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractRenderableFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.util.SessionResources;

/**
 * Draws a pulsing red outline around the locked slot, spanning from the top frame's bounds down to
 * the bottom frame's.
 */
final class ArenaLockMarker extends AbstractRenderableFrame {
	private static final float PULSE_LOW = 0.35f;
	private static final long PULSE_MS = 1000;
	/** Outline thickness. */
	private static final float LINE = 3f;
	/** Space between the frames and the outline. */
	private static final float GAP = 2f;

	private AbstractRenderableFrame top;
	private AbstractRenderableFrame bottom;
	private UIFrame shown;
	private Texture white;
	/** Scratch rectangle reused by the render pass. */
	private final Rectangle box = new Rectangle();

	public ArenaLockMarker(final UIFrame parent) {
		super("SmashArenaLockMarker", parent);
	}

	/**
	 * The outline's bounds: the top frame's width and top edge, down to the bottom frame's bottom edge,
	 * widened by the gap and the line on every side.
	 */
	public static Rectangle outline(final Rectangle topBounds, final Rectangle bottomBounds, final Rectangle out) {
		final float top = topBounds.y + topBounds.height;
		final float pad = GAP + LINE;
		// For a top frame at x 10, y 50, 40 wide and 20 high, and a bottom frame at y 0, the
		// padding is 5. That gives x 5, y -5, width 50 and height 80.
		out.set(topBounds.x - pad, bottomBounds.y - pad, topBounds.width + 2 * pad, top - bottomBounds.y + 2 * pad);
		return out;
	}

	/** Alpha pulsing between PULSE_LOW and full once per PULSE_MS. */
	public static float pulseAlpha(final long time) {
		// At time % 1000 = 0 the cosine is 1 and alpha is 0.35. At 500 it is -1 and alpha is 1.0.
		return (float) (0.5 - (0.5 * Math.cos((time % PULSE_MS) / (double) PULSE_MS * 2 * Math.PI)))
				* (1 - PULSE_LOW) + PULSE_LOW;
	}

	@Override
	public void innerPositionBounds(final GameUI game, final Viewport viewport) {
	}

	@Override
	public void internalRender(final SpriteBatch batch, final BitmapFont defaultFont, final GlyphLayout glyph) {
		// Built once on the first render and reused for every later frame.
		if (this.white == null) {
			final Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
			pixmap.setColor(1.0f, 1.0f, 1.0f, 1.0f);
			pixmap.fill();
			this.white = SessionResources.track(new Texture(pixmap));
			pixmap.dispose();
		}
		// Nothing is drawn until mark has run. After that, bottom and shown are assumed set along
		// with top.
		if ((this.top == null) || !this.shown.isVisible() || !this.top.isVisible()) {
			return;
		}
		final Rectangle a = outline(this.top.getRenderBounds(), this.bottom.getRenderBounds(), this.box);
		final float x = a.x;
		final float y = a.y;
		final float w = a.width;
		final float h = a.height;

		// The thickness is capped at half the shorter side, so opposite bands never overlap on a
		// tiny outline.
		final float t = Math.min(LINE, Math.min(w, h) / 2);
		batch.setColor(1.0f, 0.16f, 0.12f, pulseAlpha(System.currentTimeMillis()));
		/* The outline is drawn as four bands: top, bottom, left, right. */
		batch.draw(this.white, x, y + h - t, w, t);
		batch.draw(this.white, x, y, w, t);
		// Side bands skip the top and bottom strips, so the translucent corners are not drawn
		// twice and do not come out darker.
		batch.draw(this.white, x, y + t, t, h - 2 * t);
		batch.draw(this.white, x + w - t, y + t, t, h - 2 * t);
		// Resets the tint so later batch draws are not colored red.
		batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
	}

	public void mark(final AbstractRenderableFrame top, final AbstractRenderableFrame bottom, final UIFrame shown) {
		this.top = top;
		this.bottom = bottom;
		this.shown = shown;
		setVisible(true);
	}
}
