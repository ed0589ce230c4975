/*
 * Loads a texture file and uploads it as block-compressed mips, decoded mip levels or an ImageIO
 * image. load either hands the work to the viewer's deferred loader or decodes inline through
 * decodeAndUpload, which it always does for shadow textures and whenever deferral is refused. When
 * deferred, the worker callback (readStreamForLoad or prepareQueued) fills the prepared fields and
 * returns the bytes it pins. The finish callback, finishLoad, then reads and clears those fields.
 * The fields fileBytes, queuedFile, preparedBlocks, preparedLevels and prepareError carry state
 * between the two phases.
 */
package com.normerel.zalsalix.viewer5.handlers.blp;

import com.normerel.zalsalix.datasources.IndependentStream;
import com.normerel.zalsalix.util.ImageUtils;
import com.normerel.zalsalix.util.OffHeapBlock;
import com.normerel.zalsalix.util.StreamBytes;
import com.normerel.zalsalix.viewer5.ModelViewer;
import com.normerel.zalsalix.viewer5.PathSolver;
import com.normerel.zalsalix.viewer5.RawOpenGLTextureResource;
import com.normerel.zalsalix.viewer5.handlers.ResourceHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

public class BlpTexture extends RawOpenGLTextureResource {
	/**
	 * Off-heap copy of the file, used instead of fileBytes when OffHeapBlock.directBuffersInHeap()
	 * is true; queuedBytes converts it to a byte array once and frees it.
	 */
	private OffHeapBlock queuedFile;
	/**
	 * Raw file bytes held between phases; heldBytes drops them once a product or error exists, and
	 * finishLoad always clears them.
	 */
	private byte[] fileBytes;
	private CompressedMips preparedBlocks;
	private MipLevels preparedLevels;
	/**
	 * A worker failure is kept here so finishLoad reports it through error instead of it being
	 * thrown off the GPU thread.
	 */
	private Exception prepareError;

	public BlpTexture(final ModelViewer viewer, final ResourceHandler resourceHandler, final String extension,
			final PathSolver pathSolver, final String fetchUrl) {
		super(viewer, extension, pathSolver, fetchUrl, resourceHandler);
	}

	@Override
	public void lateLoad() {
		// no-op
	}

	@Override
	public void load(final InputStream src, final Object options) {
		try {
			final boolean shadowTexture = isShadowTexture();
			// Only an IndependentStream goes to the worker, which then reads and closes it itself;
			// the viewer settings are read now and captured by the lambdas.
			if (!shadowTexture && src instanceof IndependentStream) {
				final int textureSizeRule = viewer.getTextureSizeRule();
				final boolean textureCompression = viewer.isTextureCompression();
				final boolean blockTextures = viewer.isBlockTextures();
				// A true result means the work was queued and the texture stays pending until
				// finishLoad; false falls through to read the stream inline.
				if (viewer.deferTextureLoad(
						() -> readStreamForLoad(src, blockTextures, textureSizeRule, textureCompression),
						() -> finishLoad(null))) {
					setPending(true);
					return;
				}
			}

			final byte[] bytes = StreamBytes.readAll(src);

			if (!shadowTexture) {
				final int textureSizeRule = viewer.getTextureSizeRule();
				final boolean textureCompression = viewer.isTextureCompression();
				final boolean blockTextures = viewer.isBlockTextures();
				// Either way, prepareQueued later gets a plain byte array from queuedBytes.
				if (OffHeapBlock.directBuffersInHeap()) {
					queuedFile = OffHeapBlock.copyOf(bytes);
				} else {
					fileBytes = bytes;
				}
				if (viewer.deferTextureLoad(() -> prepareQueued(textureSizeRule, textureCompression, blockTextures),
						() -> finishLoad(null))) {
					setPending(true);
					return;
				}
				// Deferral was refused, so the held copies are dropped (the off-heap one freed)
				// and the file is decoded inline below.
				if (queuedFile != null) {
					queuedFile.free();
					queuedFile = null;
				}
				fileBytes = null;
			}

			decodeAndUpload(bytes);
		}
		catch (final IOException exc) {
			throw new RuntimeException(exc);
		}
	}

	private void decodeAndUpload(final byte[] bytes) throws IOException {
		final ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);

		final boolean shadowTexture = isShadowTexture();
		// Shadow textures use size rule 0 and never take the block or transcode paths.
		final int sizeRule = shadowTexture ? 0 : viewer.getTextureSizeRule();
		final boolean dds = DdsDecoder.isDds(byteBuffer);

