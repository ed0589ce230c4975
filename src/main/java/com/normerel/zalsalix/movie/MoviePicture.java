/*
 * Holds one decoded frame as direct buffers for the full-size luma plane and two half-size chroma
 * planes, along with its size, range and colour flags and its frame number. setFormat must be
 * called before the planes are written. It keeps any buffer that is already big enough, so later
 * frames reuse the same memory.
 */
package com.normerel.zalsalix.movie;

import java.nio.ByteBuffer;

/**
 * A decoded video frame, in the three planes the decoder writes it to.
 */
public final class MoviePicture {
	private ByteBuffer y = ByteBuffer.allocateDirect(0);
	private ByteBuffer u = ByteBuffer.allocateDirect(0);
	private ByteBuffer v = ByteBuffer.allocateDirect(0);
	private int width;
	private int height;
	private boolean fullRange;
	private boolean bt709;
	private long frame;

	private static ByteBuffer sized(final ByteBuffer buffer, final int size) {
		ByteBuffer grown = buffer;
		// A buffer is replaced only when it is too small, and either way its limit is set to
		// exactly the plane size.
		if (grown.capacity() < size) {
			grown = ByteBuffer.allocateDirect(size);
		}
		return grown.clear().limit(size);
	}

	public int getChromaHeight() {
		// Rounds up so that an odd size keeps its last row or column: a height of 5 gives 3.
		return (height + 1) / 2;
	}

	public int getChromaWidth() {
		return (width + 1) / 2;
	}

	public long getFrame() {
		return frame;
	}

	public int getHeight() {
		return height;
	}

	public ByteBuffer getU() {
		return u;
	}

	public ByteBuffer getV() {
		return v;
	}

	public int getWidth() {
		return width;
	}

	public ByteBuffer getY() {
		return y;
	}

	public boolean isBt709() {
		return bt709;
	}

	public boolean isFullRange() {
		return fullRange;
	}

	/**
	 * Prepares the buffers for a frame of this size, reusing them when they are
	 * large enough.
	 */
	public void setFormat(final int width, final int height, final boolean fullRange, final boolean bt709,
			final long frame) {
		this.width = width;
		this.height = height;
		this.fullRange = fullRange;
		this.bt709 = bt709;
		this.frame = frame;
		y = sized(y, width * height);
		final int chroma = getChromaWidth() * getChromaHeight();
		u = sized(u, chroma);
		v = sized(v, chroma);
	}
}
