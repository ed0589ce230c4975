package com.normerel.zalsalix.viewer5.handlers.w3x.replay;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.BufferUtils;
import com.normerel.zalsalix.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The bug screenshot: a downscaled copy of the back buffer kept as a JPEG in the
 * game folder.
 * <p>
 * The frame is copied off the GPU on the render thread and encoded and written
 * from a background thread. The frame is scaled down and re-encoded until it
 * fits {@link #LIMIT}; if it never does, nothing is kept.
 * <p>
 * The JPEG encoder is injected so this class stays portable.
 */
public final class BugShot {
	/**
	 * The largest screenshot kept, in bytes.
	 */
	public static final int LIMIT = 300 * 1024;

	/** The one file kept in the game folder, replaced by every capture. */
	public static final String FILE = "BugCapture.jpg";

	/**
	 * Tried largest first; Math.min in fit means a frame narrower than an entry is never upscaled.
	 */
	private static final int[] WIDTHS = { 1280, 960, 640, 480 };
	/**
	 * Every quality is tried at one width before the next, smaller width is tried.
	 */
	private static final int[] QUALITIES = { 80, 65, 50 };

	/**
	 * Volatile so an encoder set from any thread is seen by the render thread.
	 */
	private static volatile Encoder encoder;

	/**
	 * Pixels in, JPEG out, at the given quality — an injected port.
	 */
	public interface Encoder {
		byte[] jpeg(int[] argbPixels, int width, int height, int quality);
	}

	private BugShot() {
	}

	public static void setEncoder(final Encoder encoder) {
		BugShot.encoder = encoder;
	}

	/**
	 * Captures the frame on the render thread and writes it in the background. A
	 * no-op until an encoder is injected.
	 */
	public static void capture() {
		// Read once, so the worker uses this encoder even if another is set meanwhile.
		final Encoder jpeg = encoder;
		if (jpeg == null) {
			return;
		}
		final int width = Gdx.graphics.getBackBufferWidth();
		final int height = Gdx.graphics.getBackBufferHeight();
		// Packs rows with no padding, so each row is exactly rowSize bytes as the flip loop
		// assumes.
		Gdx.gl.glPixelStorei(GL20.GL_PACK_ALIGNMENT, 1);
		final ByteBuffer buffer = BufferUtils.newByteBuffer(width * height * 4);
		Gdx.gl.glReadPixels(0, 0, width, height, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, buffer);

		// The worker gets its own heap copy and never touches the GL buffer.
		final byte[] bytes = new byte[width * height * 4];
		final int rowSize = width * 4;
		// OpenGL rows start at the bottom; flip them so the image is top-down
		for (int y = 0; y < height; y++) {
			// With height 3, target row 0 reads source row 2.
			buffer.position((height - y - 1) * rowSize);
			buffer.get(bytes, y * rowSize, rowSize);
		}

		final FileHandle handle = file();
		final Thread worker = new Thread(() -> {
			try {
				final byte[] attachment = fit(jpeg, bytes, width, height);
				if (attachment == null) {
					Log.warn("The bug screenshot stays above " + (LIMIT / 1024) + " KB and is not kept");
					return;
				}
				handle.parent().mkdirs();
				// Overwrites, so only the latest capture is kept.
				try (OutputStream out = handle.write(false)) {
					out.write(attachment);
				}
			}
			catch (final IOException | RuntimeException exc) {
				Log.warn("The bug screenshot could not be saved", exc);
			}
		}, "bug-shot");
		// A daemon thread does not hold the JVM open at exit, so a pending write can be lost.
		worker.setDaemon(true);
		worker.setPriority(Thread.MIN_PRIORITY);
		worker.start();
	}

	/**
	 * The file the screenshot is written to.
	 */
	public static FileHandle file() {
		return GameReplays.folder().child(FILE);
	}

	/**
	 * The first encoding within the limit, trying the largest dimensions and the
	 * highest quality first. {@code null} when even the smallest is over.
	 */
	public static byte[] fit(final Encoder encoder, final byte[] argb, final int width, final int height) {
		for (final int maxWidth : WIDTHS) {
			final int targetWidth = Math.min(width, maxWidth);
			// Keeps the aspect ratio: 1920x1080 becomes 1280x720. Long avoids overflow, and zero
			// sizes still give at least one row.
			final int targetHeight = Math.max(1, (int) ((long) height * targetWidth / Math.max(1, width)));
			// Scaled once per width and reused for every quality.
			final int[] pixels = scaled(argb, width, height, targetWidth, targetHeight);
			for (final int quality : QUALITIES) {
				final byte[] jpeg = encoder.jpeg(pixels, targetWidth, targetHeight, quality);
				if (jpeg.length <= LIMIT) {
					return jpeg;
				}
			}
		}
		// Even the smallest width at the lowest quality is over LIMIT.
		return null;
	}

	public static void forget() {
		final FileHandle file = file();
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Source pixel area averaged into each target pixel; cheap and good enough
	 * for a screenshot.
	 */
	public static int[] scaled(final byte[] argb, final int srcWidth, final int srcHeight, final int dstWidth,
			final int dstHeight) {
		final int[] out = new int[dstWidth * dstHeight];
		for (int y = 0; y < dstHeight; y++) {
			final int sy0 = (int) ((long) y * srcHeight / dstHeight);
			// At least one source row per target row, so count is never zero. For 1080 to 720,
			// target row 1 averages source rows 1 and 2.
			final int sy1 = Math.max(sy0 + 1, (int) ((long) (y + 1) * srcHeight / dstHeight));
			for (int x = 0; x < dstWidth; x++) {
				final int sx0 = (int) ((long) x * srcWidth / dstWidth);
				final int sx1 = Math.max(sx0 + 1, (int) ((long) (x + 1) * srcWidth / dstWidth));
				long r = 0, g = 0, b = 0;
				for (int sy = sy0; sy < sy1; sy++) {
					// Pixels are read as R, G, B, A bytes, the order glReadPixels wrote with
					// GL_RGBA.
					int offset = (sy * srcWidth + sx0) * 4;
					for (int sx = sx0; sx < sx1; sx++) {
						// the alpha byte is ignored; the result is opaque
						r += argb[offset] & 0xFF;
						g += argb[offset + 1] & 0xFF;
						b += argb[offset + 2] & 0xFF;
						offset += 4;
					}
				}
				final long count = (long) (sy1 - sy0) * (sx1 - sx0);
				// Packed as opaque 0xAARRGGBB.
				out[y * dstWidth + x] = 0xFF000000 | (((int) (r / count)) << 16) | (((int) (g / count)) << 8)
						| (int) (b / count);
			}
		}
		return out;
	}
}
