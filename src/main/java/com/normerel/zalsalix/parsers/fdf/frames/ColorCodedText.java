/*
 * Turns a string with |c color codes, |r resets and |n or CR/LF breaks into colored pieces, each
 * with its x offset and row index, and draws them with a BitmapFont. set walks the string and
 * buffers each character with its color for the current line. addLine wraps that buffer to
 * wrapWidth, and addPieces splits each row at color changes while growing width. set must run
 * before the getters or either draw method, and a repeat call with the same inputs does no work.
 */
package com.normerel.zalsalix.parsers.fdf.frames;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.List;

public final class ColorCodedText {
	private BitmapFont font;
	private String text;
	private float lineHeight;
	private float wrapWidth;
	private float width;
	private float height;
	/**
	 * Filled by set in draw order; each piece is one run of same-colored text on one row.
	 */
	private final List<Piece> pieces = new ArrayList<>();

	public void set(final String text, final BitmapFont font, final GlyphLayout measureLayout, final float lineHeight,
			final float wrapWidth) {
		// Keeps the pieces from the last call when every input matches; the font is compared by
		// reference.
		if ((font == this.font) && text.equals(this.text) && (lineHeight == this.lineHeight)
				&& (wrapWidth == this.wrapWidth)) {
			return;
		}
		this.text = text;
		this.font = font;
		this.lineHeight = lineHeight;
		this.wrapWidth = wrapWidth;

		this.pieces.clear();
		this.width = 0f;

		final TextPen textPen = new TextPen(font);
		final StringBuilder lineBuilder = new StringBuilder();
		// Holds one color per buffered character, with null meaning the caller's color at draw
		// time, so its indexes line up with lineBuilder.
		final List<Color> cachedColor = new ArrayList<>();
		int line = 0;
		Color color = null;

		final int length = text.length();
		int i = 0;
		while (i < length) {
			final char c = text.charAt(i);
			if ((c == '|') && (i + 1 < length)) {
				final char code = text.charAt(i + 1);
				// Needs 8 hex digits after |c; if they are absent or not hex, the bar falls
				// through and is kept as a literal character.
				if (((code == 'c') || (code == 'C')) && (i + 10 <= length)) {
					final Color parsed = parseColor(text.substring(i + 2, i + 10));
					if (parsed != null) {
						color = parsed;
						i += 10;
						continue;
					}
				} else if ((code == 'r') || (code == 'R')) {
					color = null;
					i += 2;
					continue;
				} else if ((code == 'n') || (code == 'N')) {
					line = addLine(lineBuilder, cachedColor, line, textPen, measureLayout);
					i += 2;
					continue;
				}
			} else if ((c == '\r') || (c == '\n')) {
				// A CR followed by LF counts as one break.
				if ((c == '\r') && (i + 1 < length) && (text.charAt(i + 1) == '\n')) {
					i++;
				}
				line = addLine(lineBuilder, cachedColor, line, textPen, measureLayout);
				i++;
				continue;
			}
			lineBuilder.append(c);
			cachedColor.add(color);
			i++;
		}
		line = addLine(lineBuilder, cachedColor, line, textPen, measureLayout);
		// line now counts every row including wrapped ones, so two rows give capHeight plus one
		// lineHeight.
		this.height = font.getCapHeight() + ((line - 1) * lineHeight);
	}

	private int addLine(final StringBuilder line, final List<Color> lineColors, int lineId, final TextPen textPen,
			final GlyphLayout measureLayout) {
		int start = 0;
		final int length = line.length();
		// A wrapWidth of zero or less turns wrapping off.
		if (this.wrapWidth > 0) {
			for (int end = start + 1; end <= length; end = end + 1) {
				final int lineLength = end - start;
				// Single characters and prefixes ending in a space are not measured, so a row
				// keeps at least one character and a trailing space never forces a break.
				if (lineLength < 2) {
					continue;
				}
				final char c = line.charAt(end - 1);
				if (c == ' ') {
					continue;
				}
				measureLayout.setText(this.font, line, start, end, Color.WHITE, 0, Align.left, false, null);
				if (measureLayout.width > this.wrapWidth) {
					// Breaks at the last space after start and drops it; with no such space, the
					// row ends before the overflowing character, which then starts the next row.
					final int space = line.lastIndexOf(" ", end - 1);
					if (space > start) {
						addPieces(line, lineColors, start, space, lineId++, textPen, measureLayout);
						start = space + 1;
					}
					else {
						addPieces(line, lineColors, start, end - 1, lineId++, textPen, measureLayout);
						start = end - 1;
					}
					textPen.newLine();
				}
			}
		}

		// The remainder becomes the last row; an empty line still adds a row, so blank lines
		// advance the count.
		addPieces(line, lineColors, start, length, lineId++, textPen, measureLayout);
		textPen.newLine();
		line.setLength(0);
		lineColors.clear();
		return lineId;
	}

	private void addPieces(final StringBuilder line, final List<Color> cachedColor, final int start, final int end,
			final int lineId, final TextPen textPen, final GlyphLayout measureLayout) {
		int pieceStart = start;
		for (int i = start + 1; i <= end; i++) {
			// Colors are compared by reference, so two separate |c codes with the same digits
			// still start a new piece.
			if ((i == end) || (cachedColor.get(i) != cachedColor.get(pieceStart))) {
				final String pieceString = line.substring(pieceStart, i);
				final float pieceX = textPen.place(pieceString);
				measureLayout.setText(this.font, pieceString);
				this.width = Math.max(this.width, measureLayout.width + pieceX);
				this.pieces.add(new Piece(pieceString, cachedColor.get(pieceStart), pieceX, lineId));
				pieceStart = i;
			}
		}
	}

	public float getWidth() {
		return this.width;
	}

	public float getHeight() {
		return this.height;
	}

	public void draw(final Batch spriteBatch, final float x, final float y, final Color color) {
		for (final Piece piece : this.pieces) {
			// Alpha always comes from the passed color; embedded codes supply only RGB.
			final Color realColor = piece.color == null ? color : piece.color;
			this.font.setColor(realColor.r, realColor.g, realColor.b, color.a);
			this.font.draw(spriteBatch, piece.text, x + piece.x, y - (piece.line * this.lineHeight));
		}
	}

	/**
	 * Draws every piece in the one given color, ignoring embedded codes.
	 */
	public void drawInColor(final Batch spriteBatch, final float x, final float y, final Color color) {
		this.font.setColor(color);
		for (final Piece piece : this.pieces) {
			this.font.draw(spriteBatch, piece.text, x + piece.x, y - (piece.line * this.lineHeight));
		}
	}

	public static Color parseColor(final String string) {
		try {
			// For FFAABBCC the int is 0xFFAABBCC; shifting left by 8 drops the first byte and
			// OR-ing 0xFF sets full alpha, giving RGBA 0xAABBCCFF.
			final int color = (int) Long.parseLong(string, 16);
			return new Color((color << 8) | 0xFF);
		} catch (final NumberFormatException ignored) {
			return null;
		}
	}

	private static final class Piece {
		private final String text;
		private final Color color;
		private final float x;
		private final int line;

		private Piece(final String text, final Color color, final float x, final int line) {
			this.text = text;
			this.color = color;
			this.x = x;
			this.line = line;
		}
	}

}
