/*
 * Builds glyphs through the parent FreeType generator, then overwrites each glyph's horizontal
 * advance with a value measured on a second face. That face is loaded from the same font bytes
 * into its own FreeType library and read without hinting. createGlyph keeps the face sized to the
 * last requested pixel size. Glyphs the parent cannot produce, for non-control chars above 127, go
 * to GlyphFallbackFont when the flag allows. dispose releases the face, then its library, then the
 * parent.
 */
package com.normerel.zalsalix.parsers.fdf;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.PixmapPacker;
import com.badlogic.gdx.graphics.g2d.freetype.FreeType;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Font generator that recomputes glyph advances from a second, unhinted copy
 * of the font face, and falls back to GlyphFallbackFont for missing non-ASCII
 * glyphs when allowed.
 */
public class UnroundedAdvanceFontGenerator extends FreeTypeFontGenerator {

	/**
	 * Extra digit advance per pixel of font size; at size 20 this adds 1.2 pixels before rounding.
	 */
	private static final float DIGIT_GAP_PER_SIZE = .06f;

	private final boolean fallbackAllowed;

	private final FreeType.Library metricsLibrary;
	private final FreeType.Face metricsFace;
	/**
	 * Starts at 0, so the first positive requested size always triggers setPixelSizes.
	 */
	private int metricsSize;

	public UnroundedAdvanceFontGenerator(FileHandle fontFile) {
		this(fontFile, true);
	}

	public UnroundedAdvanceFontGenerator(FileHandle fontFile, boolean fallbackAllowed) {
		super(fontFile);
		this.fallbackAllowed = fallbackAllowed;

		final ByteBuffer fontBuffer = readNative(fontFile);
		metricsLibrary = FreeType.initFreeType();
		metricsFace = metricsLibrary.newMemoryFace(fontBuffer, 0);
	}

	/**
	 * Returns the whole file in a native buffer, flipped so it is ready for FreeType's memory
	 * face.
	 */
	private static ByteBuffer readNative(final FileHandle file) {
		final int size = (int) file.length();
		if (size <= 0) {
			// Length unknown: read the whole file at once
			final byte[] rawData = file.readBytes();
			final ByteBuffer buffer = BufferUtils.newUnsafeByteBuffer(rawData.length);
			buffer.put(rawData);
			buffer.flip();
			return buffer;
		}
		final ByteBuffer buffer = BufferUtils.newUnsafeByteBuffer(size);
		try (InputStream stream = file.read()) {
			final int bufferSize = 65536;
			final byte[] bytes = new byte[bufferSize];
			while (buffer.hasRemaining()) {
				// Never asks for more than the buffer's remaining room, so a file longer than its
				// reported length cannot overflow it.
				int count = stream.read(bytes, 0, Math.min(bufferSize, buffer.remaining()));
				if (count == -1) {
					break;
				}
				buffer.put(bytes, 0, count);
			}
		}
		catch (final IOException e) {
			// Native buffers are not garbage-collected, so this one is freed before rethrowing.
			BufferUtils.disposeUnsafeByteBuffer(buffer);
			throw new GdxRuntimeException("Error reading font file: " + file, e);
		}
		buffer.flip();
		return buffer;
	}

	@Override
	public BitmapFont.Glyph createGlyph(final char ch, final FreeTypeBitmapFontData data,
			final FreeTypeFontParameter parameter, final FreeType.Stroker stroker, final float baseline,
			final PixmapPacker packer) {
		BitmapFont.Glyph glyph = super.createGlyph(ch, data, parameter, stroker, baseline, packer);
		// A fallback glyph is returned as is, skipping the advance adjustment below.
		if (glyph == null && fallbackAllowed && ch > 127 && !Character.isISOControl(ch)) {
			return GlyphFallbackFont.createGlyph(ch, data, parameter, stroker, baseline, packer);
		}

		if (glyph != null && parameter.size > 0 && !parameter.mono) {
			// Resize the metrics face only when the requested size changes.
			if (this.metricsSize != parameter.size) {
				this.metricsFace.setPixelSizes(0, parameter.size);
				this.metricsSize = parameter.size;
			}

			if (this.metricsFace.loadChar(ch, FreeType.FT_LOAD_NO_HINTING)) {
				final FreeType.GlyphMetrics metrics = this.metricsFace.getGlyph().getMetrics();
				if (ch >= '0' && ch <= '9') { // digits: advance is the glyph width plus a size-proportional gap
					float x = metrics.getWidth() / 64f;
					// Metrics are 26.6 fixed point: a width of 640 is 10 px; at size 20 with
					// spaceX 0, xadvance is round(10 + 1.2) = 11.
					glyph.xadvance = Math.round((x + (DIGIT_GAP_PER_SIZE * parameter.size))) + parameter.spaceX;
					glyph.xoffset -= Math.round(metrics.getHoriBearingX() / 64f);
				}
				else {
					// Use the advance from the unhinted metrics face.
					glyph.xadvance = Math.round(metrics.getHoriAdvance() / 64f) + parameter.spaceX;
				}
			}
		}

		return glyph;
	}

	/** Should be called when finished with this generator. */
	@Override
	public void dispose() {
		this.metricsFace.dispose();
		this.metricsLibrary.dispose();
		super.dispose();
	}

}
