package com.normerel.zalsalix.parsers.fdf.frames;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * A frame with a background texture stretched over its rectangle, under the frames it holds.
 */
public class BackdropFrame extends AbstractUIFrame {
	private Texture background;

	public BackdropFrame(final String name, final UIFrame parent, final Texture background) {
		super(name, parent);
		this.background = background;
	}

	public Texture getBackground() {
		return this.background;
	}

	public void setBackground(final Texture background) {
		this.background = background;
	}

	@Override
	protected void internalRender(final SpriteBatch batch, final BitmapFont baseFont,
			final GlyphLayout glyphLayout) {
		if (this.background != null) {
			batch.draw(this.background, this.renderBounds.x, this.renderBounds.y, this.renderBounds.width,
					this.renderBounds.height);
		}
		super.internalRender(batch, baseFont, glyphLayout);
	}
}
