/*
 * Reads and writes one material layer. The record is a size that counts itself, the filter mode
 * stored as a FilterMode ordinal, flags, texture and texture animation ids, UV set id and alpha,
 * then version-gated fields and the layer's timelines up to its end. The fixed part is 24 bytes up
 * to version 800, 28 past 800 with the emissive gain, and 48 past 900 with the fresnel color,
 * opacity and team color. readMdx and writeMdx must therefore be given the same version.
 */
package com.zalribex.rms.parsers.mdlx;

import java.nio.ByteBuffer;

/**
 * One layer of a material: a texture drawn with a filter mode, shading flags, an optional texture
 * animation (-1 for none), a UV set and an alpha. Models of version 900 and later add an emissive
 * gain, and those after 900 the fresnel color, opacity and team color.
 */
public class MdlxLayer extends MdlxAnimatedObject {
	/**
	 * Blending of a layer, in the order of its MDX value.
	 */
	public enum FilterMode {
		/**
		 * The ordinal is the stored value, so reordering or inserting constants changes what
		 * existing files mean.
		 */
		NONE, TRANSPARENT, BLEND, ADDITIVE, ADDALPHA, MODULATE, MODULATE2X;
	}

	public FilterMode filterMode = FilterMode.NONE;
	public int flags;
	public int textureId = -1;
	public int textureAnimationId = -1;
	/**
	 * Read as an unsigned 32-bit value, hence a long.
	 */
	public long coordId;
	public float alpha = 1;
	public float emissiveGain = 1;
	public float[] fresnelColor = new float[3];
	public float fresnelOpacity;
	public float fresnelTeamColor;

	void readMdx(final ByteBuffer buffer, final int version) {
		final int start = buffer.position();
		final int size = buffer.getInt();
		final int filterMode = buffer.getInt();
		// Values outside 0 to 6 are rejected before indexing, so a bad field fails with this
		// message instead of an array index exception.
		if ((filterMode < 0) || (filterMode >= FilterMode.values().length)) {
			throw new IllegalStateException("Unknown layer filter mode " + filterMode);
		}
		this.filterMode = FilterMode.values()[filterMode];
		this.flags = buffer.getInt();
		this.textureId = buffer.getInt();
		this.textureAnimationId = buffer.getInt();
		this.coordId = MdxBinary.readUInt32(buffer);
		this.alpha = buffer.getFloat();
		if (version > 800) {
			this.emissiveGain = buffer.getFloat();
			if (version > 900) {
				MdxBinary.readFloats(buffer, this.fresnelColor);
				this.fresnelOpacity = buffer.getFloat();
				this.fresnelTeamColor = buffer.getFloat();
			}
		}
		readTimelines(buffer, start + size);
	}

	void writeMdx(final MdxBinary out, final int version) {
		final int start = out.begin();
		out.putInt(this.filterMode.ordinal());
		out.putInt(this.flags);
		out.putInt(this.textureId);
		out.putInt(this.textureAnimationId);
		out.putInt(this.coordId);
		out.putFloat(this.alpha);
		if (version > 800) {
			out.putFloat(this.emissiveGain);
			if (version > 900) {
				out.putFloats(this.fresnelColor);
				out.putFloat(this.fresnelOpacity);
				out.putFloat(this.fresnelTeamColor);
			}
		}
		writeTimelines(out, false);
		out.endInclusive(start);
	}
}
