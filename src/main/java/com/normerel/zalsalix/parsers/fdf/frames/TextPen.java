package com.normerel.zalsalix.parsers.fdf.frames;

import com.badlogic.gdx.graphics.g2d.BitmapFont;

/**
 * Streaming pen over a BitmapFont's layout metrics.
 *
 * <p>{@link #place} is exactly {@link #nextX} followed by {@link #pass}: the
 * position handed out is where the glyph is drawn, and the pen state then moves
 * past the text.
 *
 * <p>A glyph following another advances by
 * {@code (prev.getKerning(c) + prev.xadvance) * scaleX}; the first glyph of a
 * line sets the slot to {@code -xoffset * scaleX - padLeft}. A character with
 * neither a glyph nor a missing-glyph fallback does not update the pen.
 *
 * <p>Mutable and single-owner.
 */
public final class TextPen {
	private final BitmapFont font;
	private BitmapFont.Glyph last;
	private float lastSlotX;

	public TextPen(final BitmapFont font) {
		this.font = font;
	}

	/** Ink offset subtracted from a drawn glyph's x: {@code -padLeft}. */
	private float drawnInkOffset(final BitmapFont.Glyph glyph) {
		final BitmapFont.BitmapFontData data = this.font.getData();
		return -data.padLeft;
	}

	private BitmapFont.Glyph glyph(final char character) {
		final BitmapFont.BitmapFontData data = this.font.getData();
		final BitmapFont.Glyph glyph = data.getGlyph(character);
		return glyph != null ? glyph : data.missingGlyph;
	}

	/**
	 * X (scaleX applied) of the next glyph's draw origin, given the pen state
	 * as-is. Lines start at 0; the pen does not change.
	 */
	public float nextX(final char character) {
		final BitmapFont.Glyph glyph = glyph(character);
		if (this.last == null) {
			// Until a glyph is passed on this line, any character is drawn at 0.
			return 0.0f;
		}
		final BitmapFont.BitmapFontData data = this.font.getData();
		final float base = this.lastSlotX + this.last.xadvance * data.scaleX;
		// Null only when the font has no missingGlyph.
		if (glyph == null) {
			// no glyph to draw: the slot origin after the previous glyph
			return base;
		}
		return base + this.last.getKerning(character) * data.scaleX + glyph.xoffset * data.scaleX
				- this.drawnInkOffset(glyph);
	}

	/** Advance the pen past {@code text}'s glyphs. */
	public void pass(final CharSequence text) {
		final BitmapFont.BitmapFontData data = this.font.getData();
		for (int i = 0, n = text.length(); i < n; i++) {
			final char character = text.charAt(i);
			final BitmapFont.Glyph glyph = glyph(character);
			// Skipped characters leave last and lastSlotX untouched.
			if (glyph == null) {
				continue;
			}
			if (this.last == null) {
				// The first glyph's slot sits left of 0 by its scaled xoffset plus padLeft. With
				// scaleX 2, xoffset 1 and padLeft 3, the slot is -5.
				this.lastSlotX = -(glyph.xoffset * data.scaleX) - data.padLeft;
			} else {
				// Kerning is looked up on the previous glyph against the current char, so it still
				// applies across skipped characters.
				this.lastSlotX += (this.last.getKerning(character) + this.last.xadvance) * data.scaleX;
			}
			this.last = glyph;
		}
	}

	/**
	 * Place {@code text} at the pen and advance it -- {@link #nextX} +
	 * {@link #pass} as one call. Returns the x of the first glyph's draw origin.
	 */
	public float place(final CharSequence text) {
		// Empty text measures a space only to get a start x; pass then changes nothing.
		final float startX = this.nextX(text.length() == 0 ? ' ' : text.charAt(0));
		this.pass(text);
		return startX;
	}

	public boolean isLineStarted() {
		return this.last != null;
	}

	/** Restart the pen (next glyph begins a fresh line). */
	public void newLine() {
		this.last = null;
		this.lastSlotX = 0.0f;
	}
}
