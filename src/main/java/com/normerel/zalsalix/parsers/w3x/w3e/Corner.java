/*
 * Decodes one seven-byte terrain corner from a little-endian buffer that the caller positions,
 * splitting its packed bytes into heights, flag bits, texture indices, variation and cliff layer.
 * The package-private constructor is the reading path. The copy constructor and setters let ground
 * height, ramp, textures and variation be edited afterwards, while water height, water, blight and
 * layer stay as read. computeFinalGroundHeight combines the fractional ground height with the
 * cliff layer to give one height measured from ground level.
 */
package com.normerel.zalsalix.parsers.w3x.w3e;

import java.nio.ByteBuffer;

/**
 * One corner of a map's terrain grid (war3map.w3e): its ground and water heights, flags,
 * textures, variation and cliff layer.
 */
public class Corner {
	/** The stored heights are offset by this much, in 1/512 of a layer. */
	private static final int HEIGHT_ZERO = 8192;

	/**
	 * Held in layers, not raw units: a stored short of 8704 becomes (8704 - 8192) / 512 = 1.0.
	 */
	private float groundHeight;
	private final float waterHeight;
	private int ramp;
	private final int water;
	private final int blight;
	private int groundTexture;
	private int groundVariation;
	private int cliffTexture;
	private final int layerHeight;

	/** Reads a corner's seven bytes. */
	Corner(final ByteBuffer buffer) {
		// The reads must run in this order, since each get advances the shared buffer: two shorts,
		// then three single bytes, seven in all.
		this.groundHeight = (buffer.getShort() - HEIGHT_ZERO) / 512f;
		// the map edge flag is bit 14
		this.waterHeight = ((buffer.getShort() & 0x3FFF) - HEIGHT_ZERO) / 512f;
		// flags 0x10 ramp, 0x20 blight, 0x40 water, 0x80 boundary; the texture below them
		final int textureAndFlags = buffer.get() & 0xFF;
		// The flags keep their bit values rather than 0 or 1, so a ramp corner holds 16 and the
		// is-methods test for non-zero.
		this.ramp = textureAndFlags & 0x10;
		this.water = textureAndFlags & 0x40;
		this.blight = textureAndFlags & 0x20;
		this.groundTexture = textureAndFlags & 0x0F;
		// the cliff variation is in the top three bits
		this.groundVariation = buffer.get() & 0x1F;
		// The & 0xFF makes the byte unsigned before the shift, so a byte of 0x3A gives cliff
		// texture 3 and layer 10.
		final int cliffAndLayer = buffer.get() & 0xFF;
		this.cliffTexture = cliffAndLayer >>> 4;
		this.layerHeight = cliffAndLayer & 0x0F;
	}

	/** A copy of another corner. */
	public Corner(final Corner copyMe) {
		// Copies field by field, so later setter calls on either corner leave the other unchanged.
		this.groundHeight = copyMe.groundHeight;
		this.waterHeight = copyMe.waterHeight;
		this.ramp = copyMe.ramp;
		this.water = copyMe.water;
		this.blight = copyMe.blight;
		this.groundTexture = copyMe.groundTexture;
		this.groundVariation = copyMe.groundVariation;
		this.cliffTexture = copyMe.cliffTexture;
		this.layerHeight = copyMe.layerHeight;
	}

	/** Whether the map placed blight on the corner. */
	public boolean isBlighted() {
		return this.blight != 0;
	}

	/** The ground's height above its cliff layer, in layers (128 units each). */
	public float getGroundHeight() {
		return this.groundHeight;
	}

	public void setGroundHeight(final float groundHeight) {
		this.groundHeight = groundHeight;
	}

	/** The water's height, in layers. */
	public float getWaterHeight() {
		return this.waterHeight;
	}

	/** Whether the corner is part of a ramp. */
	public boolean isRamp() {
		return this.ramp != 0;
	}

	public void setRamp(final int ramp) {
		this.ramp = ramp;
	}

	/** Non-zero where the corner is under water. */
	public int getWater() {
		return this.water;
	}

	/** The index of the corner's ground tile among the map's ground tiles. */
	public int getGroundTexture() {
		return this.groundTexture;
	}

	public void setGroundTexture(final int groundTexture) {
		this.groundTexture = groundTexture;
	}

	public int getGroundVariation() {
		return this.groundVariation;
	}

	public void setGroundVariation(final int groundVariation) {
		this.groundVariation = groundVariation;
	}

	/** The index of the corner's cliff tile among the map's cliff tiles. */
	public int getCliffTexture() {
		return this.cliffTexture;
	}

	public void setCliffTexture(final int cliffTexture) {
		this.cliffTexture = cliffTexture;
	}

	/** The corner's cliff layer, 2 being the ground level. */
	public int getLayerHeight() {
		return this.layerHeight;
	}

	/** The ground's height in layers above ground level: its own height on its cliff layer. */
	public float computeFinalGroundHeight() {
		// A corner on layer 2 with ground height 0.5 gives 0.5, and the same corner on layer 4
		// gives 2.5.
		return (this.groundHeight + this.layerHeight) - 2;
	}
}
