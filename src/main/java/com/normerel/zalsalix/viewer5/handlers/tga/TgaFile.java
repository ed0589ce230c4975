/*
 * Decodes an uncompressed or run-length encoded true-colour TGA from a stream into an ARGB pixel
 * array. It parses the 18-byte header, rejects colour-mapped files and other pixel depths, and
 * skips the image ID. It then reads pixels or packets in stream order, placing each pixel by row
 * so that bottom-origin images come out top row first.
 */
package com.normerel.zalsalix.viewer5.handlers.tga;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.normerel.zalsalix.util.ArgbImage;

/**
 * Reads Truevision TGA images: true colour of 24 or 32 bits, plain or run-length encoded, with
 * either origin.
 */
public final class TgaFile {
	private static final int TYPE_TRUE_COLOR = 2;
	private static final int TYPE_TRUE_COLOR_RLE = 10;

	private TgaFile() {
	}

	/**
	 * The image's pixels as ARGB; a 24-bit image is opaque. The stream is read but not closed.
	 *
	 * @param name names the image in errors
	 */
	public static ArgbImage readTGAPixels(final String name, final InputStream stream) throws IOException {
		if (stream == null) {
			throw new IOException("No data for " + name);
		}
		final DataInputStream in = new DataInputStream(stream);
		final byte[] header = new byte[18];
		in.readFully(header);
		final int idLength = header[0] & 0xFF;
		final int colorMapType = header[1] & 0xFF;
		final int type = header[2] & 0xFF;
		// Width and height are little-endian 16-bit fields at offsets 12 and 14.
		final int width = (header[12] & 0xFF) | ((header[13] & 0xFF) << 8);
		final int height = (header[14] & 0xFF) | ((header[15] & 0xFF) << 8);
		final int bitsPerPixel = header[16] & 0xFF;
		// Bit 5 of the descriptor byte marks a top-left origin; without it, rows are stored
		// bottom-up.
		final boolean topOrigin = (header[17] & 0x20) != 0;
		if ((colorMapType != 0) || ((type != TYPE_TRUE_COLOR) && (type != TYPE_TRUE_COLOR_RLE))
				|| ((bitsPerPixel != 24) && (bitsPerPixel != 32))) {
			throw new IOException("Unsupported TGA " + name + ": type " + type + ", " + bitsPerPixel + " bits");
		}
		in.readFully(new byte[idLength]);
		final int bytesPerPixel = bitsPerPixel / 8;
		final int[] pixels = new int[width * height];
		final byte[] pixel = new byte[bytesPerPixel];
		int index = 0;
		while (index < pixels.length) {
			int count = 1;
			boolean run = false;
			if (type == TYPE_TRUE_COLOR_RLE) {
				final int packet = in.readUnsignedByte();
				// Packet header: the low seven bits plus one give 1 to 128 pixels, and the high
				// bit marks a run of one repeated pixel rather than raw pixels.
				count = (packet & 0x7F) + 1;
				run = (packet & 0x80) != 0;
			}
			// The index check keeps a packet that runs past the image's end from writing out of
			// bounds; the pixels left over are not read.
			for (int i = 0; (i < count) && (index < pixels.length); i++) {
				if (!run || (i == 0)) {
					in.readFully(pixel);
				}
				// Pixel bytes are stored blue, green, red, followed by alpha for 32 bits.
				final int alpha = bytesPerPixel == 4 ? pixel[3] & 0xFF : 0xFF;
				final int argb = (alpha << 24) | ((pixel[2] & 0xFF) << 16) | ((pixel[1] & 0xFF) << 8) | (pixel[0] & 0xFF);
				final int row = index / width;
				// Example: with height 4, stored row 0 of a bottom-origin image lands at y = 3.
				final int y = topOrigin ? row : height - 1 - row;
				pixels[(y * width) + (index % width)] = argb;
				index++;
			}
		}
		return new ArgbImage(width, height, pixels);
	}
}
