/*
 * Draws a panel in one render pass: the background inside the insets, optionally over a black
 * fill, then up to eight border pieces cut from the edge texture, then the frames it holds on top.
 * The frame's render alpha scales the batch colour only for the background and border. The colour
 * is restored before the held frames draw. The corner flags pick which border pieces appear, and
 * the border is skipped when there is no edge texture or the corner size is not positive. One
 * white pixel texture is shared by all instances and by EditBoxFrame for flat fills.
 */
package com.normerel.zalsalix.parsers.fdf.frames;

import java.util.EnumSet;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.normerel.zalsalix.parsers.fdf.datamodel.BackdropCornerFlags;
import com.normerel.zalsalix.parsers.fdf.datamodel.Vector4Definition;

/**
 * A frame with a background texture, stretched or tiled inside the insets, and a border drawn
 * from an edge texture, under the frames it holds. The edge texture holds eight square pieces
 * side by side: the left, right, top and bottom edges, then the top left, top right, bottom left
 * and bottom right corners.
 */
public class BackdropFrame extends AbstractUIFrame {
	/**
	 * Created on first use by white() and kept for every later call.
	 */
	private static Texture white;
	private final boolean tileBackground;
	private Texture background;
	private final EnumSet<BackdropCornerFlags> cornerFlags;
	private final float cornerSize;
	private final float backgroundSize;
	private final Vector4Definition backgroundInsets;
	private final Texture edgeFile;
	private final boolean mirrored;
	private boolean opaqueBacking;

	/**
	 * @param backgroundSize   the size of one tile of a tiled background
	 * @param backgroundInsets the background's distances from the left, right, top and bottom
	 *                         edges
	 * @param mirrored         whether the border is drawn mirrored left to right
	 */
	public BackdropFrame(final String name, final UIFrame parent, final boolean decorateFileNames,
			final boolean tileBackground, final Texture background, final EnumSet<BackdropCornerFlags> cornerFlags,
			final float cornerSize, final float backgroundSize, final Vector4Definition backgroundInsets,
			final Texture edgeFile, final boolean mirrored) {
		super(name, parent);
		this.tileBackground = tileBackground;
		this.background = background;
		this.cornerFlags = cornerFlags;
		this.cornerSize = cornerSize;
		this.backgroundSize = backgroundSize;
		this.backgroundInsets = backgroundInsets;
		this.edgeFile = edgeFile;
		this.mirrored = mirrored;
	}

	public Texture getBackground() {
		return this.background;
	}

	public void setBackground(final Texture background) {
		this.background = background;
	}

	public float getCornerSize() {
		return this.cornerSize;
	}

	public boolean hasCornerFlag(final BackdropCornerFlags flag) {
		return this.cornerFlags.contains(flag);
	}

	/**
	 * With true, an opaque black fill is drawn under a background that is partly transparent.
	 */
	public void setOpaqueBacking(final boolean opaqueBacking) {
		this.opaqueBacking = opaqueBacking;
	}

	/**
	 * Places the frame at the rectangle, in viewport units.
	 */
	public void setBounds(final float left, final float bottom, final float right, final float top) {
		// Converts edges to position and size: left 10, bottom 20, right 50 and top 30 give x 10,
		// y 20, width 40 and height 10.
		this.renderBounds.set(left, bottom, right - left, top - bottom);
	}

	@Override
	protected void internalRender(final SpriteBatch batch, final BitmapFont baseFont,
			final GlyphLayout glyphLayout) {
		final float x = this.renderBounds.x;
		final float y = this.renderBounds.y;
		final float width = this.renderBounds.width;
		final float height = this.renderBounds.height;
		// Copied so it still holds the incoming colour after the alpha is changed, for restoring
		// at the end.
		final Color batchColor = batch.getColor().cpy();
		batch.setColor(batchColor.r, batchColor.g, batchColor.b, batchColor.a * getRenderAlpha());
		if (this.background != null) {
			// With no insets the background fills the whole frame.
			final float left = this.backgroundInsets == null ? 0 : this.backgroundInsets.getX();
			final float right = this.backgroundInsets == null ? 0 : this.backgroundInsets.getY();
			final float top = this.backgroundInsets == null ? 0 : this.backgroundInsets.getZ();
			final float bottom = this.backgroundInsets == null ? 0 : this.backgroundInsets.getW();
			final float backgroundWidth = width - left - right;
			final float backgroundHeight = height - top - bottom;
			if (this.opaqueBacking) {
				final Color color = batch.getColor().cpy();
				// The black keeps the alpha already scaled by the render alpha, so a faded frame
				// fades its backing too.
				batch.setColor(0, 0, 0, color.a);
				batch.draw(white(), x + left, y + bottom, backgroundWidth, backgroundHeight);
				batch.setColor(color);
			}
			// Tiling sets texture coordinates in tile units. A 128 by 64 area with backgroundSize
			// 64 gives u from 0 to 2 and v from 1 to 0, two tiles across and one up. v runs from
			// the tile count at the bottom to 0 at the top, so the image is upright. Whether
			// coordinates past 1 repeat depends on the texture's wrap setting. A size of 0 or less
			// stretches instead, which also avoids dividing by zero.
			if (this.tileBackground && (this.backgroundSize > 0)) {
				batch.draw(this.background, x + left, y + bottom, backgroundWidth, backgroundHeight, 0,
						backgroundHeight / this.backgroundSize, backgroundWidth / this.backgroundSize, 0);
			}
			else {
				batch.draw(this.background, x + left, y + bottom, backgroundWidth, backgroundHeight);
			}
		}
		if ((this.edgeFile != null) && (this.cornerSize > 0)) {
			drawBorder(batch, x, y, width, height);
		}
		// Restored before the held frames draw, so they start from the incoming colour and not
		// from this frame's alpha.
		batch.setColor(batchColor);
		super.internalRender(batch, baseFont, glyphLayout);
	}

