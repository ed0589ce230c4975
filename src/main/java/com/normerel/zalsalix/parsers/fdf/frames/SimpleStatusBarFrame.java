/*
 * Builds its bar and border as two TextureFrame children named after the frame, then keeps them in
 * step by hand. The border follows through two set points pushed out by the border width. The
 * bar's rectangle is copied from this frame's own rectangle and narrowed to the value on every
 * layout and on every setValue call. Rendering draws the border before or after the bar, depending
 * on borderBelow.
 */
package com.normerel.zalsalix.parsers.fdf.frames;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.datamodel.Vector4Definition;

/**
 * A status bar (FDF type SIMPLESTATUSBAR): its bar texture filled from the left to its value,
 * from 0 to 1, with a border texture around it that is wider by the border width on each side.
 */
public class SimpleStatusBarFrame extends SimpleFrame {
	private final TextureFrame barFrame;
	private final TextureFrame borderFrame;
	private final boolean borderBelow;
	private final float borderWidth;
	private float value;

	/**
	 * @param borderBelow whether the border is drawn under the bar rather than over it
	 * @param borderWidth how far the border reaches past the bar, in viewport units
	 */
	public SimpleStatusBarFrame(final String name, final UIFrame parent, final boolean decorateFileNames,
			final boolean borderBelow, final float borderWidth) {
		super(name, parent);
		this.borderBelow = borderBelow;
		this.borderWidth = borderWidth;
		// The bar samples the whole texture (0 to 1 both ways), so a narrower bar squeezes the
		// texture instead of cutting it off.
		this.barFrame = new TextureFrame(name + "Bar", this, decorateFileNames, new Vector4Definition(0, 1, 0, 1));
		this.borderFrame = new TextureFrame(name + "Border", this, decorateFileNames, null);
		// The top left moves left and up by the border width and the bottom right moves right and
		// down, so a 0.2 by 0.02 bar with a border of 0.01 gets a 0.22 by 0.04 border.
		this.borderFrame.addSetPoint(new SetPoint(FramePoint.TOPLEFT, this, FramePoint.TOPLEFT, -borderWidth,
				borderWidth));
		this.borderFrame.addSetPoint(new SetPoint(FramePoint.BOTTOMRIGHT, this, FramePoint.BOTTOMRIGHT, borderWidth,
				-borderWidth));
	}

	public TextureFrame getBarFrame() {
		return this.barFrame;
	}

	public TextureFrame getBorderFrame() {
		return this.borderFrame;
	}

	public float getValue() {
		return this.value;
	}

	/**
	 * Fills the bar to that share of its width.
	 */
	public void setValue(final float value) {
		this.value = value;
		// Only the width changes; x, y and height keep the values from the last layout. For
		// example, width 0.2 and value 0.25 give a bar 0.05 wide.
		this.barFrame.getRenderBounds().width = this.renderBounds.width * value;
	}

	@Override
	protected void innerPositionBounds(final GameUI gameUI, final Viewport viewport) {
		// The border is placed through its set points, while the bar's rectangle is written
		// directly and never goes through positionBounds.
		this.borderFrame.positionBounds(gameUI, viewport);
		this.barFrame.getRenderBounds().set(this.renderBounds.x, this.renderBounds.y,
				this.renderBounds.width * this.value, this.renderBounds.height);
		super.innerPositionBounds(gameUI, viewport);
	}

	@Override
	protected void internalRender(final SpriteBatch batch, final BitmapFont baseFont,
			final GlyphLayout glyphLayout) {
		// The order of the two draws decides which texture covers the other where they overlap.
		if (this.borderBelow) {
			this.borderFrame.render(batch, baseFont, glyphLayout);
		}
		this.barFrame.render(batch, baseFont, glyphLayout);
		if (!this.borderBelow) {
			this.borderFrame.render(batch, baseFont, glyphLayout);
		}
		super.internalRender(batch, baseFont, glyphLayout);
	}
}
