package com.normerel.zalsalix.viewer5.handlers.w3x.environment;

import com.badlogic.gdx.graphics.GL30;
import com.normerel.zalsalix.util.ImageUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * GroundBanks is the GPU-side texture manager for the terrain's ground tile
 * sets. Every tile set (a distinct {@link GroundTexture}) owns one slot in a
 * bank - a GL_TEXTURE_2D_ARRAY of {@link #SLOTS_PER_BANK} *
 * {@link #LAYERS_PER_SLOT} layers, each tile_size x tile_size, with a full mip
 * chain (glGenerateMipmap after each upload, GL_LINEAR_MIPMAP_LINEAR
 * min-filter).
 *
 * <p>Tile atlases are 4 columns wide (8 when {@link GroundTexture} extended),
 * so a layer index is {@code slotOffset + row * 4 + column + half * 16}, where
 * {@code half} is 1 for the extended half of the atlas.
 */
final class GroundBanks {

	/** Bits of the tile set id. */
	static final int ID_BITS = 6;
	/** Layers per slot: 16 for the base atlas, 16 for the extended half. */
	static final int LAYERS_PER_SLOT = 32;
	/** Tile sets per bank. */
	static final int SLOTS_PER_BANK = 6;
	/**
	 * 11 banks of 6 slots give 66 slots, more than NO_IMAGE allows, so MAX_SLOTS caps out at 63.
	 */
	static final int MAX_BANKS = 11;
	/**
	 * Largest value that fits in ID_BITS bits (2^6 - 1), kept free as the no-image id.
	 */
	static final int NO_IMAGE = 63;
	/** Slots addressable below the NO_IMAGE sentinel. */
	static final int MAX_SLOTS = Math.min(MAX_BANKS * SLOTS_PER_BANK, NO_IMAGE);
	/** Tile size used when a bank is created before any upload set one. */
	private static final int DEFAULT_TILE_SIZE = 64;

	private final int[] textureHandles = new int[MAX_BANKS];
	private int tileSize;
	private int slotCount;

	public GroundBanks() {
	}

	/**
	 * Hands out slots in order and never reuses them; returns -1 once MAX_SLOTS have been given
	 * out.
	 */
	public int allocateSlot() {
		final int slot = slotCount;
		if (slot < MAX_SLOTS) {
			slotCount = slot + 1;
			return slot;
		}
		return -1;
	}

	public int bankCount() {
		// Rounds up: 7 slots need 2 banks.
		return Math.min(MAX_BANKS, (slotCount + SLOTS_PER_BANK - 1) / SLOTS_PER_BANK);
	}

	public int bankTexture(final GL30 gl, final int bank) {
		ensureBank(gl, bank);
		return this.textureHandles[bank];
	}

	public void dispose(final GL30 gl) {
		for (int bank = 0; bank < this.textureHandles.length; bank++) {
			if (this.textureHandles[bank] != 0) {
				gl.glDeleteTexture(this.textureHandles[bank]);
				this.textureHandles[bank] = 0;
			}
		}
	}

	/**
	 * Creates a bank on first use. All banks share one tile size, fixed by the first upload, or 64
	 * if a bank is needed before any upload.
	 */
	private void ensureBank(final GL30 gl, final int bank) {
		if (this.textureHandles[bank] != 0) {
			return;
		}
		if (this.tileSize == 0) {
			this.tileSize = DEFAULT_TILE_SIZE;
		}
		final int texture = gl.glGenTexture();
		this.textureHandles[bank] = texture;
		gl.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, texture);
		// Zero-filled, so unused layers start as transparent black. At 64 px this is 64*64*4*6*32
		// = 3,145,728 bytes.
		final ByteBuffer empty = ByteBuffer.allocateDirect(
				this.tileSize * this.tileSize * 4 * SLOTS_PER_BANK * LAYERS_PER_SLOT).order(ByteOrder.nativeOrder());
		gl.glTexImage3D(GL30.GL_TEXTURE_2D_ARRAY, 0, GL30.GL_RGBA8, this.tileSize, this.tileSize,
				SLOTS_PER_BANK * LAYERS_PER_SLOT, 0, GL30.GL_RGBA, GL30.GL_UNSIGNED_BYTE, empty);
		gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL30.GL_TEXTURE_MIN_FILTER, GL30.GL_LINEAR_MIPMAP_LINEAR);
		gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL30.GL_TEXTURE_WRAP_S, GL30.GL_CLAMP_TO_EDGE);
		gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL30.GL_TEXTURE_WRAP_T, GL30.GL_CLAMP_TO_EDGE);
		// Builds the mip chain so the texture is complete under the mipmapped min filter.
		gl.glGenerateMipmap(GL30.GL_TEXTURE_2D_ARRAY);
	}

	/**
	 * @param image ground texture decoded to 8-bit RGBA
	 * @param slot tile set index from {@link #allocateSlot}
	 */
	public void upload(final GL30 gl, final int slot, final ImageUtils.RgbaImage image, final int groundTileSize,
			final boolean extended) {
		// The first upload fixes the size for every bank; later sizes are resampled to it.
		if (this.tileSize == 0) {
			this.tileSize = groundTileSize;
		}
		final int bank = slot / SLOTS_PER_BANK;
		ensureBank(gl, bank);
		gl.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, this.textureHandles[bank]);
		// Slot 7 is in bank 1 at layer offset (7 % 6) * 32 = 32.
		final int slotOffset = slot % SLOTS_PER_BANK * LAYERS_PER_SLOT;

		final ByteBuffer pixels = image.getPixels();
		final int imageWidth = image.getWidth();
		final ByteBuffer scaled = this.tileSize == groundTileSize ? null
				: ByteBuffer.allocateDirect(this.tileSize * this.tileSize * 4).order(ByteOrder.nativeOrder());
		if (scaled == null) {
			// Lets a direct upload read one tile out of the full atlas rows. Reset after the loop
			// so other uploads are unaffected.
			gl.glPixelStorei(GL30.GL_UNPACK_ROW_LENGTH, imageWidth);
		}
		for (int row = 0; row < 4; row++) {
			for (int column = 0; column < 4; column++) {
				for (int column2 = 0; column2 < (extended ? 2 : 1); column2++) {
					final int x = ((column2 << 2) + column) * groundTileSize;
					final int y = row * groundTileSize;
					// Extended, row 2, column 1, second half: x = 5 * size, layer = offset + 8 + 1
					// + 16.
					final int layer = slotOffset + (row << 2) + column + (column2 << 4);

					if (scaled != null) {
						// nearest-neighbor resample in software
						((Buffer) scaled).clear();
						for (int layerY = 0; layerY < this.tileSize; layerY++) {
							// Integer division takes the nearest source pixel at or before the
							// sample, so 128 px shrunk to 64 takes every second pixel.
							final int sourceY = y + layerY * groundTileSize / this.tileSize;
							for (int layerX = 0; layerX < this.tileSize; layerX++) {
								final int sourceX = x + layerX * groundTileSize / this.tileSize;
								final int sourceIndex = (sourceY * imageWidth + sourceX) << 2;
								scaled.put(pixels.get(sourceIndex)).put(pixels.get(sourceIndex + 1))
										.put(pixels.get(sourceIndex + 2)).put(pixels.get(sourceIndex + 3));
							}
						}
						((Buffer) scaled).flip();
						gl.glTexSubImage3D(GL30.GL_TEXTURE_2D_ARRAY, 0, 0, 0, layer, this.tileSize, this.tileSize, 1,
								GL30.GL_RGBA, GL30.GL_UNSIGNED_BYTE, scaled);
					}
					else {
						((Buffer) pixels).position((y * imageWidth + x) << 2);
						gl.glTexSubImage3D(GL30.GL_TEXTURE_2D_ARRAY, 0, 0, 0, layer, this.tileSize, this.tileSize, 1,
								GL30.GL_RGBA, GL30.GL_UNSIGNED_BYTE, pixels);
					}
				}
			}
		}
		if (scaled == null) {
			gl.glPixelStorei(GL30.GL_UNPACK_ROW_LENGTH, 0);
		}
		// Rebuilds the mips for the whole array after all layers are written.
		gl.glGenerateMipmap(GL30.GL_TEXTURE_2D_ARRAY);
	}
}
