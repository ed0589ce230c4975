package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.input.touch.TouchHudGeometry;

/**
 * Where the 0.8 x 0.6 design screen lies on an extended viewport, and the free
 * band available to the touch HUD.
 */
final class HudScreen {
	private HudScreen() {
	}

	/**
	 * Writes the visible left, right and top, then the free band's bottom and top,
	 * in design units, into {@code out}.
	 */
	public static void bounds(final Viewport viewport, final boolean packageInterface, final float[] out) {
		// Needs an ExtendViewport. On a world 1.0667 wide with a minimum of 0.8, left is -0.133
		// and right 0.933: wider screens reach past the design.
		final ExtendViewport extend = (ExtendViewport)viewport;
		final float dw = extend.getMinWorldWidth();
		final float dh = extend.getMinWorldHeight();
		out[0] = ((dw - viewport.getWorldWidth()) / 2f) / dw * 0.8f;
		out[1] = ((viewport.getWorldWidth() + dw) / 2f) / dw * 0.8f;
		out[2] = viewport.getWorldHeight() / dh * 0.6f;
		out[3] = TouchHudGeometry.freeBottom(packageInterface);
		out[4] = TouchHudGeometry.freeTop(out[2], packageInterface);
	}
}
