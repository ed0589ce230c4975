/*
 * Keeps an ordered list of child frames and passes each frame pass down it. Bounds positioning and
 * rendering walk the list front to back. Touch and hover lookups walk it back to front and stop at
 * the first child that answers. The list order is therefore both the draw order and the hit
 * priority, and placeByLevel is the one method here that reorders it. A hidden container answers
 * no lookups, so nothing it holds can be hit either.
 */
package com.normerel.zalsalix.parsers.fdf.frames;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;

/**
 * A frame that holds other frames: they are laid out after it, drawn in the order they were
 * added, and asked for clicks in the reverse order, so the frame drawn last is hit first.
 */
public abstract class AbstractUIFrame extends AbstractRenderableFrame {
	/**
	 * This is the live list, shared with subclasses and with callers of getChildFrames and
	 * getChildIterator. Changes made through either of those change the draw and hit order
	 * directly.
	 */
	protected final List<UIFrame> childFrames = new ArrayList<>();

	public AbstractUIFrame(final String name, final UIFrame parent) {
		super(name, parent);
	}

	/**
	 * Adds the frame to those this one holds; a frame it already holds stays where it is.
	 */
	public void add(final UIFrame childFrame) {
		if ((childFrame != null) && !this.childFrames.contains(childFrame)) {
			this.childFrames.add(childFrame);
		}
	}

	/**
	 * Adds the frame among those this one holds at that place, which draws it before those after it.
	 */
	public void add(final int index, final UIFrame childFrame) {
		// An index past the list's size makes ArrayList throw IndexOutOfBoundsException. A frame
		// already held is not moved to the index.
		if ((childFrame != null) && !this.childFrames.contains(childFrame)) {
			this.childFrames.add(index, childFrame);
		}
	}

	public boolean remove(final UIFrame childFrame) {
		return this.childFrames.remove(childFrame);
	}

	public List<UIFrame> getChildFrames() {
		return this.childFrames;
	}

	public ListIterator<UIFrame> getChildIterator() {
		return this.childFrames.listIterator();
	}

	/**
	 * Moves the frame among those this one holds after the last one of no higher level, so that
	 * frames of higher levels are drawn over it.
	 */
	public void placeByLevel(final UIFrame childFrame) {
		// A frame not held is left alone. Removing it first keeps it from being counted in the
		// scan below.
		if (!this.childFrames.remove(childFrame)) {
			return;
		}
		final int level = level(childFrame);
		int index = 0;
		// The whole list is scanned, so the frame goes after the last match even if the levels are
		// out of order. With levels [0, 1, 1, 3] and one level 1 frame moved, the rest are [0, 1,
		// 3]. The last match is at 1, so the frame goes in at 2, after its peer and before the
		// level 3 frame.
		for (int i = 0; i < this.childFrames.size(); i++) {
			if (level(this.childFrames.get(i)) <= level) {
				index = i + 1;
			}
		}
		this.childFrames.add(index, childFrame);
	}

	private static int level(final UIFrame frame) {
		// Frames that are not renderable count as level 0.
		return frame instanceof AbstractRenderableFrame ? ((AbstractRenderableFrame) frame).getLevel() : 0;
	}

	@Override
	protected void innerPositionBounds(final GameUI gameUI, final Viewport viewport) {
		for (final UIFrame childFrame : this.childFrames) {
			childFrame.positionBounds(gameUI, viewport);
		}
	}

	@Override
	protected void internalRender(final SpriteBatch batch, final BitmapFont baseFont,
			final GlyphLayout glyphLayout) {
		for (final UIFrame childFrame : this.childFrames) {
			childFrame.render(batch, baseFont, glyphLayout);
		}
	}

	@Override
	public UIFrame touchDown(final float screenX, final float screenY, final int button) {
		if (!this.visible || isScriptHidden()) {
			return null;
		}
		for (int i = this.childFrames.size() - 1; i >= 0; i--) {
			final UIFrame hit = this.childFrames.get(i).touchDown(screenX, screenY, button);
			if (hit != null) {
				return hit;
			}
		}
		return null;
	}

	@Override
	public UIFrame touchUp(final float screenX, final float screenY, final int button) {
		if (!this.visible || isScriptHidden()) {
			return null;
		}
		for (int i = this.childFrames.size() - 1; i >= 0; i--) {
			final UIFrame hit = this.childFrames.get(i).touchUp(screenX, screenY, button);
			if (hit != null) {
				return hit;
			}
		}
		return null;
	}

	@Override
	public UIFrame getFrameChildUnderMouse(final float screenX, final float screenY) {
		if (!this.visible || isScriptHidden()) {
			return null;
		}
		for (int i = this.childFrames.size() - 1; i >= 0; i--) {
			final UIFrame hit = this.childFrames.get(i).getFrameChildUnderMouse(screenX, screenY);
			if (hit != null) {
				return hit;
			}
		}
		// The inherited lookup runs only when no child answers.
		return super.getFrameChildUnderMouse(screenX, screenY);
	}
}