		// Block textures take the off-heap path; otherwise the file is transcoded
		// or decoded.
		if (dds && !shadowTexture && viewer.isBlockTextures()) {
			// DdsDecoder.blocks works on an OffHeapBlock; when it returns null the copy is freed
			// before trying the other paths.
			final OffHeapBlock block = OffHeapBlock.copyOf(bytes);
			final CompressedMips mips = DdsDecoder.blocks(block, sizeRule);
			if (mips != null) {
				update(mips);
				return;
			}
			block.free(); // no block upload; fall through to the decoding paths
		}
		if (viewer.isTextureCompression() && !shadowTexture
				&& (dds || BlpDecoder.isBlp(byteBuffer))) {
			final int finalSizeRule = sizeRule;
			// The transcoder gets the decode as a deferred callback; a null result falls through
			// to plain DDS or BLP decoding.
			final CompressedMips blocks = TextureTranscoder.transcode(fetchUrl, bytes, sizeRule,
					() -> dds ? DdsDecoder.decode(byteBuffer, finalSizeRule, true).getLevels()
							: BlpDecoder.decode(byteBuffer, finalSizeRule, true).getLevels(),
					dds && DdsDecoder.isNormalMap(byteBuffer));
			if (blocks != null) {
				update(blocks);
				return;
			}
		}

