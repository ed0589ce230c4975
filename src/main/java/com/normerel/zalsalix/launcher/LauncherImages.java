package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.parsers.w3x.War3Map;
import com.normerel.zalsalix.util.ArgbImage;
import com.normerel.zalsalix.viewer5.handlers.blp.BlpDecoder;
import com.normerel.zalsalix.viewer5.handlers.blp.DdsDecoder;
import com.normerel.zalsalix.viewer5.handlers.tga.TgaFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Shared image helpers: BLP/DDS decoding into ARGB bitmaps, tile grids, the minimap lookup, and edge/holder
 * composites.
 */
public final class LauncherImages {
	private LauncherImages() {
	}

	/**
	 * Reads width*height pixels from byte 0 in R, G, B, A order, whatever the buffer's position,
	 * so the buffer must hold at least width*height*4 bytes. The duplicate leaves the caller's
	 * position alone. Example: bytes 10, 20, 30, 255 become 0xFF0A141E.
	 */
	private static ArgbImage argb(final int width, final int height, final ByteBuffer rgba) {
		final int[] pixels = new int[width * height];
		final ByteBuffer buffer = rgba.duplicate();
		buffer.position(0);
		for (int i = 0; i < pixels.length; i++) {
			final int r = buffer.get() & 0xFF;
			final int g = buffer.get() & 0xFF;
			final int b = buffer.get() & 0xFF;
			final int a = buffer.get() & 0xFF;
			pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
		}
		return new ArgbImage(width, height, pixels);
	}

	/** Reads an entire stream to a byte array, leaving it open. */
	public static byte[] bytes(final java.io.InputStream input) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[1 << 16];
		int read;
		// A result of -1 marks the end of the stream. The stream is not closed here.
		while ((read = input.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	private static void copy(final ArgbImage source, final int[] dest, final int destWidth, final int offsetX,
			final int offsetY) {
		// Clips to the space left in dest, so a tile bigger than its slot is cut off rather than
		// written past the row or array end. Example: dest 64 wide, offsetX 40 and a 32-wide
		// source copy 24 columns.
		final int rows = Math.min(source.getHeight(), dest.length / destWidth - offsetY);
		final int cols = Math.min(source.getWidth(), destWidth - offsetX);
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				final int pixel = source.getRGB(x, y);
				final int alpha = pixel >>> 24;
				// Pixels that are not fully opaque are laid over black.
				dest[(offsetY + y) * destWidth + offsetX + x] = alpha == 0xFF ? pixel : over(pixel, alpha);
			}
		}
	}

	/**
	 * Decodes the first DDS/BLP present among the given archive sources to ARGB; {@code null} when absent. Probes
	 * both, DDS first.
	 */
	public static ArgbImage decode(final DataSource sources, final String pathWithoutExtension) throws IOException {
		// Only a later extension is tried when an earlier one is missing, so DDS wins when both
		// exist. A path that has() reports but whose stream is null falls through to the next
		// extension.
		for (final String ext : new String[] { ".dds", ".blp" }) {
			final String path = pathWithoutExtension + ext;
			if (!sources.has(path)) {
				continue;
			}
			try (InputStream input = sources.getResourceAsStream(path)) {
				if (input == null) {
					continue;
				}
				final ByteBuffer blob = ByteBuffer.wrap(bytes(input));
				// The format is taken from the content, not the extension. Anything not recognised
				// as DDS goes to the BLP decoder.
				if (DdsDecoder.isDds(blob)) {
					final DdsDecoder dds = DdsDecoder.decode(blob);
					return argb(dds.getWidth(), dds.getHeight(), dds.getRgba());
				}
				final BlpDecoder blp = BlpDecoder.decode(blob);
				return argb(blp.getWidth(), blp.getHeight(), blp.getRgba());
			}
		}
		return null;
	}

	/** A frame's 8 edges ({@link SkinArt#EDGE_PLACES}) packed into one 3x3-of-tiles mosaic. */
	public static ArgbImage edgeNine(final ArgbImage strip) {
		// The strip holds eight square tiles side by side, and any extra width or height is
		// ignored. Example: a 256x32 strip gives 32-pixel tiles and a 96x96 mosaic.
		final int tile = Math.min(strip.getWidth() / 8, strip.getHeight());
		final int dim = tile * 3;
		final int[] pixels = new int[dim * dim];
		for (int edge = 0; edge < 8; edge++) {
			final int originX = SkinArt.EDGE_PLACES[edge][0] * tile;
			final int originY = SkinArt.EDGE_PLACES[edge][1] * tile;
			// Edges 2 and 3 are drawn rotated.
			final boolean turned = edge == 2 || edge == 3;
			for (int y = 0; y < tile; y++) {
				for (int x = 0; x < tile; x++) {
					final int pixel = strip.getRGB(edge * tile + x, y);
					if (turned) {
						// 90 deg clockwise in display space.
						pixels[(originX + (tile - 1 - y)) + (originY + x) * dim] = pixel;
					} else {
						pixels[(originX + x) + (originY + y) * dim] = pixel;
					}
				}
			}
		}
		return new ArgbImage(dim, dim, pixels);
	}

