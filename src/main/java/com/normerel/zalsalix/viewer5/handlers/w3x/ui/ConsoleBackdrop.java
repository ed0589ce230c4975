/*
 * Renders a backdrop frame's texture as four strips around the portrait rectangle reported by the
 * info panel, leaving that area undrawn. When the portrait is hidden or the backdrop has no
 * texture, the superclass render runs instead.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractUIFrame;
import com.normerel.zalsalix.parsers.fdf.frames.BackdropFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;

/**
 * Draws a {@link BackdropFrame} with a hole cut out of it so the 3D portrait behind the UI shows through. The
 * portrait rectangle is resolved to render-space coordinates via the owning {@link MeleeUIInfoPanel}.
 */
final class ConsoleBackdrop extends AbstractUIFrame {
	private final BackdropFrame backdrop;
	private final MeleeUIInfoPanel infoPanel;
	/**
	 * Passed to portraitBounds on every render, and the returned rectangle becomes the hole.
	 */
	private final Rectangle opening = new Rectangle();

	ConsoleBackdrop(final BackdropFrame backdrop, final MeleeUIInfoPanel infoPanel, final UIFrame parent) {
		super(backdrop.getName() + "Opening", parent);
		this.backdrop = backdrop;
		this.infoPanel = infoPanel;
		add(backdrop);
	}

	@Override
	protected void internalRender(final SpriteBatch batch, final BitmapFont baseFont,
			final GlyphLayout glyphLayout) {
		final Texture texture = this.backdrop.getBackground();
		if (!this.infoPanel.isPortraitShown() || (texture == null)) {
			super.internalRender(batch, baseFont, glyphLayout);
			return;
		}
		// Visibility is checked only on the cut-out path; the fallback path leaves it to the
		// superclass.
		if (!this.backdrop.isVisible()) {
			return;
		}

		final Rectangle frame = this.backdrop.getRenderBounds();
		final Rectangle hole = this.infoPanel.portraitBounds(this.opening);

		final float left = frame.x;
		final float bottom = frame.y;
		final float right = frame.x + frame.width;
		final float top = frame.y + frame.height;
		// Clamping keeps the hole inside the frame and each far edge at or past its near edge, so
		// no strip gets a negative size; a hole lying outside collapses onto a frame edge.
		final float holeLeft = clamp(hole.x, left, right);
		final float holeRight = clamp(hole.x + hole.width, holeLeft, right);
		final float holeBottom = clamp(hole.y, bottom, top);
		final float holeTop = clamp(hole.y + hole.height, holeBottom, top);

		// The left and right strips span the full height, while the bottom and top strips fill
		// only the columns between them, so the four tile the frame without overlap.
		drawRegion(batch, texture, frame, left, bottom, holeLeft - left, top - bottom);
		drawRegion(batch, texture, frame, holeRight, bottom, right - holeRight, top - bottom);
		drawRegion(batch, texture, frame, holeLeft, bottom, holeRight - holeLeft, holeBottom - bottom);
		drawRegion(batch, texture, frame, holeLeft, holeTop, holeRight - holeLeft, top - holeTop);
	}

	private static void drawRegion(final SpriteBatch batch, final Texture texture, final Rectangle frame,
			final float x, final float y, final float width, final float height) {
		// Texture coordinates are the strip's fraction of the frame; for example, frame x 0, width
		// 100 and a strip from 40 to 60 give u 0.4 and u2 0.6.
		final float u = (x - frame.x) / frame.width;
		final float u2 = ((x + width) - frame.x) / frame.width;
		// V is flipped (1 minus the fraction) so the texture's top row lands at the frame's top
		// edge.
		final float v = 1 - ((y - frame.y) / frame.height);
		final float v2 = 1 - (((y + height) - frame.y) / frame.height);
		batch.draw(texture, x, y, width, height, u, v, u2, v2);
	}

	private static float clamp(final float v, final float min, final float max) {
		return Math.max(min, Math.min(max, v));
	}
}
