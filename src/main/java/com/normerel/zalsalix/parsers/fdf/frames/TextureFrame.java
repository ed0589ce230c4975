/*
 * Draws a texture over its render bounds through the SpriteBatch. The rectangle comes entirely
 * from layout done elsewhere, since its own layout step is empty. The texture is either given
 * directly or loaded by path through GameUI. The frame's colour is multiplied by its render alpha
 * for the draw, and the batch colour is reset to white afterwards.
 */
package com.normerel.zalsalix.parsers.fdf.frames;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.Vector4Definition;

/**
 * A frame that draws one texture over its rectangle, cut to its texture coordinates (left,
 * right, top, bottom) and tinted by its colour.
 */
public class TextureFrame extends AbstractRenderableFrame {
	/**
	 * Fixed at construction; it decides whether a path goes through trySkinField first.
	 */
	private final boolean decorateFileNames;
	/** The whole texture, as a TexCoord of left, right, top and bottom. */
	public static final Vector4Definition DEFAULT_TEX_COORDS = new Vector4Definition(0, 1, 0, 1);

	/**
	 * Null draws the whole texture through the shorter draw call.
	 */
	private final Vector4Definition texCoord;
	private Texture texture;
	private final Color color = new Color(Color.WHITE);

	/**
	 * @param decorateFileNames whether a texture named to {@link #setTexture(String, GameUI)} is
	 *                          first looked up as a skin field
	 * @param texCoord          the part of the texture drawn; null for all of it
	 */
	public TextureFrame(final String name, final UIFrame parent, final boolean decorateFileNames,
			final Vector4Definition texCoord) {
		super(name, parent);
		this.decorateFileNames = decorateFileNames;
		this.texCoord = texCoord;
	}

	public Texture getTexture() {
		return this.texture;
	}

	public void setTexture(final Texture texture) {
		this.texture = texture;
	}

	/**
	 * Loads the texture of that path, or of the skin field of that name when the frame decorates
	 * its file names.
	 */
	public void setTexture(final String path, final GameUI gameUI) {
		if (path == null) {
			// A null path clears the texture, so the frame draws nothing.
			this.texture = null;
			return;
		}
		this.texture = gameUI.loadTexture(this.decorateFileNames ? gameUI.trySkinField(path) : path);
	}

	public void setColor(final Color color) {
		this.color.set(color);
	}

	public void setColor(final float r, final float g, final float b, final float a) {
		this.color.set(r, g, b, a);
	}

	public void setAlpha(final float alpha) {
		this.color.a = alpha;
	}

	/**
	 * Empty: this frame's rectangle comes only from its points, with nothing to measure.
	 */
	@Override
	protected void innerPositionBounds(final GameUI gameUI, final Viewport viewport) {
	}

	@Override
	protected void internalRender(final SpriteBatch batch, final BitmapFont baseFont,
			final GlyphLayout glyphLayout) {
		if (this.texture == null) {
			return;
		}
		// The frame's alpha is multiplied by the render alpha, so a frame with alpha 0.5 and
		// render alpha 0.5 is drawn at 0.25.
		batch.setColor(this.color.r, this.color.g, this.color.b, this.color.a * getRenderAlpha());
		if (this.texCoord == null) {
			batch.draw(this.texture, this.renderBounds.x, this.renderBounds.y, this.renderBounds.width,
					this.renderBounds.height);
		}
		else {
			// A texture's v runs downwards, so the frame's bottom takes the bottom coordinate.
			batch.draw(this.texture, this.renderBounds.x, this.renderBounds.y, this.renderBounds.width,
					this.renderBounds.height, this.texCoord.getX(), this.texCoord.getW(), this.texCoord.getY(),
					this.texCoord.getZ());
		}
		// Resetting the batch colour keeps later draws in the same batch from taking this frame's
		// tint.
		batch.setColor(Color.WHITE);
	}
}
