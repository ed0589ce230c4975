package com.normerel.zalsalix.viewer5.handlers.blp;

import com.normerel.zalsalix.datasources.IndependentStream;
import com.normerel.zalsalix.util.OffHeapBlock;
import com.normerel.zalsalix.util.StreamBytes;
import com.normerel.zalsalix.viewer5.ModelViewer;
import com.normerel.zalsalix.viewer5.PathSolver;
import com.normerel.zalsalix.viewer5.RawOpenGLTextureResource;
import com.normerel.zalsalix.viewer5.handlers.ResourceHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * A DirectDraw Surface texture. The file is decoded to RGBA levels or kept as compressed blocks, either
 * synchronously or in deferred work handed to the viewer; the prepared result is uploaded by
 * {@link #finishLoad}, and the raw file bytes are dropped once they have been consumed.
 */
public class DdsTexture extends RawOpenGLTextureResource {
	/**
	 * The whole DDS file, held only until the deferred work or the upload consumes it.
	 */
	private byte[] fileBytes;
	/**
	 * Off-heap copy of the file made by load, taken and cleared by loadQueued.
	 */
	private OffHeapBlock queuedFile;
	/**
	 * Prepared in deferred work and taken by finishLoad; the prepare steps set at most one of
	 * these two outputs.
	 */
	private CompressedMips preparedBlocks;
	private MipLevels preparedLevels;
	private Exception prepareError;

	public DdsTexture(final ModelViewer viewer, final ResourceHandler resourceHandler, final String extension,
			final PathSolver pathSolver, final String fetchUrl) {
		super(viewer, extension, pathSolver, fetchUrl, resourceHandler);
	}

	/**
	 * Decode the given DDS file bytes and upload the result, as blocks, as transcoded compressed mips or
	 * as RGBA levels.
	 */
	private void decodeAndUpload(final byte[] bytes) throws IOException {
		final ByteBuffer data = ByteBuffer.wrap(bytes);
		final boolean isShadowTex = isShadowTexture();
		// Shadow textures use size rule 0, which means no size cap and no skipped mips.
		final int textureSizeRule = isShadowTex ? 0 : this.viewer.getTextureSizeRule();
		if (this.viewer.isBlockTextures() && !isShadowTex) {
			// blocks gets its own copy. If it returns null, the copy is freed below; otherwise the
			// copy belongs to the returned blocks.
			final OffHeapBlock offHeap = OffHeapBlock.copyOf(bytes);
			final CompressedMips blocks = DdsDecoder.blocks(offHeap, textureSizeRule);
			if (blocks != null) {
				update(blocks);
				return;
			}
			offHeap.free();
		}
		if (this.viewer.isTextureCompression() && !isShadowTex) {
			// the decoder is passed as the fallback the transcoder decodes with
			final CompressedMips encoded = TextureTranscoder.transcode(this.fetchUrl, bytes, textureSizeRule,
					() -> DdsDecoder.decode(data, textureSizeRule, true).getLevels(), DdsDecoder.isNormalMap(data));
			if (encoded != null) {
				update(encoded);
				return;
			}
		}
		// Last resort: plain RGBA levels, used when neither the block path nor the transcode path
		// produced output.
		update(DdsDecoder.decode(data, textureSizeRule, true).getLevels(), false);
	}

	/**
	 * Whether the deferred work decodes from an off-heap block rather than from heap bytes.
	 */
	private static boolean decodesOffHeap(final boolean textureCompression) {
		// Transcoding works on heap bytes, so only the non-transcoding path decodes off-heap.
		return !textureCompression;
	}

	/** The single end-of-work every deferred load funnels through: check disposal, then apply the outcome. */
	private void finishLoad(final byte[] bytes) {
		// A null argument means the bytes are taken from the field, which is cleared either way.
		final byte[] fileBytes = bytes != null ? bytes : this.fileBytes;
		this.fileBytes = null;
		// take the prepared outputs, then either publish them or free them if the texture was disposed
		final CompressedMips preparedBlocks = this.preparedBlocks;
		final MipLevels preparedPix = this.preparedLevels;
		final Exception preparedError = this.prepareError;
		this.preparedBlocks = null;
		this.preparedLevels = null;
		this.prepareError = null;
		// Clear pending before the disposal check, so a disposed texture does not stay pending.
		setPending(false);
		if (isDisposed()) {
			if (preparedPix != null) {
				preparedPix.free();
			}
			if (preparedBlocks != null) {
				preparedBlocks.free();
			}
			return;
		}
		try {
			// A kept error wins over any prepared output.
			if (preparedError != null) {
				error(preparedError);
			}
			else if (preparedBlocks != null) {
				update(preparedBlocks);
			}
			else if (preparedPix != null) {
				update(preparedPix, false);
			}
			else {
				// Nothing was prepared and nothing failed, so decode synchronously from the held
				// bytes.
				decodeAndUpload(fileBytes);
			}
		}
		catch (final IOException | RuntimeException e) {
			error(e);
		}
	}

	/** Total bytes held for this texture: the prepared levels plus the raw file bytes. */
	private long heldBytes() {
		// a prepared output supersedes the raw file bytes
		if (this.preparedBlocks != null || this.preparedLevels != null || this.prepareError != null) {
			// Once any outcome exists, the raw file is no longer counted or kept.
			this.fileBytes = null;
		}
		return preparedBytes() + (this.fileBytes != null ? this.fileBytes.length : 0L);
	}

	/** Read the raw file from the stream in deferred work and prepare it for upload. */
	private long readStream(final InputStream stream, final boolean texCompression, final int sizeRule,
			final boolean blockTextures) {
		// The stream is closed here whether reading succeeds or fails.
		try (InputStream in = stream) {
			if (decodesOffHeap(texCompression)) {
				prepareOffHeap(OffHeapBlock.readAll(in), sizeRule, blockTextures);
			}
			else {
				this.fileBytes = StreamBytes.readAll(in);
				prepare(sizeRule, texCompression);
			}
		}
		catch (final IOException | RuntimeException e) {
			this.prepareError = e;
		}
		catch (final OutOfMemoryError e) {
			// running out of memory fails this texture instead of the deferred work
			this.fileBytes = null;
			this.prepareError = new RuntimeException("Out of memory reading " + this.fetchUrl, e);
		}
		return heldBytes();
	}

	/** Prepare the file queued by {@link #load} in deferred work. */
	private long loadQueued(final boolean texCompression, final int sizeRule, final boolean blockTextures) {
		// When transcoding, the queued block is copied to heap bytes and freed by queuedBytes
		// before prepare runs.
		if (decodesOffHeap(texCompression) && this.queuedFile != null) {
			final OffHeapBlock file = this.queuedFile;
			this.queuedFile = null;
			prepareOffHeap(file, sizeRule, blockTextures);
		}
		else {
			queuedBytes();
			prepare(sizeRule, texCompression);
		}
		return heldBytes();
	}

	/**
	 * Decode the held DDS file bytes, transcoding them when texture compression is on. Failures,
	 * including running out of memory, are kept in {@link #prepareError}.
	 */
	private void prepare(final int sizeRule, final boolean texCompression) {
		// single-element holder so the bytes can be released once decoded
		final byte[][] ddsBytesHolder = new byte[][] { this.fileBytes };
		try {
			// Checked up front because the decoder below may release the bytes.
			final boolean normalMap = texCompression
					&& DdsDecoder.isNormalMap(ByteBuffer.wrap(ddsBytesHolder[0]));
			// Records the decoder's result so a decode already run by the transcoder is reused,
			// not repeated.
			final MipLevels[] fallbackHolder = new MipLevels[] { null };
			final TextureTranscoder.Decoder decoder = () -> {
				fallbackHolder[0] = DdsDecoder.decode(ByteBuffer.wrap(ddsBytesHolder[0]), sizeRule, true).getLevels();
				// the source bytes are no longer needed once decoded
				ddsBytesHolder[0] = null;
				this.fileBytes = null;
				return fallbackHolder[0];
			};
			if (texCompression) {
				this.preparedBlocks = TextureTranscoder.transcode(this.fetchUrl, ddsBytesHolder, sizeRule, decoder,
						normalMap);
			}
			if (!texCompression || this.preparedBlocks == null) {
				this.preparedLevels = fallbackHolder[0] != null ? fallbackHolder[0] : decoder.decode();
			}
		}
		catch (final IOException | RuntimeException e) {
			this.prepareError = e;
		}
		catch (final OutOfMemoryError e) {
			this.preparedBlocks = null;
			this.preparedLevels = null;
			this.prepareError = new RuntimeException("Out of memory preparing " + this.fetchUrl, e);
		}
	}

	/**
	 * Prepare an off-heap file for upload. The block is adopted by the prepared blocks when block
	 * textures are used and the format allows it; otherwise it is decoded to RGBA levels and freed.
	 * Failures, including running out of memory, are kept in {@link #prepareError}.
	 */
	private void prepareOffHeap(final OffHeapBlock file, final int sizeRule, final boolean blockTextures) {
		// Ownership of the block passes to preparedBlocks only when blocks returns non-null.
		boolean adopted = false;
		try {
			if (blockTextures) {
				this.preparedBlocks = DdsDecoder.blocks(file, sizeRule);
				if (this.preparedBlocks != null) {
					adopted = true;
				}
			}
			if (!adopted) {
				this.preparedLevels = DdsDecoder.decode(file.buffer(), sizeRule, true, true).getLevels();
			}
		}
		catch (final IOException | RuntimeException e) {
			this.prepareError = e;
		}
		catch (final OutOfMemoryError e) {
			this.preparedLevels = null;
			this.prepareError = new RuntimeException("Out of memory preparing " + this.fetchUrl, e);
		}
		finally {
			// Runs on failure as well, so a block that was not adopted is always freed.
			if (!adopted) {
				file.free();
			}
		}
	}

	private long preparedBytes() {
		// When blocks are prepared, they are the held output and are counted first.
		if (this.preparedBlocks != null) {
			return this.preparedBlocks.byteCount();
		}
		if (this.preparedLevels != null) {
			return this.preparedLevels.byteCount();
		}
		return 0L;
	}

	/** Move the queued off-heap file into {@link #fileBytes}, freeing the block. */
	private byte[] queuedBytes() {
		if (this.queuedFile == null) {
			return this.fileBytes;
		}
		final OffHeapBlock file = this.queuedFile;
		this.queuedFile = null;
		final byte[] bytes = new byte[file.buffer().capacity()];
		// duplicate keeps the block's own position unchanged; capacity copies the whole block.
		file.buffer().duplicate().get(bytes);
		file.free();
		this.fileBytes = bytes;
		return bytes;
	}

	@Override
	public void lateLoad() {

	}

	/**
	 * Load the DDS file. Non-shadow textures are prepared in deferred work where the viewer accepts it;
	 * otherwise the file is decoded and uploaded synchronously.
	 */
	@Override
	public void load(final InputStream src, final Object options) {
		try {
			final boolean isShadowTex = isShadowTexture();
			// an independent stream can be read in the deferred work itself
			if (!isShadowTex && src instanceof IndependentStream) {
				final int sizeRule = this.viewer.getTextureSizeRule();
				final boolean texCompression = this.viewer.isTextureCompression();
				final boolean blockTextures = this.viewer.isBlockTextures();
				// If deferral is refused, the stream has not been read, so it is read
				// synchronously below.
				if (this.viewer.deferTextureLoad(() -> readStream(src, texCompression, sizeRule, blockTextures), () -> finishLoad(null))) {
					setPending(true);
					return;
				}
			}
			final byte[] file = StreamBytes.readAll(src);
			if (!isShadowTex) {
				final int sizeRule = this.viewer.getTextureSizeRule();
				final boolean texCompression = this.viewer.isTextureCompression();
				final boolean blockTextures = this.viewer.isBlockTextures();
				// Heap bytes are kept only in this case; otherwise the file is queued as an
				// off-heap copy.
				if (!OffHeapBlock.directBuffersInHeap() && !blockTextures) {
					this.fileBytes = file;
				}
				else {
					this.queuedFile = OffHeapBlock.copyOf(file);
				}
				if (this.viewer.deferTextureLoad(() -> loadQueued(texCompression, sizeRule, blockTextures), () -> finishLoad(null))) {
					setPending(true);
					return;
				}
				// deferral refused: drop the queued copies and upload synchronously
				if (this.queuedFile != null) {
					this.queuedFile.free();
					this.queuedFile = null;
				}
				this.fileBytes = null;
			}
			decodeAndUpload(file);
		}
		catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}
}
