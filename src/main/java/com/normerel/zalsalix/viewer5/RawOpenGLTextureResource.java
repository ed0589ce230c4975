package com.normerel.zalsalix.viewer5;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.normerel.zalsalix.util.ArgbImage;
import com.normerel.zalsalix.util.DataErrors;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.util.UploadStaging;
import com.normerel.zalsalix.viewer5.handlers.ResourceHandler;
import com.normerel.zalsalix.viewer5.handlers.blp.CompressedMips;
import com.normerel.zalsalix.viewer5.handlers.blp.MipLevels;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public abstract class RawOpenGLTextureResource extends Texture {
	private static final int BYTES_PER_PIXEL = 4;
	/** Largest texture copied aside as an eviction stub: 32x32 RGBA is 4 KB. */
	private static final int STUB_SIZE = 32;
	private final int magFilter = GL20.GL_LINEAR;
	private final int minFilter = GL20.GL_LINEAR;
	protected int handle;
	private int wrapS = GL20.GL_CLAMP_TO_EDGE;
	private int wrapT = GL20.GL_CLAMP_TO_EDGE;
	private int appliedWrapS = -1;
	private int appliedWrapT = -1;
	private int height;
	private int width;
	private final int target = GL20.GL_TEXTURE_2D;

	// Live-reload bookkeeping for the residency budget.
	private long uploadedBytes;
	private int lastUsedFrame;
	private boolean evicted;
	private boolean disposed;
	/**
	 * Set once the raw handle has been handed out; a texture whose handle is held
	 * elsewhere is never evicted, since the holder would keep the old id.
	 */
	private boolean handleShared;
	/** A reload was requested and has not come back yet. */
	private boolean reloading;

	// The smallest mip (at most 32x32), kept so an evicted texture still shows its
	// own colours.
	private byte[] stub;
	private int stubFormat;
	private int stubWidth;
	private int stubHeight;
	private boolean stubSrgb;

	// Pixels kept after upload, only for shadow textures.
	private ByteBuffer data;

	public RawOpenGLTextureResource(final ModelViewer viewer, final String extension, final PathSolver pathSolver,
			final String fetchUrl, final ResourceHandler handler) {
		super(viewer, extension, pathSolver, fetchUrl, handler);
		final GL20 gl = this.viewer.gl;
		this.handle = gl.glGenTexture();
		gl.glBindTexture(this.target, this.handle);
		gl.glTexParameteri(this.target, GL20.GL_TEXTURE_MIN_FILTER, this.minFilter);
		gl.glTexParameteri(this.target, GL20.GL_TEXTURE_MAG_FILTER, this.magFilter);
	}

	@Override
	public void bind(final int unit) {
		this.viewer.webGL.bindTexture(this, unit);
	}

	/**
	 * Binds this texture and applies the wrap modes only when they changed since
	 * they were last applied to this handle.
	 */
	@Override
	public void internalBind() {
		this.viewer.gl.glBindTexture(this.target, this.handle);
		// The starting value of -1 matches no wrap mode, so the first bind of a handle always
		// applies both modes.
		if (this.appliedWrapS != this.wrapS) {
			this.viewer.gl.glTexParameteri(this.target, GL20.GL_TEXTURE_WRAP_S, this.wrapS);
			this.appliedWrapS = this.wrapS;
		}
		if (this.appliedWrapT != this.wrapT) {
			this.viewer.gl.glTexParameteri(this.target, GL20.GL_TEXTURE_WRAP_T, this.wrapT);
			this.appliedWrapT = this.wrapT;
		}
	}

	@Override
	public void dispose() {
		// Setting this first stops showFallback from uploading into the deleted handle.
		this.disposed = true;
		this.viewer.gl.glDeleteTexture(this.handle);
		// A disposed texture never enters an eviction sweep, so its bytes must leave the
		// count here.
		this.viewer.addTextureBytes(-this.uploadedBytes);
		this.uploadedBytes = 0;
	}

	/**
	 * Records a texture that could not be decoded.
	 */
	public static void recordDecodeFailure(final String url, final Exception exception) {
		DataErrors.record("undecodable texture", url + " (" + exception + ")");
	}

	/**
	 * Replaces this texture with an alternate from the data source, or with a
	 * neutral 1x1 colour when there is none.
	 */
	private void showFallback() {
		// Shadow textures are never replaced.
		if (disposed || isShadowTexture()) {
			return;
		}
		try {
			final MipLevels fallback = TextureFallback.alternate(this.viewer.dataSource, this.fetchUrl,
					this.viewer.getTextureSizeRule());
			if (fallback != null) {
				update(fallback, false);
			} else {
				update(1, 1, TextureFallback.neutral(TextureFallback.kindOf(this.fetchUrl)), false);
				setFallback(true);
			}
			// The replacement is what renders, so it is what counts as loaded.
			this.ok = true;
		} catch (final RuntimeException exception) {
			// A failed fallback is logged and leaves the texture as it was.
			Log.error("Texture fallback failed: " + this.fetchUrl, exception);
		}
	}

	@Override
	public void error(final Exception exception) {
		recordDecodeFailure(this.fetchUrl, exception);
		Log.error("Texture could not be decoded: " + this.fetchUrl, exception);
		showFallback();
	}

	/** Frees the pixels, keeping the smallest mip as the evicted texture's own colours. */
	public final void evict() {
		final GL20 gl = this.viewer.gl;
		// A new handle drops every level at once. The min filter goes back to plain linear because
		// the stub is a single level.
		gl.glDeleteTexture(this.handle);
		this.handle = gl.glGenTexture();
		gl.glBindTexture(this.target, this.handle);
		gl.glTexParameteri(this.target, GL20.GL_TEXTURE_MIN_FILTER, this.minFilter);
		gl.glTexParameteri(this.target, GL20.GL_TEXTURE_MAG_FILTER, this.magFilter);
		// The fresh handle has no wrap modes applied yet.
		this.appliedWrapS = -1;
		this.appliedWrapT = -1;

		if (this.stub != null) {
			// GL uploads take a direct buffer.
			final ByteBuffer smallest = ByteBuffer.allocateDirect(this.stub.length).order(ByteOrder.nativeOrder());
			smallest.put(this.stub).flip();
			if (this.stubFormat != 0) {
				gl.glCompressedTexImage2D(this.target, 0, this.stubFormat, this.stubWidth, this.stubHeight, 0,
						smallest.remaining(), smallest);
			} else {
				// Uploaded with the same internal format as the original.
				gl.glTexImage2D(this.target, 0, this.stubSrgb ? 35907 : 32856, this.stubWidth, this.stubHeight, 0,
						GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, smallest);
			}
			// With one level, a max level of 0 keeps the texture complete for sampling.
			gl.glTexParameteri(this.target, GL30.GL_TEXTURE_MAX_LEVEL, 0);
			countUpload(this.stub.length);
		} else {
			// Without a stub there is nothing to show, so the texture stays pending until
			// it is reloaded.
			countUpload(0);
			// markDrawn does not clear pending when there is no stub, so the texture stays pending
			// until the reload comes back.
			setPending(true);
		}
		this.evicted = true;
	}

	/**
	 * Copies the given level aside as the stub, while its pixels are still at hand.
	 */
	private void keepStub(final int format, final int width, final int height, final ByteBuffer pixels,
			final boolean srgb) {
		final ByteBuffer view = pixels.duplicate();
		if (format == 0) {
			// duplicate() leaves the caller's position and limit untouched. An uncompressed stub
			// is cut to width*height*4 bytes, so 32x16 gives 2,048.
			view.limit(Math.min(view.limit(), view.position() + width * height * 4));
		}
		// Sized by what this stub actually holds, so a compressed stub costs its compressed size.
		final byte[] bytesOut = new byte[view.remaining()];
		view.get(bytesOut);
		this.stub = bytesOut;
		this.stubFormat = format;
		this.stubWidth = width;
		this.stubHeight = height;
		this.stubSrgb = srgb;
	}

	private void countUpload(final long bytes) {
		// The viewer total moves by the difference from what this texture last counted. Evicting a
		// 1,048,576-byte texture down to a 4,096-byte stub adds -1,044,480.
		this.viewer.addTextureBytes(bytes - this.uploadedBytes);
		this.uploadedBytes = bytes;
		// Whatever the upload produced, it has come back, which is what lets the next
		// eviction happen.
		this.reloading = false;
		// A fresh upload is as hot as a draw, so a just-loaded texture is not the next
		// one to go.
		this.lastUsedFrame = this.viewer.frame;
	}

	/**
	 * Only shadow textures keep their pixels after upload.
	 */
	private boolean keepsPixels() {
		return isShadowTexture();
	}

	/** Releases the staging buffer, then the decoded levels unless their pixels are kept. */
	private static void finishUpload(final MipLevels mips, final boolean keepData) {
		UploadStaging.done();
		if (!keepData) {
			mips.free();
		}
	}

	/** True when the url names a shadows texture. */
	public final boolean isShadowTexture() {
		// Matched anywhere in the url and regardless of case.
		return this.fetchUrl != null && this.fetchUrl.toLowerCase(Locale.ROOT).contains("shadows");
	}

	@Override
	public void markDrawn() {
		final ModelViewer viewer = this.viewer;
		this.lastUsedFrame = viewer.frame;
		// The evicted flag is cleared before the reload is requested, so later draws in the reload
		// window do not request it again.
		if (this.evicted) {
			this.evicted = false;
			this.reloading = true;
			viewer.reloadTexture(this);
			// The stub can be drawn while the reload is out.
			if (this.stub != null) {
				setPending(false);
			}
		}
	}

	public final void reloadFailed() {
		DataErrors.record("undecodable texture", this.fetchUrl + " (could not be read again)");
		this.reloading = false;
		setPending(false);
	}

	public final boolean isDisposed() {
		return this.disposed;
	}

	public final boolean isEvicted() {
		return this.evicted;
	}

	/** True if this texture holds droppable bytes and can be read again later. */
	public final boolean isEvictable() {
		// A handle handed out elsewhere cannot be replaced, and shadow textures are
		// never evicted.
		return !disposed && !evicted && !reloading && !handleShared && ok && !isPending() && (width > 32 || height > 32)
				&& uploadedBytes > 0 && data == null
				&& fetchUrl != null && !fetchUrl.isEmpty() && !isShadowTexture();
	}

	public final int getLastUsedFrame() {
		return this.lastUsedFrame;
	}

	@Override
	public int getGlHandle() {
		// Once the handle is handed out, the flag is never cleared, so the texture stays
		// unevictable.
		this.handleShared = true;
		return this.handle;
	}

	@Override
	public int getGlTarget() {
		return this.target;
	}

	@Override
	public int getHeight() {
		return this.height;
	}

	public ByteBuffer getData() {
		return this.data;
	}

	@Override
	public int getWidth() {
		return this.width;
	}

	/** Reloads an evicted texture. */
	public final void restore() {
		restore(false);
	}

	/**
	 * Reloads an evicted texture. It stops being pending once the reload has come
	 * back, or at once when the flag is set and a stub can be shown meanwhile.
	 */
	public final void restore(final boolean srgb) {
		this.evicted = false;
		this.reloading = true;
		// Without this the next eviction sweep would pick the same texture again before
		// it was ever drawn.
		this.lastUsedFrame = this.viewer.frame;
		this.viewer.reloadTexture(this, srgb);
		// Both countUpload and reloadFailed clear the reloading flag, so it is already false here
		// if the reload finished during the call. The texture then stops being pending straight
		// away.
		if (!this.reloading || srgb && this.stub != null) {
			setPending(false);
		}
	}

	@Override
	public void setWrapS(final boolean wrapS) {
		// This only records the mode; internalBind applies it the next time the texture is bound.
		this.wrapS = wrapS ? GL20.GL_REPEAT : GL20.GL_CLAMP_TO_EDGE;
		final GL20 gl = this.viewer.gl;
	}

	@Override
	public void setWrapT(final boolean wrapT) {
		this.wrapT = wrapT ? GL20.GL_REPEAT : GL20.GL_CLAMP_TO_EDGE;
		final GL20 gl = this.viewer.gl;
	}

	public void update(final MipLevels mips, final boolean srgb) {
		final boolean keepData = keepsPixels();
		// Zero or one level goes through the plain upload, which sets a max level of 0 and linear
		// filtering.
		if (mips.count() <= 1) {
			try {
				update(mips.getWidth(0), mips.getHeight(0),
						keepData ? mips.getRgba(0) : mips.getRgbaForUpload(0), srgb);
			} finally {
				finishUpload(mips, keepData);
			}
			return;
		}

		final GL20 gl = this.viewer.gl;
		// Only level 0 is kept as the texture's pixels.
		this.data = keepData ? mips.getRgba(0) : null;

		gl.glBindTexture(this.target, this.handle);

		try {
			for (int level = 0; level < mips.count(); level++) {
				final ByteBuffer pixels = keepData ? mips.getRgba(level) : mips.getRgbaForUpload(level);
				gl.glTexImage2D(this.target, level, srgb ? 35907 : GL30.GL_RGBA8, mips.getWidth(level),
						mips.getHeight(level), 0, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, pixels);
				// Releases the staging buffer before the next level is fetched.
				UploadStaging.done();
			}
			// This runs after every level is uploaded and its staging buffer released, so each
			// stub level is fetched again here. Without a texture budget no stub is copied.
			if (this.viewer.hasTextureBudget()) {
				for (int level = 0; level < mips.count(); level++) {
					// The loop stops at the first level within STUB_SIZE on both sides. For a
					// 256x128 chain, 32x16 is kept, which is 2,048 bytes.
					if (Math.max(mips.getWidth(level), mips.getHeight(level)) <= STUB_SIZE) {
						keepStub(0, mips.getWidth(level), mips.getHeight(level),
								keepData ? mips.getRgba(level) : mips.getRgbaForUpload(level), srgb);
						break;
					}
				}
			}
		} finally {
			finishUpload(mips, keepData);
		}
		// Five levels give a max level of 4.
		gl.glTexParameteri(this.target, GL30.GL_TEXTURE_MAX_LEVEL, mips.count() - 1);
		gl.glTexParameteri(this.target, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_LINEAR_MIPMAP_LINEAR);
		this.width = mips.getWidth(0);
		this.height = mips.getHeight(0);

		countUpload(mips.byteCount());
	}

	public void update(final ArgbImage image, final boolean srgb) {
		final int width = image.getWidth();
		final int height = image.getHeight();
		final ByteBuffer data = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// ARGB ints are written as R, G, B, A bytes. 0x80FF0000 becomes FF 00 00 80.
				final int argb = image.getRGB(x, y);
				data.put((byte) ((argb >> 16) & 0xFF));
				data.put((byte) ((argb >> 8) & 0xFF));
				data.put((byte) ((argb >> 0) & 0xFF));
				data.put((byte) ((argb >> 24) & 0xFF));
			}
		}
		data.flip();

		update(width, height, data, srgb);
	}

	public void update(final int width, final int height, final ByteBuffer data, final boolean srgb) {
		final GL20 gl = this.viewer.gl;
		this.data = keepsPixels() ? data : null;

		gl.glBindTexture(this.target, this.handle);
		gl.glTexImage2D(this.target, 0, srgb ? 35907 : 32856, width, height, 0, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE,
				data);
		gl.glTexParameteri(this.target, GL30.GL_TEXTURE_MAX_LEVEL, 0);
		gl.glTexParameteri(this.target, GL20.GL_TEXTURE_MIN_FILTER, this.minFilter);
		this.width = width;
		this.height = height;

		// Counted as a long; 1024x1024 counts 4,194,304 bytes.
		countUpload((long) width * height * BYTES_PER_PIXEL);
	}

	public void update(final BufferedImage image, final boolean srgb) {
		final int width = image.getWidth();
		final int height = image.getHeight();
		final int[] pixels = new int[width * height];
		image.getRGB(0, 0, width, height, pixels, 0, width);

		final ByteBuffer data = ByteBuffer.allocateDirect(width * height * BYTES_PER_PIXEL)
				.order(ByteOrder.nativeOrder());

		// The index walks rows in order, matching the scansize of width passed to getRGB.
		for (int y = 0, index = 0; y < height; y++) {
			for (int x = 0; x < width; x++, index++) {
				final int argb = pixels[index];
				data.put((byte) ((argb >> 16) & 0xFF));
				data.put((byte) ((argb >> 8) & 0xFF));
				data.put((byte) ((argb >> 0) & 0xFF));
				data.put((byte) ((argb >> 24) & 0xFF));
			}
		}
		data.flip();

		update(width, height, data, srgb);
	}

	public void update(final CompressedMips mips) {
		final GL20 gl = this.viewer.gl;
		// Compressed textures never keep their pixels.
		this.data = null;

		gl.glBindTexture(this.target, this.handle);

		try {
			// Starting as true when there is no budget means no compressed stub is ever copied.
			boolean stubTaken = !this.viewer.hasTextureBudget();
			for (int i = 0; i < mips.count(); i++) {
				ByteBuffer blocks = mips.getView(i);
				// Without a direct view, the blocks are copied into the staging buffer, which
				// done() releases after each level.
				if (blocks == null) {
					blocks = UploadStaging.of(mips.getBlocks(i));
				}
				gl.glCompressedTexImage2D(this.target, i, mips.getFormat(), mips.getWidth(i), mips.getHeight(i), 0,
						blocks.remaining(), blocks);
				// The copy must happen before UploadStaging.done(), since the blocks may sit in
				// the staging buffer that call releases.
				if (!stubTaken && Math.max(mips.getWidth(i), mips.getHeight(i)) <= STUB_SIZE) {
					// Compressed stubs carry no sRGB flag.
					keepStub(mips.getFormat(), mips.getWidth(i), mips.getHeight(i), blocks, false);
					stubTaken = true;
				}
				UploadStaging.done();
			}
		} finally {
			// The driver has the blocks now.
			mips.free();
		}
		gl.glTexParameteri(this.target, GL30.GL_TEXTURE_MAX_LEVEL, mips.count() - 1);
		// A single level must not be sampled with a mipmapped filter.
		gl.glTexParameteri(this.target, GL20.GL_TEXTURE_MIN_FILTER,
				mips.count() > 1 ? GL20.GL_LINEAR_MIPMAP_LINEAR : GL20.GL_LINEAR);
		this.width = mips.getWidth(0);
		this.height = mips.getHeight(0);

		countUpload(mips.byteCount());
	}

	/**
	 * Reports a texture that exists but could not be read, and shows the fallback
	 * in its place.
	 */
	public final void reportUnreadable(final String reason) {
		DataErrors.report("undecodable texture", this.fetchUrl + " (" + reason + ")",
				"Texture left empty: " + this.fetchUrl + " (" + reason + ")");
		showFallback();
	}
}