		if (dds) {
			update(DdsDecoder.decode(byteBuffer, sizeRule, true).getLevels(), false);
		}
		else if (BlpDecoder.isBlp(byteBuffer)) {
			update(BlpDecoder.decode(byteBuffer, sizeRule, true).getLevels(), false);
		}
		else if (ImageUtils.IMAGE_IO_AVAILABLE) {
			// A null image becomes an IOException, which load rethrows wrapped in a
			// RuntimeException.
			final BufferedImage image = ImageIO.read(new ByteArrayInputStream(byteBuffer.array()));
			if (image != null) {
				update(image, true);
			}
			else {
				throw new IOException("Not a readable image: " + fetchUrl);
			}
		}
		else {
			reportUnreadable("no decoder for this BLP on this platform");
		}
	}

	/**
	 * Worker phase for a stream load: reads the stream (closing it) and prepares
	 * the texture off the GPU thread. Failures are captured for
	 * {@link #finishLoad}, not thrown. Returns the bytes held by this load.
	 */
	private long readStreamForLoad(final InputStream src, final boolean blockTextures, final int sizeRule,
			final boolean textureCompression) {
		try (final InputStream input = src) {
			// With block textures a DDS is used straight from the off-heap block; any other file
			// is copied into fileBytes and the block freed.
			if (blockTextures) {
				final OffHeapBlock file = OffHeapBlock.readAll(input);
				preparedBlocks = DdsDecoder.isDds(file.buffer()) ? DdsDecoder.blocks(file, sizeRule) : null;
				if (preparedBlocks == null) {
					// BLP (or unsupported DDS): hold the raw bytes, decode below
					fileBytes = new byte[file.buffer().capacity()];
					file.buffer().duplicate().get(fileBytes);
					file.free();
				}
			}
			else {
				fileBytes = StreamBytes.readAll(input);
			}
			if (preparedBlocks == null) {
				// blockTextures is passed as false because the block path was already tried above.
				prepare(fileBytes, sizeRule, textureCompression, false);
			}
		}
		catch (final IOException | RuntimeException e) {
			prepareError = e;
		}
		catch (final OutOfMemoryError e) {
			fileBytes = null;
			prepareError = new RuntimeException("Out of memory reading " + fetchUrl, e);
		}
		// For example, a 65,536-byte file that fails to decode leaves prepareError set, so
		// heldBytes clears fileBytes and returns 0.
		return heldBytes();
	}

	/** Worker phase for the queued path: decode or transcode. */
	private long prepareQueued(final int sizeRule, final boolean textureCompression, final boolean blockTextures) {
		prepare(queuedBytes(), sizeRule, textureCompression, blockTextures);
		return heldBytes();
	}

	/**
	 * Decodes one file fully to CPU products.
	 */
	private void prepare(final byte[] bytes, final int sizeRule, final boolean textureCompression,
			final boolean blockTextures) {
		try {
			final ByteBuffer buffer = ByteBuffer.wrap(bytes);
			final boolean dds = DdsDecoder.isDds(buffer);
			// Nothing is prepared for other formats, so fileBytes stays and finishLoad decodes it
			// on the GPU thread.
			if (!dds && !BlpDecoder.isBlp(buffer)) {
				return; // ImageIO formats: no engine decode to run off-thread
			}
			if (blockTextures && dds) {
				final OffHeapBlock block = OffHeapBlock.copyOf(bytes);
				preparedBlocks = DdsDecoder.blocks(block, sizeRule);
				if (preparedBlocks != null) {
					return;
				}
				block.free();
			}
			// keep the transcode's decode so the levels are not decoded twice
			final MipLevels[] decoded = new MipLevels[1];
			final TextureTranscoder.Decoder decoder = () -> {
				final MipLevels levels = dds ? DdsDecoder.decode(buffer, sizeRule, true).getLevels()
						: BlpDecoder.decode(buffer, sizeRule, true).getLevels();
				decoded[0] = levels;
				return levels;
			};
			if (textureCompression) {
				preparedBlocks = TextureTranscoder.transcode(fetchUrl, bytes, sizeRule, decoder,
						dds && DdsDecoder.isNormalMap(buffer));
				if (preparedBlocks != null) {
					return;
				}
			}
			preparedLevels = decoded[0] != null ? decoded[0] : decoder.decode();
		}
		catch (final IOException | RuntimeException e) {
			prepareError = e;
		}
		catch (final OutOfMemoryError e) {
			preparedBlocks = null;
			preparedLevels = null;
			prepareError = new RuntimeException("Out of memory preparing " + fetchUrl, e);
		}
	}

	/**
	 * The GPU-thread install: uploads the prepared products, reports the
	 * worker's failure, or decodes the held bytes when nothing was prepared.
	 */
	private void finishLoad(final byte[] fallbackBytes) {
		// Both deferred callbacks pass null, so bytes is whatever the worker left in fileBytes.
		final byte[] bytes = fallbackBytes != null ? fallbackBytes : fileBytes;
		fileBytes = null;
		final CompressedMips blocks = preparedBlocks;
		final MipLevels levels = preparedLevels;
		final Exception error = prepareError;
		preparedBlocks = null;
		preparedLevels = null;
		prepareError = null;
		// The fields are read and cleared before the dispose check, so each product is freed or
		// uploaded only once.
		setPending(false);
		// A texture disposed while the worker ran gets nothing uploaded; its products are freed
		// here.
		if (isDisposed()) {
			if (levels != null) {
				levels.free(); // the worker product no upload will ever claim
			}
			if (blocks != null) {
				blocks.free();
			}
			return;
		}
		try {
			if (error != null) {
				error(error); // the worker's failure
			}
			else if (blocks != null) {
				update(blocks);
			}
			else if (levels != null) {
				update(levels, false);
			}
			else {
				// For example, a PNG has no prepared product and no error, so it is decoded now
				// from the held bytes.
				decodeAndUpload(bytes);
			}
		}
		catch (IOException | RuntimeException e) {
			error(e);
		}
	}

	/** The off-thread bytes this load currently pins (preparation in progress or done). */
	private long heldBytes() {
		// Any outcome of preparation, even an error, makes the raw bytes unneeded.
		if (preparedBlocks != null || preparedLevels != null || prepareError != null) {
			fileBytes = null; // the prepared product supersedes the raw bytes
		}
		return preparedBytes() + (fileBytes != null ? fileBytes.length : 0);
	}

	private long preparedBytes() {
		if (preparedBlocks != null) {
			return preparedBlocks.byteCount();
		}
		if (preparedLevels != null) {
			return preparedLevels.byteCount();
		}
		return 0;
	}

	/** The queued file as bytes, converting the loading-thread block once, here. */
	private byte[] queuedBytes() {
		final OffHeapBlock queuedFile = this.queuedFile;
		if (queuedFile == null) {
			return fileBytes; // load() handed its bytes over directly
		}
		// The whole capacity is copied through a duplicate, so the block's own position is left
		// untouched.
		final byte[] bytes = new byte[queuedFile.buffer().capacity()];
		queuedFile.buffer().duplicate().get(bytes);
		this.queuedFile = null;
		queuedFile.free();
		// Kept in fileBytes so heldBytes counts it and finishLoad can decode it if preparation
		// produces nothing.
		fileBytes = bytes;
		return bytes;
	}
}
