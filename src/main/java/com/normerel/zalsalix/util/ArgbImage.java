/*
 * Wraps a width, a height and a row-major int array so that pixels can be read by (x, y).
 */
package com.normerel.zalsalix.util;

/**
 * An image as packed ARGB ints in rows, the form the pathing maps, minimaps and launcher
 * pictures share.
 */
public final class ArgbImage {
	private final int width;
	private final int height;
	private final int[] pixels;

	/** The pixels are kept, not copied: pixel (x, y) is at {@code y * width + x}. */
	public ArgbImage(final int width, final int height, final int[] pixels) {
		this.width = width;
		this.height = height;
		this.pixels = pixels;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	public int getRGB(final int x, final int y) {
		// x is not checked against width, so an x past the row reads from the next row: (width, 0)
		// gives the pixel at (0, 1).
		return this.pixels[(y * this.width) + x];
	}
}