	private void drawBorder(final SpriteBatch batch, final float x, final float y, final float width,
			final float height) {
		// Pieces shrink so that two fit across the smaller side. Corner size 32 on a 40 by 200
		// frame gives 20, leaving edge width 0 and edge height 160.
		final float size = Math.min(this.cornerSize, Math.min(width, height) / 2);
		final float right = (x + width) - size;
		final float top = (y + height) - size;
		final float edgeWidth = width - (2 * size);
		final float edgeHeight = height - (2 * size);
		// Mirroring swaps each left piece with its right counterpart. The top and bottom edges are
		// drawn the same either way.
		if (hasCornerFlag(BackdropCornerFlags.L)) {
			piece(batch, this.mirrored ? 1 : 0, x, y + size, size, edgeHeight, false);
		}
		if (hasCornerFlag(BackdropCornerFlags.R)) {
			piece(batch, this.mirrored ? 0 : 1, right, y + size, size, edgeHeight, false);
		}
		// The top and bottom pieces hold their edge turned upright, so they are drawn turned.
		if (hasCornerFlag(BackdropCornerFlags.T)) {
			piece(batch, 2, x + size, top, edgeWidth, size, true);
		}
		if (hasCornerFlag(BackdropCornerFlags.B)) {
			piece(batch, 3, x + size, y, edgeWidth, size, true);
		}
		if (hasCornerFlag(BackdropCornerFlags.UL)) {
			piece(batch, this.mirrored ? 5 : 4, x, top, size, size, false);
		}
		if (hasCornerFlag(BackdropCornerFlags.UR)) {
			piece(batch, this.mirrored ? 4 : 5, right, top, size, size, false);
		}
		if (hasCornerFlag(BackdropCornerFlags.BL)) {
			piece(batch, this.mirrored ? 7 : 6, x, y, size, size, false);
		}
		if (hasCornerFlag(BackdropCornerFlags.BR)) {
			piece(batch, this.mirrored ? 6 : 7, right, y, size, size, false);
		}
	}

	private void piece(final SpriteBatch batch, final int index, final float x, final float y, final float width,
			final float height, final boolean turned) {
		// Each piece spans one eighth of the texture's width; piece 3 spans 0.375 to 0.5.
		final float u = index / 8f;
		final float u2 = (index + 1) / 8f;
		if (turned) {
			// This path takes the piece in pixels, one eighth of the width and the full height,
			// because the rotating draw takes a source rectangle instead of texture coordinates.
			final int pixelWidth = this.edgeFile.getWidth() / 8;
			final int pixelHeight = this.edgeFile.getHeight();
			// The region is drawn height wide and width tall, centred on the target, then rotated
			// 90 degrees about its centre so it ends up width wide and height tall. A top edge 100
			// wide and 16 tall is placed 42 right and 42 below the target corner, then turned to
			// fill 100 by 16.
			batch.draw(this.edgeFile, x + ((width - height) / 2), y + ((height - width) / 2), height / 2, width / 2,
					height, width, 1, 1, 90, index * pixelWidth, 0, pixelWidth, pixelHeight, false, false);
		}
		else {
			// v runs from 1 at the bottom to 0 at the top, so the piece is drawn upright.
			batch.draw(this.edgeFile, x, y, width, height, u, 1, u2, 0);
		}
	}

	/**
	 * A white pixel, for fills drawn in the batch's colour.
	 */
	static Texture white() {
		// The pixmap is only needed to fill the texture, so it is disposed once the texture has
		// been made from it.
		if (white == null) {
			final Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
			pixmap.setColor(Color.WHITE);
			pixmap.fill();
			white = new Texture(pixmap);
			pixmap.dispose();
		}
		return white;
	}
}