	/**
	 * The dropdown-holder mosaic cut out (see {@link SkinArt#holderCut}), with its narrow leading band mirrored.
	 */
	public static ArgbImage holder(final ArgbImage mosaic) {
		// The cut holds originX, originY, width, height and the narrow band's width, in that
		// order.
		final int[] cut = SkinArt.holderCut(mosaic.getWidth());
		final int originX = cut[0];
		final int originY = cut[1];
		final int width = cut[2];
		final int height = cut[3];
		final int narrow = cut[4];
		final int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Columns left of the narrow band's end are mirrored.
				final int sourceX = originX + (x < narrow ? (width - 1 - x) : x);
				pixels[y * width + x] = mosaic.getRGB(sourceX, originY + y);
			}
		}
		return new ArgbImage(width, height, pixels);
	}

	/**
	 * The map's minimap: war3mapPreview (tga, else dds/blp), else war3mapMap (tga, else dds/blp); {@code null} when
	 * none can be read. A fully transparent decode is made opaque.
	 */
	public static ArgbImage minimap(final War3Map map) {
		final DataSource internal = map.getInternalContentsDataSource();
		for (final String base : new String[] { "war3mapPreview", "war3mapMap" }) {
			try {
				if (internal.has(base + ".tga")) {
					try (InputStream stream = internal.getResourceAsStream(base + ".tga")) {
						// A TGA that exists is returned without trying DDS/BLP for the same base.
						// If it fails to read, the exception is logged and the next base is tried.
						return opaqueIfBlank(TgaFile.readTGAPixels(base + ".tga", stream));
					}
				}
				final ArgbImage image = decode(internal, base);
				if (image != null) {
					return opaqueIfBlank(image);
				}
			}
			catch (final IOException | RuntimeException e) {
				LauncherLog.w("Unable to read " + base, e);
			}
		}
		return null;
	}

	/**
	 * Only an image whose every pixel has alpha 0 is changed. Its RGB is kept and alpha is set to
	 * 255. A single non-zero alpha returns the image unchanged.
	 */
	private static ArgbImage opaqueIfBlank(final ArgbImage image) {
		final int[] pixels = pixels(image);
		for (final int pixel : pixels) {
			if ((pixel >>> 24) != 0) {
				return image;
			}
		}
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] |= 0xFF000000;
		}
		return new ArgbImage(image.getWidth(), image.getHeight(), pixels);
	}

	/** {@code pixel} (alpha {@code alpha}) laid over black. */
	private static int over(final int pixel, final int alpha) {
		// Integer division truncates. Example: red 200 at alpha 128 becomes 100.
		final int r = ((pixel >> 16) & 0xFF) * alpha / 255;
		final int g = ((pixel >> 8) & 0xFF) * alpha / 255;
		final int b = (pixel & 0xFF) * alpha / 255;
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}

	/** An image's ARGB pixels as a plain int array. */
	public static int[] pixels(final ArgbImage image) {
		// Row-major: pixel (x, y) is at y*width + x.
		final int[] pixels = new int[image.getWidth() * image.getHeight()];
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				pixels[y * image.getWidth() + x] = image.getRGB(x, y);
			}
		}
		return pixels;
	}

	/** Assembles a frame's four corner tiles, or {@code null} when any corner is absent. */
	public static ArgbImage tiles(final DataSource sources, final String prefix) throws IOException {
		// All four corners are decoded before any null check.
		final ArgbImage topLeft = decode(sources, prefix + "-TopLeft");
		final ArgbImage topRight = decode(sources, prefix + "-TopRight");
		final ArgbImage botLeft = decode(sources, prefix + "-BotLeft");
		final ArgbImage botRight = decode(sources, prefix + "-BotRight");
		return topLeft == null || topRight == null || botLeft == null || botRight == null ? null
				: tiles(topLeft, topRight, botLeft, botRight);
	}

	/** Assembles a 2x2 mosaic from a frame's four corner tiles. */
	public static ArgbImage tiles(final ArgbImage topLeft, final ArgbImage topRight, final ArgbImage botLeft,
			final ArgbImage botRight) {
		// The top-left tile's width and height set where the other three start. Mismatched tiles
		// are clipped by copy, and any uncovered area stays opaque black from the fill.
		final int width = topLeft.getWidth() + topRight.getWidth();
		final int height = topLeft.getHeight() + botLeft.getHeight();
		final int[] pixels = new int[width * height];
		java.util.Arrays.fill(pixels, 0xFF000000);
		copy(topLeft, pixels, width, 0, 0);
		copy(topRight, pixels, width, topLeft.getWidth(), 0);
		copy(botLeft, pixels, width, 0, topLeft.getHeight());
		copy(botRight, pixels, width, topLeft.getWidth(), topLeft.getHeight());
		return new ArgbImage(width, height, pixels);
	}
}
